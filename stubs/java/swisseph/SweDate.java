// Stand-in for the Swiss Ephemeris Java port's SweDate: a Julian day (UT) and its Gregorian date,
// computed here with the usual calendar arithmetic (Meeus) instead of libswe's swe_julday/revjul.
package swisseph;

public class SweDate {
    private final double julDay;

    public SweDate(double julDay) {
        this.julDay = julDay;
    }

    /** Gregorian calendar date, hour in UT (may carry minutes and seconds as a fraction). */
    public SweDate(int year, int month, int day, double hour) {
        int y = month <= 2 ? year - 1 : year;
        int m = month <= 2 ? month + 12 : month;
        int a = Math.floorDiv(y, 100);
        int b = 2 - a + Math.floorDiv(a, 4);
        this.julDay = Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + day + b - 1524.5
                + hour / 24.0;
    }

    /** The Julian day number (UT). */
    public double n() {
        return julDay;
    }

    /** The Gregorian year of the Julian day. */
    public int p() {
        double z = Math.floor(julDay + 0.5);
        double alpha = Math.floor((z - 1867216.25) / 36524.25);
        double a = z + 1 + alpha - Math.floor(alpha / 4);
        double b = a + 1524;
        double c = Math.floor((b - 122.1) / 365.25);
        double d = Math.floor(365.25 * c);
        double e = Math.floor((b - d) / 30.6001);
        int month = (int) (e < 14 ? e - 1 : e - 13);
        return (int) (month > 2 ? c - 4716 : c - 4715);
    }
}
