package astro.com.synastry.tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import swisseph.SweDate;
import swisseph.SwissEph;

/**
 * Static helpers around the Swiss Ephemeris: house system letters, conversion between Calendars
 * and Julian days (always UTC), planet longitudes and zodiac sign names.
 */
public class MySwissCommon {

    /**
     * Julian day of 1970-01-01 00:00 UTC, where epoch milliseconds start.
     */
    private static final double JD_UNIX_EPOCH = 2440587.5;
    private static final double MILLIS_PER_DAY = 86400000.0;

    /**
     * Names shown in the settings spinner, in this order, with their Swiss Ephemeris letters.
     */
    private static final Map houseSystems = new LinkedHashMap();

    static {
        houseSystems.put("Placidus", 'P');
        houseSystems.put("Koch", 'K');
        houseSystems.put("Porphyrius", 'O');
        houseSystems.put("Regiomontanus", 'R');
        houseSystems.put("Campanus", 'C');
        houseSystems.put("Equal", 'E');
        houseSystems.put("Whole Sign", 'W');
    }

    private static final String[] signNames = {
            "Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo",
            "Libra", "Scorpio", "Sagittarius", "Capricorn", "Aquarius", "Pisces"
    };

    /**
     * The letter passed to swe_houses. An unknown name gives 'P', Placidus, the default.
     */
    public static char houseSystemCode(String name) {
        Object code = houseSystems.get(name);
        return code == null ? 'P' : (Character) code;
    }

    public static List<String> getHouseSystemNames() {
        return new ArrayList<String>(houseSystems.keySet());
    }

    /**
     * The Julian day (UT) of the calendar's instant; its time zone does not matter.
     */
    public static SweDate toSweDate(Calendar calendar) {
        return new SweDate(calendar.getTimeInMillis() / MILLIS_PER_DAY + JD_UNIX_EPOCH);
    }

    /**
     * A UTC calendar at the Julian day (UT), rounded to the millisecond.
     */
    public static Calendar toCalendar(SweDate sweDate) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(Math.round((sweDate.getJulDay() - JD_UNIX_EPOCH) * MILLIS_PER_DAY));
        return calendar;
    }

    /**
     * Ecliptic longitude of the body, in degrees 0..360, at the date. body is a Swiss Ephemeris
     * body number (0 Sun, 1 Moon, ...).
     */
    public static float calcPlanetPosition(SwissEph swissEph, int body, SweDate sweDate) {
        double[] xx = new double[6];
        StringBuffer serr = new StringBuffer();

        // 256 asks for speeds as well, the flags used everywhere else in the app.
        swissEph.swe_calc_ut(sweDate.getJulDay(), body, 256, xx, serr);

        if (serr.length() > 0)
            System.err.println("Warning: " + serr);

        return (float) xx[0];
    }

    public static float planetLongitudeAt(SwissEph swissEph, int body, Calendar calendar) {
        return calcPlanetPosition(swissEph, body, toSweDate(calendar));
    }

    /**
     * English name of the sign holding the longitude, 30 degrees each from Aries at 0. Lower
     * cased it is also the name of the sign's drawable.
     */
    public static String zodiacSignName(float longitude) {
        float lon = ((longitude % 360) + 360) % 360;
        int sign = Math.min((int) (lon / 30), 11);
        return signNames[sign];
    }
}
