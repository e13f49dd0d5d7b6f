/*
 * Finds every solar and lunar eclipse in one calendar year with the Swiss Ephemeris library and
 * packs them into an EclipsesModel. computeEclipses runs the solar search, then the lunar search.
 * Each search starts from hour 0 on 1 January held in startDate and repeatedly asks for the next
 * eclipse. It records each eclipse's type, the body's position and its time, and stops at the
 * first result that falls in another year. startDate is only read, never replaced, so both
 * searches start from the same moment.
 */
package astro.com.synastry.Eclipses;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Eclipses.models.EclipseModel;
import astro.com.synastry.Eclipses.models.EclipsesModel;
import astro.com.synastry.tools.MySwissCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import swisseph.SweDate;
import swisseph.SwissEph;

public class EclipsesSwissEphimeris {
    public final SwissEph swissEph;

    public final SweDate startDate;

    private int year;

    private final AstroApplication app;

    public final Map eclipseCache = new HashMap();

    public EclipsesSwissEphimeris(AstroApplication app, int year) {
        this.app = app;
        // Ephemeris data files are read from an ephe folder under the app's files directory.
        swissEph = new SwissEph(app.getFilesDir() + File.separator + "/ephe");
        this.year = year;

        // setting start date
        startDate = new SweDate(year, 1, 1, 0);
    }

    /**
     * Bits are tested in the order shown and the first set one wins, so a result with bits 4 and
     * 16 both set is labelled Total; a result with none of them gives an empty label.
     */
    private String eclipseType(int ret) {
        final String eclipse;
        if ((ret & 4) == 4) {
            eclipse = "Total";
        } else if ((ret & 8) == 8) {
            eclipse = "Annular";
        } else if ((ret & 16) == 16) {
            eclipse = "Partial";
        } else if ((ret & 32) == 32) {
            eclipse = "Annular Total";
        } else if ((ret & 64) == 64) {
            eclipse = "Penumbral";
        } else {
            eclipse = "";
        }
        return eclipse;
    }

    private List collectLunarEclipses() {
        List lunarEclipses = new ArrayList();
        SweDate sd;
        // Only dret[0] is read back, as the eclipse moment used for the position, the date and the
        // next search.
        double[] dret = new double[10];
        StringBuffer serr = new StringBuffer();

        sd = startDate;
        // search the given year eclipse by eclipse, continuing one minute after each one found
        do {
            final int ret = swissEph.swe_lun_eclipse_when(sd.getJulDay(),
                    2,
                    84,
                    dret, 0, serr);
            double eclipseJulDay = dret[0];
            sd = new SweDate(eclipseJulDay);

            final float moonPosition = MySwissCommon.calcPlanetPosition(swissEph, 1, sd);


            final String eclipseType = eclipseType(ret);

            // The first result whose year differs from the start date's ends the search and is not
            // added, so only eclipses matching the start are kept.
            if (sd.getYear() != startDate.getYear()) {
                break;
            }

            final EclipseModel eclipse = new EclipseModel(eclipseType, moonPosition,
                    MySwissCommon.toCalendar(sd));
            lunarEclipses.add(eclipse);

            // Restarting just after the recorded eclipse keeps the next search from returning it
            // again; if that step crosses into the next year, the loop condition ends the search.
            sd = new SweDate(eclipseJulDay + 0.0006944444612599909);
        } while (sd.getYear() == startDate.getYear());
        return lunarEclipses;
    }

    private List collectSolarEclipses() {
        SweDate sd;
        List solarEclipses = new ArrayList();
        double[] dret = new double[10];
        StringBuffer serr = new StringBuffer();

        sd = startDate;
        // search the given year eclipse by eclipse, continuing one minute after each one found
        do {
            final int ret = swissEph.swe_sol_eclipse_when_glob(sd.getJulDay(),
                    2,
                    63,
                    dret, 0, serr);
            double eclipseJulDay = dret[0];
            sd = new SweDate(eclipseJulDay);

            final float sunPosition = MySwissCommon.calcPlanetPosition(swissEph, 0, sd);

            final String eclipseType = eclipseType(ret);

            // Same stop rule as the lunar search: a result in another year is neither stored nor
            // searched past.
            if (sd.getYear() != startDate.getYear()) {
                break;
            }

            final EclipseModel eclipse = new EclipseModel(eclipseType, sunPosition,
                    MySwissCommon.toCalendar(sd));
            solarEclipses.add(eclipse);

            sd = new SweDate(eclipseJulDay + 0.0006944444612599909);
        } while (sd.getYear() == startDate.getYear());
        return solarEclipses;
    }

    /**
     * Solar eclipses are collected before lunar ones, each into its own list, both starting from
     * startDate.
     */
    public EclipsesModel computeEclipses() {
        return EclipsesModel.builder()
                .year(startDate.getYear())
                .solarEclipses(collectSolarEclipses())
                .lunarEclipses(collectLunarEclipses()).build();
    }
}
