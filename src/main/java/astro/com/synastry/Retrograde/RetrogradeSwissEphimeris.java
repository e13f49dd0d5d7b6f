/*
 * Finds one calendar year's retrograde periods for a fixed set of bodies with the Swiss Ephemeris
 * library, reading files from the app's "ephe" directory. computeRetrogrades walks planetPairs,
 * whose keys are app planet ids and values the ids passed to the library. For each body it chains
 * findStationDate calls: from a search start it finds the next station, then the station after
 * that, and records the pair with the longitudes at both moments. isRetrogradeNow covers a body
 * already retrograde at 1 January. The result holds one RetrogradePlanetModel per body plus the
 * year's start date.
 */
package astro.com.synastry.Retrograde;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Retrograde.models.RetrogradeDateModel;
import astro.com.synastry.Retrograde.models.RetrogradeModel;
import astro.com.synastry.Retrograde.models.RetrogradePlanetModel;
import astro.com.synastry.tools.MySwissCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import swisseph.SweDate;
import swisseph.SwissEph;
import swisseph.TCPlanet;

public class RetrogradeSwissEphimeris {

    private final AstroApplication app;

    public final SwissEph swissEph;

    public final SweDate startDate;
    /**
     * TreeMap keeps the keys sorted, so planets come out in ascending app id order.
     */
    public final Map planetPairs = new TreeMap();

    private int year;

    public RetrogradeSwissEphimeris(AstroApplication app, int year) {
        this.app = app;
        String ephemerisPath = app.getFilesDir() + File.separator + "/ephe";

        this.swissEph = new SwissEph(ephemerisPath);

        this.year = year;

        // Midnight on 1 January of the year; the first search and the already-retrograde test both
        // use this moment.
        this.startDate = new SweDate(year, 1, 1, 0);

        this.initPlanetPairs();
    }

    private void initPlanetPairs() {
        this.planetPairs.put(1, 2);
        this.planetPairs.put(2, 3);
        this.planetPairs.put(4, 4);
        this.planetPairs.put(5, 5);
        this.planetPairs.put(6, 6);
        this.planetPairs.put(7, 7);
        this.planetPairs.put(8, 8);
        this.planetPairs.put(9, 9);
        this.planetPairs.put(13, 15);
        this.planetPairs.put(14, 17);
        this.planetPairs.put(15, 18);
        this.planetPairs.put(16, 19);
        this.planetPairs.put(17, 20);
    }

    public RetrogradeModel computeRetrogrades() {
        List<RetrogradePlanetModel> listPlanets = new ArrayList<RetrogradePlanetModel>();

        Iterator it = planetPairs.entrySet().iterator();
        while (it.hasNext()) {

            Map.Entry pair = (Map.Entry)it.next();
            int planetIdApp = (int) pair.getKey();
            int planetIdSwiss = (int) pair.getValue();

            Calendar startDateSearch = MySwissCommon.toCalendar(startDate);

            List<RetrogradeDateModel> listOfRetrogradeDateModel = new ArrayList<RetrogradeDateModel>();

            Calendar retrogradeFound;

            // A body already retrograde at the year start gets a first period from 1 January to
            // its next station; that day-1 start is what the adapter uses to drop the start label.
            if (this.isRetrogradeNow(planetIdSwiss)) {
                retrogradeFound = MySwissCommon.toCalendar(startDate);
                Calendar stationNow = this.findStationDate(planetIdSwiss, retrogradeFound);

                float positionRetrograde = MySwissCommon.planetLongitudeAt(this.swissEph, planetIdSwiss, retrogradeFound);
                float positionDirect = MySwissCommon.planetLongitudeAt(this.swissEph, planetIdSwiss, stationNow);

                RetrogradeDateModel retrogradeDateModel = new RetrogradeDateModel(retrogradeFound, stationNow, positionRetrograde, positionDirect);
                listOfRetrogradeDateModel.add(retrogradeDateModel);

                startDateSearch = stationNow;
            }

            // The loop runs while the search start is still in the year, so the last period found
            // may start or end in the next year; the adapter skips or clips those.
            while (startDateSearch.get(Calendar.YEAR) == this.year) {

                retrogradeFound = this.findStationDate(planetIdSwiss, startDateSearch);

                Calendar stationFound = this.findStationDate(planetIdSwiss, retrogradeFound);


                float positionRetrograde = MySwissCommon.planetLongitudeAt(this.swissEph, planetIdSwiss, retrogradeFound);
                float positionDirect = MySwissCommon.planetLongitudeAt(this.swissEph, planetIdSwiss, stationFound);

                RetrogradeDateModel retrogradeDateModel = new RetrogradeDateModel(retrogradeFound, stationFound, positionRetrograde, positionDirect);
                listOfRetrogradeDateModel.add(retrogradeDateModel);

                // Searching on from the direct station lets the next pass find the following
                // retrograde station.
                startDateSearch = stationFound;
            }

            RetrogradePlanetModel retrogradePlanetModel = RetrogradePlanetModel.newBuilder()
                    .setPlanetId(planetIdApp)
                    .setPlanetSwissId(planetIdSwiss)
                    .setListOfRetrogradeDateModels(listOfRetrogradeDateModel)
                    .build();

            listPlanets.add(retrogradePlanetModel);
        }

        return RetrogradeModel.newBuilder()
            .setListOfRetrogradePlanetModels(listPlanets)
            .setCalendarFirstJanuary(MySwissCommon.toCalendar(startDate))
            .build();
    }

    public Calendar findStationDate(int planet, Calendar startSearch) {

        // Each call builds a fresh transit calculator for the body, and getTransitUT searches
        // forward from the start time for the next moment that meets it.
        TCPlanet p = new TCPlanet(swissEph, planet, 1179650, 0.0);

        SweDate myDate = MySwissCommon.toSweDate(startSearch);

        // Start the search one minute after the given date
        double newTjd = myDate.getJulDay() + 1 / 1440.0f;
        // The one-minute offset keeps a search that starts exactly on a station from returning
        // that same station, which would stall the loop in computeRetrogrades.
        double tjd = swissEph.getTransitUT(p, newTjd, false);

        myDate = new SweDate(tjd);

        return MySwissCommon.toCalendar(myDate);
    }

    public boolean isRetrogradeAt(int planet, SweDate startDate) {
        double[] xx = new double[6];
        StringBuffer serr = new StringBuffer();
        int flags = 256;

        // Fills xx with the body's computed values at the given Julian day in UT, using the flags
        // above.
        this.swissEph.swe_calc_ut(startDate.getJulDay(), planet, flags, xx, serr);

        // xx[3] is the longitude speed; negative means retrograde
        return xx[3] < 0;
    }

    public boolean isRetrogradeNow(int planet) {
        // Despite the name this tests startDate, midnight on 1 January of the year, not the
        // current time.
        return this.isRetrogradeAt(planet, startDate);
    }
}
