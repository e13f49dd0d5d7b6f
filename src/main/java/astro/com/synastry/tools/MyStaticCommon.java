package astro.com.synastry.tools;

import android.util.Log;

import astro.com.synastry.MyModels.Dieleusi;
import astro.com.synastry.MyModels.HouseDieleusi;
import astro.com.synastry.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import us.dustinj.timezonemap.TimeZone;
import us.dustinj.timezonemap.TimeZoneMap;

/**
 * Static helpers shared by the screens: angles between longitudes, lookups of aspects in lists,
 * the time zone of a place, and the planet icon and colour tables.
 */
public class MyStaticCommon {

    /**
     * Half the size, in degrees, of the square loaded around a point by fetchTimeZoneId.
     */
    private static final double ZONE_REGION_DEGREES = 0.1;

    /**
     * The angle between two longitudes, as passed to the Opsi finders. Same as angularDistance.
     */
    public static float getAngle(float lon1, float lon2) {
        return angularDistance(lon1, lon2);
    }

    /**
     * Returns the shortest arc, from 0 to 180. For example, 350° and 10° give 340, which folds to
     * 20.
     */
    public static float angularDistance(float lon1, float lon2) {
        float diff = Math.abs(lon2 - lon1) % 360;
        return diff > 180 ? 360 - diff : diff;
    }

    /**
     * Two aspects are the same when both planet ids match in the same order, so first and second
     * planets swapped do not count, and the aspect type (opsi index) matches too. Ids are
     * compared, not references, because stored aspects are read back as new objects.
     */
    private static boolean isSameDieleusi(Dieleusi a, Dieleusi b) {
        return a.getFirstPlanet().getPlanetId() == b.getFirstPlanet().getPlanetId()
                && a.getSecondPlanet().getPlanetId() == b.getSecondPlanet().getPlanetId()
                && a.getAspectType().getIndex() == b.getAspectType().getIndex();
    }

    public static boolean containsDieleusi(List dieleuseis, Dieleusi dieleusi) {
        return findDieleusi(dieleuseis, dieleusi) != null;
    }

    /**
     * Returns the first entry that is the same aspect, or null when there is none.
     */
    public static Dieleusi findDieleusi(List dieleuseis, Dieleusi dieleusi) {
        for (Object o : dieleuseis) {
            Dieleusi d = (Dieleusi) o;
            if (isSameDieleusi(d, dieleusi))
                return d;
        }

        return null;
    }

    /**
     * The instance in the list that stands for the same aspect, or null. Same match as
     * findDieleusi.
     */
    public static Dieleusi findMatchingDieleusi(List dieleuseis, Dieleusi dieleusi) {
        return findDieleusi(dieleuseis, dieleusi);
    }

    public static boolean containsHouseDieleusi(List houseDieleuseis, HouseDieleusi houseDieleusi) {
        return findHouseDieleusi(houseDieleuseis, houseDieleusi) != null;
    }

    /**
     * Returns the first entry with the same planet id in the same house, or null.
     */
    public static HouseDieleusi findHouseDieleusi(List houseDieleuseis, HouseDieleusi houseDieleusi) {
        for (Object o : houseDieleuseis) {
            HouseDieleusi h = (HouseDieleusi) o;
            if (h.house == houseDieleusi.house
                    && h.getPlanet().getPlanetId() == houseDieleusi.getPlanet().getPlanetId())
                return h;
        }

        return null;
    }

    /**
     * The IANA zone id of a place, found offline: only the small region around the point is
     * loaded from the bundled time zone map. Open sea gives an "Etc/GMT…" zone. If the lookup
     * fails, "UTC" is returned.
     */
    public static String fetchTimeZoneId(float latitude, float longitude) {
        String zoneId = "UTC";
        try {
            TimeZoneMap map = TimeZoneMap.forRegion(
                    Math.max(-90, latitude - ZONE_REGION_DEGREES),
                    Math.max(-180, longitude - ZONE_REGION_DEGREES),
                    Math.min(90, latitude + ZONE_REGION_DEGREES),
                    Math.min(180, longitude + ZONE_REGION_DEGREES));
            TimeZone zone = map.getOverlappingTimeZone(latitude, longitude);
            if (zone != null)
                zoneId = zone.getZoneId();
        } catch (Exception e) {
            Log.d("MYTEST", "time zone lookup failed: " + e);
            e.printStackTrace();
        }

        return zoneId;
    }

    /**
     * True when both calendars show the same date, each read in its own time zone.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * planet id -> vector drawable of its symbol. Twelve entries: ids 0 to 12 without 3. The chart
     * uses the size as its number of rings, so ids 13 and above have no icon there.
     */
    public static HashMap getPlanetIconResources() {
        HashMap icons = new HashMap();
        icons.put(0, R.drawable.ic_planet_sun_vector);
        icons.put(1, R.drawable.ic_planet_mercury_vector);
        icons.put(2, R.drawable.ic_planet_venus_vector);
        icons.put(4, R.drawable.ic_planet_mars_vector);
        icons.put(5, R.drawable.ic_planet_jupiter_vector);
        icons.put(6, R.drawable.ic_planet_saturn_vector);
        icons.put(7, R.drawable.ic_planet_uranus_vector);
        icons.put(8, R.drawable.planet_neptune);
        icons.put(9, R.drawable.ic_planet_pluto_vector);
        icons.put(10, R.drawable.ic_planet_moon_vector);
        icons.put(11, R.drawable.planet_ascendant);
        icons.put(12, R.drawable.planet_midheaven);
        return icons;
    }

    /**
     * planet id -> colour resource, with the same keys as getPlanetIconResources.
     */
    public static HashMap getPlanetColorResources() {
        HashMap colors = new HashMap();
        colors.put(0, R.color.sun);
        colors.put(1, R.color.mercury);
        colors.put(2, R.color.venus);
        colors.put(4, R.color.mars);
        colors.put(5, R.color.jupiter);
        colors.put(6, R.color.saturn);
        colors.put(7, R.color.uranus);
        colors.put(8, R.color.neptune);
        colors.put(9, R.color.pluto);
        colors.put(10, R.color.moon);
        colors.put(11, R.color.ascendant);
        colors.put(12, R.color.col_planet_midheaven);
        return colors;
    }
}
