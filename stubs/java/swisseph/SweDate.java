// Stand-in for the Swiss Ephemeris Java port's SweDate: a Julian day (UT) and its Gregorian date,
// handed on to libswe's swe_julday and swe_revjul.
package swisseph;

public class SweDate {
    private static final int SE_GREG_CAL = 1;

    private final double julDay;

    public SweDate(double julDay) {
        this.julDay = julDay;
    }

    /** Gregorian calendar date, hour in UT (may carry minutes and seconds as a fraction). */
    public SweDate(int year, int month, int day, double hour) {
        this.julDay = SwissEph.Lib.swe_julday(year, month, day, hour, SE_GREG_CAL);
    }

    /** The Julian day number (UT). */
    public double getJulDay() {
        return julDay;
    }

    /** The Gregorian year of the Julian day. */
    public int getYear() {
        int[] year = new int[1];
        SwissEph.Lib.swe_revjul(julDay, SE_GREG_CAL, year, new int[1], new int[1], new double[1]);
        return year[0];
    }
}
