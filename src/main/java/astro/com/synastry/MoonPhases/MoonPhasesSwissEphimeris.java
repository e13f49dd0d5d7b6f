/*
 * Finds every full and new moon within one calendar year with Swiss Ephemeris transit searches.
 * Each search looks for the moment two bodies, numbered 1 and 0, reach a separation of 180 or 0
 * degrees. Every event becomes a MoonPhaseModel that holds its time as a Calendar plus both
 * bodies' positions. The two lists are merged, sorted by time and wrapped in a MoonPhasesModel
 * tagged with the year. Ephemeris data is read from an "ephe" folder under the app's files
 * directory.
 */
package astro.com.synastry.MoonPhases;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.MoonPhases.models.MoonPhaseModel;
import astro.com.synastry.MoonPhases.models.MoonPhasesModel;
import astro.com.synastry.tools.MySwissCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import swisseph.SweDate;
import swisseph.SwissEph;
import swisseph.TCPlanetPlanet;

public class MoonPhasesSwissEphimeris{
    private final AstroApplication app;
    public final Map cache = new HashMap();
    public final SweDate startDate;
    public final SwissEph swissEph;

    public MoonPhasesSwissEphimeris(AstroApplication application, int year) {
        this.app = application;
        this.swissEph = new SwissEph(application.getFilesDir() + File.separator + "/ephe");
        // The search starts at hour 0 on January 1 of the requested year; that year also bounds
        // every loop below.
        startDate = new SweDate(year,1,1,0);
    }

    private List computeFullMoons() {
        ArrayList fullMoons = new ArrayList();
        SweDate time = startDate;
        // An event is kept only while its year matches the start date's year. The first event that
        // differs ends the loop.
        while (time.getYear()==startDate.getYear()) {
            SweDate nextSweDate = nextFullMoon(time);
            // The search always returns the next event, which may fall in the following year; such
            // an event is dropped and ends the loop, so only same-year events are kept.
            if(nextSweDate.getYear()!=startDate.getYear()) break;
            fullMoons.add(new MoonPhaseModel(MySwissCommon.toCalendar(nextSweDate),
                    MySwissCommon.calcPlanetPosition(swissEph,1, nextSweDate),
                    MySwissCommon.calcPlanetPosition(swissEph,0, nextSweDate), MoonPhaseModel.Phase.FULL));
            // The next search starts 0.000694444 days, about one minute, after the event just
            // found, so it cannot return that same event again.
            time = new SweDate(nextSweDate.getJulDay() + .0006944444612599909);
        }
        return fullMoons;
    }

    private List computeNewMoons() {
        ArrayList newMoons = new ArrayList();
        SweDate time = startDate;
        while (time.getYear()==startDate.getYear()) {
            SweDate nextSweDate = nextNewMoon(time);
            if(nextSweDate.getYear()!=startDate.getYear()) break;
            newMoons.add(new MoonPhaseModel(MySwissCommon.toCalendar(nextSweDate),
                    MySwissCommon.calcPlanetPosition(swissEph,1, nextSweDate),
                    MySwissCommon.calcPlanetPosition(swissEph,0, nextSweDate), MoonPhaseModel.Phase.NEW));
            time = new SweDate(nextSweDate.getJulDay() + .0006944444612599909);
        }
        return newMoons;
    }

    private SweDate nextFullMoon(SweDate sweDate) {
        TCPlanetPlanet tc = new TCPlanetPlanet(swissEph,
                            1,
                            0,
                            131074,
                            180.0);
        // getTransitUT searches forward (backwards = false) from the start Julian day and returns
        // the Julian day of the next time the separation is reached, which is then wrapped in a
        // SweDate.
        double nextEventInDays = swissEph.getTransitUT(tc, sweDate.getJulDay(),false);
        return new SweDate(nextEventInDays);
    }

    private SweDate nextNewMoon(SweDate sweDate) {
        TCPlanetPlanet tc = new TCPlanetPlanet(swissEph,
                1,
                0,
                131074,
                0.0);
        double nextEventInDays = swissEph.getTransitUT(tc, sweDate.getJulDay(),false);
        return new SweDate(nextEventInDays);
    }

    /**
     * Calendar.compareTo orders by instant, so phases compare by their absolute time.
     */
    private static int compareByTime(MoonPhaseModel one, MoonPhaseModel two) {
        return one.getCalendar().compareTo(two.getCalendar());
    }


    public MoonPhasesModel computePhases() {
        List list = new ArrayList();
        list.addAll(computeFullMoons());
        list.addAll(computeNewMoons());
        // Full and new moons come out in two separate runs, and this sort interleaves them into
        // one chronological list.
        Collections.sort(list, (o1, o2) -> compareByTime((MoonPhaseModel) o1, (MoonPhaseModel) o2));
        // The year is taken from startDate, and MoonPhasesActivity.showPhases compares it against
        // its label.
        return MoonPhasesModel.builder().moonPhases(list).year(startDate.getYear()).build();
    }
}
