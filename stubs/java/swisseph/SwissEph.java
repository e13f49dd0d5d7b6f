// Stand-in for the Swiss Ephemeris Java port's SwissEph: each call hands on to Debian's Swiss
// Ephemeris C library (libswe.so.2, package libswe2.0) through JNA. The transit search getTransitUT(...) has
// no C counterpart; it is our own code built on swe_calc_ut.
package swisseph;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class SwissEph {
    /** libswe's entry points, bound directly (JNA direct mapping). */
    static final class Lib {
        static {
            Native.register(Lib.class, load());
        }

        static native void swe_set_ephe_path(String path);
        static native int swe_calc_ut(double tjdUt, int ipl, int iflag, double[] xx, byte[] serr);
        static native Pointer swe_get_planet_name(int ipl, byte[] name);
        static native int swe_houses_ex(double tjdUt, int iflag, double geolat, double geolon, int hsys,
                double[] cusps, double[] ascmc);
        static native int swe_lun_eclipse_when(double tjdStart, int ifl, int ifltype, double[] tret,
                int backward, byte[] serr);
        static native int swe_sol_eclipse_when_glob(double tjdStart, int ifl, int ifltype, double[] tret,
                int backward, byte[] serr);
        static native double swe_julday(int year, int month, int day, double hour, int gregflag);
        static native void swe_revjul(double tjd, int gregflag, int[] year, int[] month, int[] day, double[] hour);

        /** "swe" finds libswe.so, or without libswe-dev JNA's lookup of libswe.so.N; then the soname. */
        private static NativeLibrary load() {
            UnsatisfiedLinkError first = null;
            for (String name : new String[] { "swe", "libswe.so.2" }) {
                try {
                    return NativeLibrary.getInstance(name);
                } catch (UnsatisfiedLinkError e) {
                    if (first == null) first = e;
                    else first.addSuppressed(e);
                }
            }
            throw new SwissephException("libswe (package libswe2.0) not found", first);
        }
    }

    /** libswe keeps its state per thread, so each thread sets the path before its first call. */
    private static final ThreadLocal<String> threadPath = new ThreadLocal<>();

    private final String ephePath;

    public SwissEph(String ephePath) {
        this.ephePath = ephePath;
        use();
    }

    private void use() {
        if (!Objects.equals(ephePath, threadPath.get())) {
            Lib.swe_set_ephe_path(ephePath);
            threadPath.set(ephePath);
        }
    }

    /** swe_calc_ut: xx[0..5] = longitude, latitude, distance and their speeds. */
    public int swe_calc_ut(double tjdUt, int ipl, int iflag, double[] xx, StringBuffer serr) {
        use();
        double[] x = new double[6];
        byte[] err = new byte[256];
        int ret = Lib.swe_calc_ut(tjdUt, ipl, iflag, x, err);
        System.arraycopy(x, 0, xx, 0, Math.min(x.length, xx.length));
        setError(serr, err);
        return ret;
    }

    /** swe_get_planet_name. */
    public String swe_get_planet_name(int ipl) {
        use();
        byte[] name = new byte[256];
        Lib.swe_get_planet_name(ipl, name);
        return text(name);
    }

    /** swe_houses_ex: cusps[1..12] (more for Gauquelin 'G'), ascmc[0] ASC, ascmc[1] MC ... */
    public int swe_houses(double tjdUt, int iflag, double geolat, double geolon, int hsys, double[] cusps, double[] ascmc) {
        use();
        double[] c = new double[37];
        double[] a = new double[10];
        int ret = Lib.swe_houses_ex(tjdUt, iflag, geolat, geolon, hsys, c, a);
        System.arraycopy(c, 0, cusps, 0, Math.min(c.length, cusps.length));
        System.arraycopy(a, 0, ascmc, 0, Math.min(a.length, ascmc.length));
        return ret;
    }

    /** swe_lun_eclipse_when: tret[0] = time of maximum; returns the SE_ECL_* type bits. */
    public int swe_lun_eclipse_when(double tjdStart, int ifl, int ifltype, double[] tret, int backward, StringBuffer serr) {
        use();
        double[] t = new double[10];
        byte[] err = new byte[256];
        int ret = Lib.swe_lun_eclipse_when(tjdStart, ifl, ifltype, t, backward, err);
        System.arraycopy(t, 0, tret, 0, Math.min(t.length, tret.length));
        setError(serr, err);
        return ret;
    }

    /** swe_sol_eclipse_when_glob: tret[0] = time of maximum; returns the SE_ECL_* type bits. */
    public int swe_sol_eclipse_when_glob(double tjdStart, int ifl, int ifltype, double[] tret, int backward, StringBuffer serr) {
        use();
        double[] t = new double[10];
        byte[] err = new byte[256];
        int ret = Lib.swe_sol_eclipse_when_glob(tjdStart, ifl, ifltype, t, backward, err);
        System.arraycopy(t, 0, tret, 0, Math.min(t.length, tret.length));
        setError(serr, err);
        return ret;
    }

    /**
     * The first time after jdUt (before it, if backwards) at which tc's quantity reaches its
     * target. Each step is as long as tc's bounds of rate and acceleration allow without reaching
     * the target, so no crossing is skipped; steps shorter than 10 minutes are lengthened to 10
     * minutes (no body turns round twice in that time). The step that brackets the crossing is
     * narrowed to about a second (regula falsi, Illinois variant).
     */
    public double getTransitUT(TransitCalculator tc, double jdUt, boolean backwards) {
        use();
        double dir = backwards ? -1 : 1;
        double maxRate = tc.maxRate();
        double maxAccel = tc.maxAccel();
        double t = jdUt;
        double distance = tc.distance(t, true);
        for (int i = 0; i < 100000; i++) {
            double left = Math.abs(distance);
            double h = left / maxRate;
            if (!Double.isNaN(tc.rate)) {
                // distance moved in h is at most |rate| h + maxAccel h^2 / 2
                double v = Math.abs(tc.rate);
                h = Math.max(h, 2 * left / (v + Math.sqrt(v * v + 2 * maxAccel * left)));
            }
            double next = t + dir * Math.max(h, 10.0 / 1440);
            double nextDistance = tc.distance(next, true);
            if ((distance < 0) != (nextDistance < 0) && Math.abs(distance - nextDistance) < 180) {
                return root(tc, t, distance, next, nextDistance);
            }
            t = next;
            distance = nextDistance;
        }
        throw new SwissephException("no transit found from " + jdUt);
    }

    /** Narrows [a, b] (da, db of opposite signs) to about a second. */
    private static double root(TransitCalculator tc, double a, double da, double b, double db) {
        int kept = 0;
        for (int i = 0; i < 100 && Math.abs(b - a) > 1.0 / 86400; i++) {
            double c = (a * db - b * da) / (db - da);
            if (!(Math.abs(c - a) < Math.abs(b - a) && Math.abs(c - b) < Math.abs(b - a))) {
                c = (a + b) / 2;
            }
            double dc = tc.distance(c, false);
            if ((dc < 0) == (da < 0)) {
                a = c;
                da = dc;
                if (kept == 1) db /= 2;
                kept = 1;
            } else {
                b = c;
                db = dc;
                if (kept == -1) da /= 2;
                kept = -1;
            }
        }
        return (a + b) / 2;
    }

    /** swe_calc_ut for the transit calculators; throws where libswe reports an error. */
    double[] calc(double tjdUt, int ipl, int iflag) {
        double[] x = new double[6];
        byte[] err = new byte[256];
        if (Lib.swe_calc_ut(tjdUt, ipl, iflag, x, err) < 0) {
            throw new SwissephException(text(err));
        }
        return x;
    }

    private static void setError(StringBuffer serr, byte[] err) {
        if (serr != null) {
            serr.setLength(0);
            serr.append(text(err));
        }
    }

    private static String text(byte[] s) {
        int n = 0;
        while (n < s.length && s[n] != 0) n++;
        return new String(s, 0, n, StandardCharsets.ISO_8859_1);
    }
}
