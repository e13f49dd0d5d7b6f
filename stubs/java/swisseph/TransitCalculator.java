// Stand-in for the Swiss Ephemeris Java port's TransitCalculator (its transit extension): the
// quantity SwissEph.getTransitUT searches for. Our own code; positions come from Debian's libswe via JNA.
package swisseph;

public abstract class TransitCalculator {
    static final int SEFLG_SPEED = 256;
    static final int TRANSIT_LONGITUDE = 131072;
    static final int TRANSIT_SPEED = 1048576;

    /**
     * Per body number 0..20: bounds of the geocentric longitude speed (degrees/day) and of its
     * change (degrees/day²), measured with libswe over 1800-2400 (the change over 4-day steps for
     * the outer planets, past the brief jolts of light deflection near conjunction with the Sun),
     * plus a margin. Other bodies get the last, generous pair.
     */
    private static final double[] SPEED = { 1.12, 17, 2.45, 1.4, 0.88, 0.27, 0.15, 0.07, 0.043, 0.045,
            0.059, 0.29, 0.125, 30, 30, 0.165, 0.155, 0.51, 0.68, 0.66, 0.6, 30 };
    private static final double[] ACCEL = { 0.001, 0.8, 0.3, 0.064, 0.023, 0.0053, 0.0029, 0.00145, 0.0009, 0.00095,
            0.0001, 0.2, 0.0001, 30, 30, 0.0033, 0.003, 0.0112, 0.019, 0.015, 0.013, 30 };

    /** The rate of change of distance at the last distance(t, true), NaN if not known. */
    double rate = Double.NaN;

    /**
     * How far the quantity is from its target at jdUt: for angles wrapped into [-180, 180), for
     * speeds the speed minus the target. The search looks for a change of sign.
     */
    abstract double distance(double jdUt, boolean withRate);

    /** A bound of |d distance / dt| per day. */
    abstract double maxRate();

    /** A bound of |d² distance / dt²| per day², NaN if there is none. */
    abstract double maxAccel();

    static double maxSpeed(int ipl) {
        return SPEED[ipl >= 0 && ipl < SPEED.length ? ipl : SPEED.length - 1];
    }

    static double maxAccel(int ipl) {
        return ACCEL[ipl >= 0 && ipl < ACCEL.length ? ipl : ACCEL.length - 1];
    }

    /** The ephemeris bits of the caller's flags (SEFLG_SWIEPH ...); the transit bits start at 64K. */
    static int ephemerisFlags(int flags) {
        if ((flags & TRANSIT_LONGITUDE) == 0) {
            throw new SwissephException("only longitude transits are supported: " + flags);
        }
        return flags & 0xffff;
    }

    static double wrap(double angle) {
        double a = (angle + 180.0) % 360.0;
        return (a < 0 ? a + 360.0 : a) - 180.0;
    }
}
