/*
 * Computes an astrological chart for one moment and place with the Swiss Ephemeris library, and
 * answers timing questions about it. The constructor turns a Calendar into a SweDate and fills the
 * body-code-to-id table. calculate() must run before planets and houses hold anything: it fills
 * planets with the bodies followed by Ascendant and Midheaven, and houses with the twelve cusps.
 * The search methods ask SwissEph.getTransitUT when a body reaches a longitude, searching forward
 * or backward from the chart's Julian day or a given time. Each returns the chosen moment as epoch
 * milliseconds through MySwissCommon.
 */
package astro.com.synastry.tools;

import android.util.Log;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.MyModels.Dieleusi;
import astro.com.synastry.MyModels.HouseDieleusi;
import astro.com.synastry.MyModels.Planet;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import swisseph.SweDate;
import swisseph.SwissEph;
import swisseph.TCPlanet;

public class MySwissEphemeris {

    public final SwissEph swissEph;
    private final AstroApplication application;
    private final int year;
    private final int month;
    private final int day;
    private final double hour;
    private final double longitude;
    private final double latitude;

    /**
     * The chart moment. Its Julian day is the time used by computePlanets and computeHouses, and
     * the start point of every search that takes no time argument.
     */
    public final SweDate sweDate;

    /**
     * Keys are Swiss Ephemeris body codes and values are the app's planet ids, both boxed
     * Integers. It is filled once, by initPlanetIndex in the constructor.
     */
    private final Map planetIndex = new HashMap<>();

    /**
     * Filled by calculate() and never cleared, so each extra calculate() call appends another full
     * set of entries.
     */
    public final List planets = new ArrayList<>();
    /**
     * Maps house number 1 to 12 to its cusp longitude as a Double; the cusp-crossing searches read
     * maps of this shape.
     */
    public final Map houses = new HashMap<>();

    public MySwissEphemeris(AstroApplication application, Calendar cal, double longitude, double latitude) {
        this.application = application;
        this.year = cal.get(Calendar.YEAR);
        // Calendar months run from 0 and SweDate months from 1, so March (2) becomes 3.
        this.month = cal.get(Calendar.MONTH) + 1;
        this.day = cal.get(Calendar.DAY_OF_MONTH);
        // Decimal hour, e.g. 14:30:36 gives 14 + 30/60 + 36/3600 = 14.51. The fields are read in
        // the calendar's own time zone, while swe_calc_ut and swe_houses treat the resulting
        // Julian day as Universal Time, so a UTC calendar gives the intended moment.
        this.hour = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60.0 + cal.get(Calendar.SECOND) / 3600.0;
        this.longitude = longitude;
        this.latitude = latitude;

        // Ephemeris data is looked up in the ephe folder inside the app's private files directory;
        // this instance is shared by every calculation and search.
        swissEph = new SwissEph(application.getFilesDir() + File.separator + "/ephe");
        sweDate = new SweDate(year, month, day, hour);

        // Only the id table is filled here; no positions exist until calculate() runs.
        initPlanetIndex();
    }

    /**
     * For each body code, in the order of the array below, gets the longitude and speed at the
     * chart's Julian day and appends a Planet, so planets keeps that order.
     */
    private void computePlanets() {
        double xp[] = new double[6];
        StringBuffer serr = new StringBuffer();

        // The array fixes the order of planets. Every code in it is a key of planetIndex, so the
        // containsKey check below skips none of them.
        for (int p: new int[] { 0, 2, 3, 4, 5, 6, 7, 8, 9, 1, 15, 17, 18, 19, 20, 11, 12, 16 }) {
            // Reset on each pass because swe_calc_ut returns the flags it actually used,
            // overwriting this variable.
            int flags = 256;

            // get the name of the planet
            String pname = swissEph.swe_get_planet_name(p);

            // calculate planet position
            flags = swissEph.swe_calc_ut(sweDate.getJulDay(), p, flags, xp, serr);

            // check if we got the flags we want
            if (flags != 256) {
                // The returned flags differ either on error, with the message in serr, or when the
                // library used other flags. In both cases the code only logs, and the values in xp
                // are still used.
                if (serr.length() > 0) {
                    System.err.println("Warning: " + serr);
                    Log.d("MYSWISS", "Warning: " + serr);
                } else {
                    System.err.println(String.format("Warning, different flags used (0x%x)", flags));
                    Log.d("MYSWISS", String.format("Warning, different flags used (0x%x)", flags));
                }
            }

            // xp[3] is the speed in longitude in degrees per day. A negative value means the body
            // moves backward, so it is marked 'R', otherwise 'D'.
            boolean isRetro = xp[3] < 0;

            System.out.printf("%-12s: %s %c\n", pname, xp[0], isRetro ? 'R' : 'D');
            Log.d("MYSWISS", String.format("%-12s: %s %c\n", pname, xp[0], isRetro ? 'R' : 'D'));

            if (planetIndex.containsKey(p)) {
                // Unboxes the mapped id, e.g. body 2 gives id 1 and body 1 gives id 10.
                int planetId = (int) planetIndex.get(p);

                // The label comes from the app by planet id, not from pname.
                planets.add(new Planet(p, planetId, application.getLabel(planetId), xp[0],
                        isRetro));

                // add south node
                if (p == 11) {
                    // Opposite point of body 11, e.g. 300 gives (300 + 180) % 360 = 120. It reuses
                    // code 11 and the retrograde state but gets id 19 and that id's
                    // label.
                    planets.add(new Planet(p, 19, application.getLabel(19), (xp[0] + 180) % 360, isRetro));
                }

            }
        }
    }

    /**
     * Computes the twelve cusps plus the Ascendant and Midheaven for the chart's Julian day and
     * place, using the house system named in preferences.
     */
    private void computeHouses() {
        double cusps[] = new double[13];
        double ascmc[] = new double[10];
        // Falls back to Placidus when the preference was never set. MySwissCommon.houseSystemCode
        // turns the name into the char that swe_houses takes.
        String hsysStr = application.prefs.getString("housesystem", "Placidus");

        char hsys = MySwissCommon.houseSystemCode(hsysStr);

        // Latitude comes before longitude in this call; cusps and ascmc are filled in place.
        swissEph.swe_houses(sweDate.getJulDay(), 0, latitude, longitude, hsys, cusps, ascmc);

        // cusps[0] is unused, so keys run from 1 to 12, e.g. houses.get(1) is the first-house
        // cusp.
        for (int i = 1; i < 13; i++) {
            houses.put(i, cusps[i]);
        }

        double asc = ascmc[0];
        double mc = ascmc[1];

        // Appended after all bodies, so after calculate() these are the last two entries.
        // getFilteredPlanets drops entries whose planet id is 11 or 12.
        planets.add(new Planet(11, "Ascendant", asc));
        planets.add(new Planet(12, "Midheaven", mc));
    }

    // maps Swiss Ephemeris body numbers to the app's planet ids
    private void initPlanetIndex() {
        planetIndex.put(0, 0);
        planetIndex.put(2, 1);
        planetIndex.put(3, 2);
        planetIndex.put(4, 4);
        planetIndex.put(5, 5);
        planetIndex.put(6, 6);
        planetIndex.put(7, 7);
        planetIndex.put(8, 8);
        planetIndex.put(9, 9);
        planetIndex.put(1, 10);
        planetIndex.put(15, 13);
        planetIndex.put(17, 14);
        planetIndex.put(18, 15);
        planetIndex.put(19, 16);
        planetIndex.put(20, 17);
        planetIndex.put(11, 18);
        planetIndex.put(12, 20);
        planetIndex.put(16, 21);
    }

    /**
     * Planets must come first, because computeHouses appends Ascendant and Midheaven after the
     * bodies.
     */
    public void calculate() {
        computePlanets();
        computeHouses();
    }

     /**
      * Reads millis as a UTC instant, converts it to a Julian day and searches forward from there,
      * instead of from the chart's own moment.
      */
     public long findEventFromMillis(Dieleusi d, long millis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        calendar.setTimeInMillis(millis);

        return findNextOrbEdgeAt(d, MySwissCommon.toSweDate(calendar).getJulDay());
    }

    /**
     * Finds when the planet next reaches either boundary of its house. It runs forward searches to
     * the house's own cusp and to the next house's cusp, and keeps the earlier Julian day. Both
     * house numbers must be keys of houses, or the null value fails on floatValue.
     */
    public long findNextCuspCrossing(HouseDieleusi dieleusi, Map houses, Calendar time) {
        float nextCusp = ((Double)houses.get(dieleusi.getNextHouse())).floatValue();
        float cusp = ((Double)houses.get(dieleusi.house)).floatValue();

        SweDate s = MySwissCommon.toSweDate(time);

        TCPlanet pp = new TCPlanet(swissEph, dieleusi.getPlanet().getCode(), 131072, nextCusp);
        // Passing false makes getTransitUT search forward in time from s.
        double nextCuspJd = swissEph.getTransitUT(pp, s.getJulDay(), false);
        TCPlanet pp2 = new TCPlanet(swissEph, dieleusi.getPlanet().getCode(), 131072, cusp);
        double cuspJd = swissEph.getTransitUT(pp2, s.getJulDay(), false);

        // E.g. if the next cusp is reached 12.5 days after the start and the own cusp 40 days
        // after, the 12.5-day result is returned.
        double finalResult = Math.min(nextCuspJd, cuspJd);

        time = MySwissCommon.toCalendar(new SweDate(finalResult));

        return time.getTimeInMillis();
    }

    /**
     * Searches forward from the chart's own Julian day.
     */
    public long findNextOrbEdge(Dieleusi dieleusi) {
        return findNextOrbEdgeAt(dieleusi, sweDate.getJulDay());
    }

    /**
     * Finds the next time, from Julian day jd, that the first planet reaches either edge of the
     * orb around the aspect point measured from the second planet's longitude.
     */
    public long findNextOrbEdgeAt(Dieleusi dieleusi, double jd) {
        // The aspect point can lie on either side of the second planet, and adding 360 before %
        // keeps the sum non-negative. E.g. with the second planet at 350 and angle 90, target is
        // (350+90+360)%360 = 80 and otherTarget is (350-90+360)%360 = 260.
        float target = (dieleusi.getSecondPlanet().getLongitude() + dieleusi.getAspectType().getAngle() + 360) % 360;
        float otherTarget = (dieleusi.getSecondPlanet().getLongitude() - dieleusi.getAspectType().getAngle() + 360) % 360;

        // The target nearer to the first planet is kept; on a tie otherTarget wins.
        if (!(MyStaticCommon.angularDistance(target, dieleusi.getFirstPlanet().getLongitude()) < MyStaticCommon.angularDistance(otherTarget, dieleusi.getFirstPlanet().getLongitude())))
            target = otherTarget;

        // The edges are the target plus and minus the orb limit, e.g. target 80 with orb 8 gives
        // 88 and 72. Only the first planet's body code is searched.
        double planetBig = (target + dieleusi.getAspectType().getOrbLimit()) % 360;
        TCPlanet pp1 = new TCPlanet(swissEph, dieleusi.getFirstPlanet().getCode(), 131072, planetBig);
        double bigEdgeJd = swissEph.getTransitUT(pp1, jd, false);

        double planetSmall = (target - dieleusi.getAspectType().getOrbLimit()) % 360;
        TCPlanet pp2 = new TCPlanet(swissEph, dieleusi.getFirstPlanet().getCode(), 131072, planetSmall);
        double smallEdgeJd = swissEph.getTransitUT(pp2, jd, false);

        // The forward search keeps the earlier of the two edge results.
        double edgeJd = Math.min(bigEdgeJd, smallEdgeJd);

        // The Julian day is turned into a Calendar by MySwissCommon.toCalendar and then returned
        // as epoch milliseconds.
        Calendar time = MySwissCommon.toCalendar(new SweDate(edgeJd));

        return time.getTimeInMillis();
    }

    /**
     * Gives the same result as findNextOrbEdge, starting from the chart's Julian day rather than
     * the device clock.
     */
    public long findNextOrbEdgeNow(Dieleusi dieleusi) {
        return findNextOrbEdge(dieleusi);
    }

    /**
     * Mirrors findNextCuspCrossing. Passing true makes getTransitUT search backward from time, and
     * max keeps the latest crossing of either boundary before that moment.
     */
    public long findPreviousCuspCrossing(HouseDieleusi dieleusi, Map houses, Calendar time) {
        float nextCusp = ((Double)houses.get(dieleusi.getNextHouse())).floatValue();
        float cusp = ((Double)houses.get(dieleusi.house)).floatValue();

        SweDate s = MySwissCommon.toSweDate(time);

        TCPlanet pp = new TCPlanet(swissEph, dieleusi.getPlanet().getCode(), 131072, nextCusp);
        double nextCuspJd = swissEph.getTransitUT(pp, s.getJulDay(), true);
        TCPlanet pp2 = new TCPlanet(swissEph, dieleusi.getPlanet().getCode(), 131072, cusp);
        double cuspJd = swissEph.getTransitUT(pp2, s.getJulDay(), true);

        double finalResult = Math.max(nextCuspJd, cuspJd);

        time = MySwissCommon.toCalendar(new SweDate(finalResult));

        return time.getTimeInMillis();
    }

    /**
     * Uses the same aspect point and orb edges as findNextOrbEdgeAt, but searches backward from
     * the chart's Julian day and keeps the later of the two results.
     */
    public long findPreviousOrbEdge(Dieleusi dieleusi) {
        float target = (dieleusi.getSecondPlanet().getLongitude() + dieleusi.getAspectType().getAngle() + 360) % 360;
        float otherTarget = (dieleusi.getSecondPlanet().getLongitude() - dieleusi.getAspectType().getAngle() + 360) % 360;

        if (!(MyStaticCommon.angularDistance(target, dieleusi.getFirstPlanet().getLongitude()) < MyStaticCommon.angularDistance(otherTarget, dieleusi.getFirstPlanet().getLongitude())))
            target = otherTarget;

        double planetBig = (target + dieleusi.getAspectType().getOrbLimit()) % 360;
        TCPlanet pp1 = new TCPlanet(swissEph, dieleusi.getFirstPlanet().getCode(), 131072, planetBig);
        double bigEdgeJd = swissEph.getTransitUT(pp1, sweDate.getJulDay(), true);

        double planetSmall = (target - dieleusi.getAspectType().getOrbLimit()) % 360;
        TCPlanet pp2 = new TCPlanet(swissEph, dieleusi.getFirstPlanet().getCode(), 131072, planetSmall);
        double smallEdgeJd = swissEph.getTransitUT(pp2, sweDate.getJulDay(), true);

        double edgeJd = Math.max(bigEdgeJd, smallEdgeJd);

        // When both backward results still fall after the chart's Julian day, the earlier of the
        // two is used instead. E.g. results 3 and 5 days after it give the one 3 days after.
        if (bigEdgeJd > sweDate.getJulDay() && smallEdgeJd > sweDate.getJulDay()) {
            edgeJd = Math.min(bigEdgeJd, smallEdgeJd);
        }

        Calendar time = MySwissCommon.toCalendar(new SweDate(edgeJd));

        return time.getTimeInMillis();
    }

    /**
     * Returns the live list itself, so callers' changes reach this object.
     */
    public List getPlanets() {
        return planets;
    }

    /**
     * Returns a new list without the entries whose planet id is 11, 12, 18 or 19. Per
     * initPlanetIndex, 18 is the id of body 11 and 19 is its opposite point added in
     * computePlanets. The Planet objects are shared with planets.
     */
    public List getFilteredPlanets() {
        List filtered = new ArrayList<>();
        ArrayList excludeList = new ArrayList();
        excludeList.add(11);
        excludeList.add(12);
        excludeList.add(18);
        excludeList.add(19);

        Iterator planetsIt = planets.iterator();
        while (planetsIt.hasNext()) {
            Planet planet = (Planet) planetsIt.next();

            if (!excludeList.contains(planet.getPlanetId()))
                filtered.add(planet);
        }

        return filtered;
    }

    public Map getHouses() {
        return houses;
    }

    /**
     * Runs four chained backward searches on one TCPlanet. Each search starts 0.000694444 of a day
     * (1/1440, about one minute) before the previous result, so it does not stop on the moment
     * just found.
     */
    public List findStationTimes(Planet planet) {
        List stationTimes = new ArrayList(3);

        // Uses flag 131074, unlike the 131072 of the other searches, with the planet's stored
        // longitude as the target value.
        TCPlanet pp1 = new TCPlanet(swissEph, planet.getCode(), 131074, planet.getLongitude());
        double result1 = swissEph.getTransitUT(pp1, sweDate.getJulDay(), true);
        double result2 = swissEph.getTransitUT(pp1, result1 - 0.000694444461259990900, true);

        double result3 = swissEph.getTransitUT(pp1, result2 - 0.000694444461259990900, true);
        double result4 = swissEph.getTransitUT(pp1, result3 - 0.000694444461259990900, true);

        // The results run from latest to earliest, each earlier than the one before. The list was
        // created with capacity 3, and ArrayList grows to hold all four.
        stationTimes.add(MySwissCommon.toCalendar(new SweDate(result1)));
        stationTimes.add(MySwissCommon.toCalendar(new SweDate(result2)));
        stationTimes.add(MySwissCommon.toCalendar(new SweDate(result3)));
        stationTimes.add(MySwissCommon.toCalendar(new SweDate(result4)));

        return stationTimes;
    }
}
