/*
 * Builds astrological charts and keeps the state they share, loaded once in onCreate: preferences,
 * the AccessDB handle, the Opsi list, the Site lists and the planet label maps. computeTransits
 * compares planets at the current moment with the user's natal chart, which it takes from
 * preferences. It reuses the times saved by the previous run, derives dashboard messages and
 * persists the result through Saving. computeSynastry runs the same matching for a PersonModel at
 * a chosen date and stores the result on that person instead. Both methods read prefs, db, opsis
 * and houseSites, so onCreate must have run first. findHouse, getBirthday and hasMessage are
 * helpers for these two methods, while getOpsiColor and loadNativeAd serve the screens.
 */
package astro.com.synastry;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import astro.com.synastry.Main.FragmentDashBoard.models.DashboardMsg;
import astro.com.synastry.MyModels.Dieleusi;
import astro.com.synastry.MyModels.Explanation;
import astro.com.synastry.MyModels.HouseDieleusi;
import astro.com.synastry.MyModels.Opsi;
import astro.com.synastry.MyModels.OuranosModel;
import astro.com.synastry.MyModels.Planet;
import astro.com.synastry.MyModels.Site;
import astro.com.synastry.Persons.PersonModel;
import astro.com.synastry.tools.CopyAssetfiles;
import astro.com.synastry.tools.MyStaticCommon;
import astro.com.synastry.tools.MySwissEphemeris;
import astro.com.synastry.tools.Saving;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AstroApplication extends Application {

    public SharedPreferences prefs;
    private FirebaseAnalytics analytics;
    /**
     * Wall-clock time of the last compute pass; either compute method sets it near the end of its
     * try block, so a pass that throws earlier leaves it unchanged.
     */
    public long lastUpdate = 0;
    /**
     * Filled from db.getPlanets in onCreate; getLabel and the loop in onCreate treat its keys as
     * Integer planet ids and its values as String names.
     */
    public Map labels;
    /**
     * Reverse of labels: lower-cased name to planet id, built in onCreate, so lookups by name
     * ignore case.
     */
    public final Map idsByName = new HashMap<>();
    public boolean initialized = false;
    public List<Site> transitSites;
    public AccessDB db;
    /**
     * Every transit/natal planet pair is tested against each entry of this list in both compute
     * methods.
     */
    public List<Opsi> opsis;
    /**
     * Source of house explanations; each site can be switched off through the preference named
     * after it plus "housesactive", which defaults to on.
     */
    public List<Site> houseSites;
    public List<Site> synastrySites;

    /**
     * Maps Opsi indexes 1 to 6 to fixed palette colors and any other index to orange; for example
     * index 3 gives red300, while 0 or 7 give orange300.
     */
    public int getOpsiColor(Opsi opsi) {
        int type = opsi.getIndex();

        switch (type) {
            case 1: return ContextCompat.getColor(this, R.color.yellow300);
            case 2: return ContextCompat.getColor(this, R.color.green300);
            case 3: return ContextCompat.getColor(this, R.color.red300);
            case 4: return ContextCompat.getColor(this, R.color.pink300);
            case 5: return ContextCompat.getColor(this, R.color.brown300);
            case 6: return ContextCompat.getColor(this, R.color.purple300);
            default:return ContextCompat.getColor(this, R.color.orange300);
        }
    }

    /**
     * Determines the house number a given planet falls into.
     * <p>
     * The algorithm first normalizes the planet's position by subtracting the first house cusp
     * (structural anchor). It then checks if the normalized position falls between two adjacent
     * house cusps (also normalized), adjusting for wrap-around crossing 0° if necessary.
     * </p>
     *
     * @param planetPos Longitude of the planet (in degrees).
     * @param cusps     Map of house number to cusp longitude.
     * @return The house number the planet falls into (1-12).
     */
    private int findHouse(double planetPos, Map<Integer, Double> cusps) {
        // Normalize all values relative to house 1 cusp (structural anchor)
        double anchor = cusps.get(1);
        // Example: with the house-1 cusp at 100° and the planet at 95°, (95 - 100 + 360) % 360 =
        // 355. The +360 keeps the value non-negative, because Java's % keeps the sign of the left
        // operand.
        planetPos = (planetPos - anchor + 360) % 360;

        for (int i = 1; i < 13; i++) {
            // House 12's interval closes at house 1's cusp, so the loop covers the whole circle.
            int nextHouse = i + 1 > 12 ? 1 : i + 1;

            double start = (cusps.get(i) - anchor + 360) % 360;
            double end = (cusps.get(nextHouse) - anchor + 360) % 360;

            // If the cusp interval wraps past 360°, adjust so start < end in normalized space
            if (end < start) {
                // With house 1 as the anchor, normally only house 12 wraps. For example, a start
                // of 330 and an end of 0 become 330 to 360, so the planet at 355 from the earlier
                // example returns 12.
                end += 360;
            }

            // If the planet itself is "before" the start cusp, adjust so comparison works
            if (planetPos < start) {
                // The raised value is kept for the remaining iterations, not reset per house.
                planetPos += 360;
            }

            // Check if the planet falls within this house's interval
            if (planetPos > start && planetPos < end) {
                // Both comparisons are strict, so a planet lying exactly on a cusp matches neither
                // interval that meets at that cusp.
                return i;
            }
        }

        // Fallback: return house 12 if no match is found
        return 12;
    }

    // Computes the current transits against the user's natal chart and updates the dashboard messages
    public OuranosModel computeTransits() {
        // Starts empty; the lists it holds are filled below. It is only saved and returned if the
        // ephemeris produced current planets.
        OuranosModel updatedOuranosModel = new OuranosModel();
        // The previous run's model supplies stored peak/end times (aspectHistory) and house
        // entries (monitored) for reuse. It is also the fallback return value.
        OuranosModel old = Saving.loadOuranos(this);

        // The current moment in UTC serves two purposes: it is the ephemeris time, and it is the
        // "now" against which every relative text below is formatted.
        Calendar currentCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long currentTimestamp = currentCalendar.getTimeInMillis();
        // Messages and monitored aspects start from their saved copies, so message entries from
        // earlier runs accumulate until they are pruned at the end.
        updatedOuranosModel.messages = Saving.loadDashboardMessages(this);
        updatedOuranosModel.monitoredAspects = Saving.loadMonitoredDieleuseis(this);

        List<Dieleusi> newTransits = new ArrayList<>();
        boolean computeNatal = false;

        List<Planet> natalPlanets = Saving.loadPlanetList(this);
        Map<Integer, Double> houseCusps = Saving.loadHouseCusps(this);
        // Defaults to true, so the natal chart is computed on the first run, before any birthday
        // flag has been written.
        boolean newBirthday = prefs.getBoolean("newbirthday", true);

        // The natal chart is recomputed if the saved planets or cusps are missing or the birthday
        // changed. Otherwise the saved natal planets go into notifications and the cusps into
        // cache.
        if (natalPlanets.size() == 0 || newBirthday || houseCusps.size() == 0)
            computeNatal = true;
        else {
            updatedOuranosModel.notifications = natalPlanets;
            updatedOuranosModel.cache = houseCusps;
        }

        try {
            // Birthplace coordinates serve both the current and the natal ephemeris; a missing
            // preference gives 0.
            float latitude = prefs.getFloat("birthplaceLat", 0);
            float longitude = prefs.getFloat("birthplaceLong", 0);

            // Planets at the current moment are stored in archived; every matching loop below
            // iterates over them.
            MySwissEphemeris me = new MySwissEphemeris(
                    this, currentCalendar, longitude, latitude);
            me.calculate();
            updatedOuranosModel.archived = me.getPlanets();

            getBirthday();

            if (computeNatal) {

                // The birthday is parsed in the birthplace zone, then copied as an instant into a
                // UTC calendar for the ephemeris.
                Calendar birthdayCalendar = getBirthday();

                Calendar birthdayCalendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                birthdayCalendarUTC.setTimeInMillis(birthdayCalendar.getTimeInMillis());
                MySwissEphemeris birthday = new MySwissEphemeris(
                        this,
                        birthdayCalendarUTC, longitude, latitude);
                birthday.calculate();
                updatedOuranosModel.notifications = birthday.getPlanets();
                updatedOuranosModel.cache = birthday.getHouses();
                Saving.savePlanetList(this, updatedOuranosModel.notifications);
                Saving.saveHouseCusps(this, updatedOuranosModel.cache);

                // The flag is cleared only after the natal data is saved. The local newBirthday
                // keeps its old value, so the rest of this pass still treats the stored times as
                // invalid.
                prefs.edit().putBoolean("newbirthday", false).apply();
            }

            // Aspects stored by an earlier run; they decide the enabled flag, supply reusable
            // times and are checked later for finished ones.
            List<Dieleusi> oldAspects = Saving.loadDieleuseis(this);
            updatedOuranosModel.selectedSites = oldAspects;

            // The Moon is excluded from aspects and house entries unless this preference is set.
            boolean moonOpsiEnabled = prefs.getBoolean("moonOpsi", false);

            // Add transit-to-natal Opsis (planet id 10 is the Moon, skipped unless enabled)
            for (Planet planet : updatedOuranosModel.archived) {
                if (planet.getPlanetId() == 10 && !moonOpsiEnabled)
                    continue;

                for (Planet natal : updatedOuranosModel.notifications) {
                    // The angle between the transiting longitude and the natal longitude; each
                    // Opsi decides from it whether the pair forms its aspect.
                    float angle = MyStaticCommon.getAngle(
                            planet.getLongitude(), natal.getLongitude());

                    for (Opsi opsi : opsis) {
                        // A result counts only if it is non-null and has at least one explanation.
                        Dieleusi dieleusi = opsi.findTransit(planet, natal, angle, this);

                        Dieleusi oldDieleusi;
                        if (dieleusi != null && dieleusi.getExplanations().size() > 0) {
                            updatedOuranosModel.aspects.add(dieleusi);
                            // Enabled marks an aspect that was absent from the stored list, that
                            // is, one that is new since the last run.
                            dieleusi.setEnabled(!MyStaticCommon.containsDieleusi(oldAspects, dieleusi));

                            // A failure here is caught per aspect. The aspect stays in the list
                            // already, but its times and texts may be unset.
                            try {
                                oldDieleusi = MyStaticCommon.findDieleusi(oldAspects, dieleusi);

                                // Reuse the first-seen times of an aspect that was already active.
                                // The nested assignment stores startMillis/exactMillis and formats the
                                // relative text in one step.
                                if (oldDieleusi != null && !newBirthday) {
                                    dieleusi.summary = DateUtils.getRelativeTimeSpanString(
                                                    dieleusi.startMillis = oldDieleusi.startMillis,
                                                    currentCalendar.getTimeInMillis(), 0L,
                                                    DateUtils.FORMAT_ABBREV_ALL).toString();
                                    dieleusi.activeText = DateUtils.getRelativeTimeSpanString(
                                                    dieleusi.exactMillis = oldDieleusi.exactMillis,
                                                    currentCalendar.getTimeInMillis(), 0L,
                                                    DateUtils.FORMAT_ABBREV_ALL).toString();
                                } else {
                                    // Without a stored match, the ephemeris searches back to when
                                    // the aspect entered its orb (startMillis) and forward to when
                                    // it leaves (exactMillis).
                                    dieleusi.summary = DateUtils.getRelativeTimeSpanString(
                                            dieleusi.startMillis = me.findPreviousOrbEdge(dieleusi),
                                            currentCalendar.getTimeInMillis(), 0L,
                                            DateUtils.FORMAT_ABBREV_ALL).toString();
                                    dieleusi.activeText = DateUtils.getRelativeTimeSpanString(
                                            dieleusi.exactMillis = me.findNextOrbEdge(dieleusi),
                                            currentCalendar.getTimeInMillis(), 0L,
                                            DateUtils.FORMAT_ABBREV_ALL).toString();
                                }
                            } catch (Exception e) {
                                Log.d("MYTEST", String.valueOf(e.getMessage()));
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Add upcoming transit-to-natal Opsis that are not active yet
            for (Planet planet : updatedOuranosModel.archived) {
                if (planet.getPlanetId() == 10 && !moonOpsiEnabled)
                    continue;

                for (Planet natal : updatedOuranosModel.notifications) {
                    float angle = MyStaticCommon.getAngle(
                            planet.getLongitude(), natal.getLongitude());

                    for (Opsi opsi : opsis) {
                        // The second pass uses a wider match to find aspects that are approaching
                        // but not yet active.
                        Dieleusi dieleusi = opsi.findWideTransit(planet, natal, angle, this);
                        if (dieleusi != null && dieleusi.getExplanations().size() > 0) {

                            // Aspects already active from the first pass are skipped, so a pair
                            // never appears both as active and as upcoming.
                            if (MyStaticCommon.containsDieleusi(
                                    updatedOuranosModel.aspects, dieleusi))
                                continue;

                            try {
                                // Times for upcoming aspects come from the previous model's
                                // aspectHistory; a stored value of -1 counts as missing.
                                Dieleusi oldDieleusi = MyStaticCommon
                                        .findDieleusi(old.aspectHistory, dieleusi);

                                // Reuse the stored times unless they are missing or the birthday changed
                                if (oldDieleusi != null && oldDieleusi.peakMillis != -1L && !newBirthday)
                                    dieleusi.peakMillis = oldDieleusi.peakMillis;
                                else
                                    dieleusi.peakMillis = me.findNextOrbEdgeNow(dieleusi);

                                // The end search starts ten minutes (10 * 60 * 1000 = 600,000 ms)
                                // after the peak, so it looks for the next event rather than
                                // finding the peak again.
                                if (oldDieleusi != null && oldDieleusi.endMillis != -1L && !newBirthday)
                                    dieleusi.endMillis = oldDieleusi.endMillis;
                                else
                                    dieleusi.endMillis = me.findEventFromMillis(dieleusi, dieleusi.peakMillis + 10 * 60 * 1000);

                                // Added before the window checks, so history keeps out-of-window
                                // aspects too, and the next run can reuse their times.
                                updatedOuranosModel.aspectHistory.add(dieleusi);

                                // Positive when the peak is still ahead of now, negative once it
                                // has passed.
                                long delta = dieleusi.peakMillis - currentCalendar.getTimeInMillis();

                                // The upcoming list keeps only peaks from one day ago up to 180
                                // days ahead. Example: a peak 200 days away gives delta ≈ 1.73e10
                                // ms, which is above 180 days ≈ 1.555e10 ms, so it is skipped.
                                if (delta <= -24 * 60 * 60 * 1000 || delta >= 180L * 24 * 60 * 60 * 1000)
                                    continue;

                                // A transiting Moon has a tighter window: its peak must be within
                                // ten days.
                                if (dieleusi.getFirstPlanet().getPlanetId() == 10) {
                                    if (delta > 10L * 24 * 60 * 60 * 1000)
                                        continue;
                                }

                                newTransits.add(dieleusi);

                                // inactiveText describes the peak time and details describes the
                                // end time, both relative to now, in abbreviated form.
                                dieleusi.inactiveText = DateUtils.getRelativeTimeSpanString(
                                                dieleusi.peakMillis,
                                                currentCalendar.getTimeInMillis(), 0L,
                                                DateUtils.FORMAT_ABBREV_ALL).toString();
                                dieleusi.details = DateUtils.getRelativeTimeSpanString(
                                                dieleusi.endMillis,
                                                currentCalendar.getTimeInMillis(), 0L,
                                                DateUtils.FORMAT_ABBREV_ALL).toString();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // create a list with house transits
            if (updatedOuranosModel.cache.size() == 12) {

                // The previous run's house entries; they decide the enabled flag and supply
                // reusable crossing times.
                updatedOuranosModel.selectedTypes = old.monitored;

                for (Planet planet : updatedOuranosModel.archived) {
                    if (planet.getPlanetId() == 10 && !moonOpsiEnabled)
                        continue;

                    // House placement uses the natal cusps in cache; this block runs only when all
                    // 12 cusps are present, which findHouse needs.
                    int house = findHouse(planet.getLongitude(), updatedOuranosModel.cache);

                    List<Explanation> explanations = new ArrayList<>();

                    for (Site site : houseSites) {
                        if (!prefs.getBoolean(site.getName() + "housesactive", true)) continue;
                        String text = db.getHouseExplanation(this,
                                site.getKey(), planet.getPlanetId(), house);
                        if (text != null && !text.startsWith("TODO"))
                            explanations.add(new Explanation(text, site));
                    }

                    // An entry is kept only if some active site supplied text for this planet in
                    // this house.
                    HouseDieleusi houseDieleusi = new HouseDieleusi(planet, house, explanations);
                    if (houseDieleusi.getExplanations().size() > 0) {
                        updatedOuranosModel.monitored.add(houseDieleusi);
                        // Enabled marks a planet/house placement that was not in the previous
                        // run's list.
                        houseDieleusi.setEnabled(!MyStaticCommon.containsHouseDieleusi(updatedOuranosModel.selectedTypes, houseDieleusi));

                        HouseDieleusi oldhouseDieleusi = MyStaticCommon.findHouseDieleusi(updatedOuranosModel.selectedTypes, houseDieleusi);

                        // Stored crossing times are reused unless the birthday changed. Otherwise
                        // the ephemeris finds the previous cusp crossing (peakMillis) and the next
                        // one (startMillis) from now.
                        if (oldhouseDieleusi != null && !newBirthday) {
                            houseDieleusi.summary = DateUtils.getRelativeTimeSpanString(houseDieleusi.peakMillis = oldhouseDieleusi.peakMillis,
                                    currentCalendar.getTimeInMillis(), 0L,
                                    DateUtils.FORMAT_ABBREV_ALL).toString();
                            houseDieleusi.text = DateUtils.getRelativeTimeSpanString(houseDieleusi.startMillis = oldhouseDieleusi.startMillis,
                                    currentCalendar.getTimeInMillis(), 0L,
                                    DateUtils.FORMAT_ABBREV_ALL).toString();
                        } else {
                            houseDieleusi.summary = DateUtils.getRelativeTimeSpanString(houseDieleusi.peakMillis = me.findPreviousCuspCrossing(houseDieleusi,
                                    updatedOuranosModel.cache, currentCalendar), currentCalendar.getTimeInMillis(), 0L,
                                    DateUtils.FORMAT_ABBREV_ALL).toString();
                            houseDieleusi.text = DateUtils.getRelativeTimeSpanString(houseDieleusi.startMillis = me.findNextCuspCrossing(houseDieleusi,
                                    updatedOuranosModel.cache, currentCalendar), currentCalendar.getTimeInMillis(), 0L,
                                    DateUtils.FORMAT_ABBREV_ALL).toString();
                        }
                    }
                }
            }

            lastUpdate = System.currentTimeMillis();

            // Builds "Is Now Finished" messages for stored aspects that are no longer active.
            for (Dieleusi old_aspect : oldAspects) {
                // Aspects stored for a replaced chart (a new birthday) are not finished ones.
                if (newBirthday || MyStaticCommon.containsDieleusi(updatedOuranosModel.aspects, old_aspect))
                    continue;

                // If this pass found no active aspects at all, nothing is marked finished, so an
                // empty result cannot mark every stored aspect finished.
                if (updatedOuranosModel.aspects.size() < 1)
                    continue;

                // hasMessage prevents a duplicate finished message for the same aspect.
                if (hasMessage(updatedOuranosModel.messages, old_aspect.describe(), "Is Now Finished"))
                    continue;

                updatedOuranosModel.messages.add(new DashboardMsg("Is Now Finished", currentTimestamp, old_aspect));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sort the aspects
        Collections.sort(updatedOuranosModel.aspects, new Comparator<Dieleusi>() {
            @Override
            public int compare(Dieleusi le1, Dieleusi le2) {
                // Ascending by orb, so the tightest aspects come first; the upcoming list is
                // ordered the same way.
                return Double.compare(le1.getOrb(), le2.getOrb());
            }
        });

        Collections.sort(newTransits, new Comparator<Dieleusi>() {
            @Override
            public int compare(Dieleusi le1, Dieleusi le2) {
                return Double.compare(le1.getOrb(), le2.getOrb());
            }
        });

        // The model's active, upcoming and coming-soon lists are read from this data; these lists
        // feed the three loops below.
        updatedOuranosModel.transits = newTransits;

        // Each category adds at most one message per aspect description, checked through
        // hasMessage against the messages already held.
        for (Dieleusi dieleusi : updatedOuranosModel.getActiveAspects()) {
            if (hasMessage(updatedOuranosModel.messages, dieleusi.describe(), "New Transit"))
                continue;

            updatedOuranosModel.messages.add(new DashboardMsg("New Transit", currentTimestamp, dieleusi));
        }

        for (Dieleusi dieleusi : updatedOuranosModel.getUpcomingAspects()) {
            if (hasMessage(updatedOuranosModel.messages, dieleusi.describe(), "Is Leaving Soon"))
                continue;

            updatedOuranosModel.messages.add(new DashboardMsg("Is Leaving Soon", currentTimestamp, dieleusi));
        }

        for (Dieleusi dieleusi : updatedOuranosModel.getComingSoon()) {
            if (hasMessage(updatedOuranosModel.messages, dieleusi.describe(), "Is Coming Soon"))
                continue;

            updatedOuranosModel.messages.add(new DashboardMsg("Is Coming Soon", currentTimestamp, dieleusi));
        }

        // Mark out of date messages as read
        for (DashboardMsg msg : updatedOuranosModel.messages) {
            // Messages created more than one day (86,400,000 ms) ago are marked seen, but they are
            // not removed yet.
            long delta = Math.abs(currentTimestamp - msg.time);
            if (delta > 24L * 60 * 60 * 1000) {
                msg.seen = true;
            }
        }

        // We remove old messages older than 10 days
        ListIterator<DashboardMsg> iterator = updatedOuranosModel.messages.listIterator();
        // The iterator allows removal during the walk without a ConcurrentModificationException.
        while (iterator.hasNext()) {
            DashboardMsg msg = iterator.next();

            // Remove once the aspect's stored end time has passed (a finished one's already has)
            long toTime = msg.aspect.exactMillis;
            // A toTime of zero or below counts as unset and skips this rule.
            if (toTime > 0 && toTime < currentTimestamp && !msg.text.equals("Is Now Finished")) {
                // Example: an aspect whose exactMillis lay an hour before now drops its "New
                // Transit" message, while its "Is Now Finished" message survives until the ten-day
                // limit.
                iterator.remove();
                continue;
            }

            // Fallback: remove messages older than 10 days as a safety net
            long delta = Math.abs(currentTimestamp - msg.time);
            // Ten days is 864,000,000 ms, which applies whatever the message type.
            if (delta > 10L * 24 * 60 * 60 * 1000) {
                iterator.remove();
            }
        }

        // Messages and monitored aspects are saved even when the check below returns the old
        // model.
        Saving.saveDashboardMessages(this, updatedOuranosModel.messages);

        // Save the monitored aspects
        if (updatedOuranosModel.aspects.size() > 0)
            Saving.saveMonitoredDieleuseis(this, updatedOuranosModel.reconcileMonitored());

        // If the current planets are empty, the previous model is returned and the new one is not
        // saved.
        if (updatedOuranosModel.archived.size() == 0)
            return old;

        Saving.saveOuranos(this, updatedOuranosModel);

        return updatedOuranosModel;
    }

    // Computes the transits at the given date against the person's natal chart
    public OuranosModel computeSynastry(PersonModel person, Calendar date) {
        // The chosen date becomes both the ephemeris time and the "now" for every relative text,
        // so the texts read relative to that date.
        OuranosModel updatedOuranosModel = new OuranosModel();
        updatedOuranosModel.selectedDate = date;

        // The person's previous chart supplies reusable times and house entries, and it is the
        // fallback return value.
        OuranosModel old = person.chart;

        List<Dieleusi> newTransits = new ArrayList<>();
        boolean computeNatal = false;

        // On a PersonModel, relatedPersons holds the natal planets and extraData holds the house
        // cusps; they are copied into notifications and cache as in computeTransits.
        List<Planet> natalPlanets = person.relatedPersons;
        Map<Integer, Double> houseCusps = person.extraData;
        // Read before the chart update below resets it
        boolean stale = person.calendarStale;
        // The natal chart is recomputed if the planets or cusps are missing or the person's birth
        // data is marked stale.
        if (natalPlanets.size() == 0 || stale || houseCusps.size() == 0)
            computeNatal = true;
        else {
            updatedOuranosModel.notifications = natalPlanets;
            updatedOuranosModel.cache = houseCusps;
        }

        try {
            double latitude = person.latitude;
            double longitude = person.longitude;

            // Coordinates come from the person, not from preferences, and serve both the transit
            // and the natal ephemeris.
            MySwissEphemeris me = new MySwissEphemeris(
                    this, date, longitude, latitude);
            me.calculate();
            updatedOuranosModel.archived = me.getPlanets();

            if (computeNatal) {
                Calendar birthdayCalendar = person.getCalendar();
                Calendar birthdayCalendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                birthdayCalendarUTC.setTimeInMillis(birthdayCalendar.getTimeInMillis());
                MySwissEphemeris birthday = new MySwissEphemeris(
                        this,
                        birthdayCalendarUTC, longitude, latitude);
                birthday.calculate();
                updatedOuranosModel.notifications = birthday.getPlanets();
                updatedOuranosModel.cache = birthday.getHouses();

                // The recomputed natal data is written back to the person, and the stale flag is
                // cleared before Saving.updatePerson stores it.
                person.relatedPersons = birthday.getPlanets();
                person.extraData = birthday.getHouses();
                person.calendarStale = false;
                Saving.updatePerson(this, person);
            }

            // person.chart has not been replaced at this point, so these are the aspects of the
            // chart passed in.
            List<Dieleusi> oldAspects = person.chart.aspects;
            updatedOuranosModel.selectedSites = oldAspects;

            boolean moonOpsiEnabled = prefs.getBoolean("moonOpsi", false);

            // Add transit-to-natal Opsis (planet id 10 is the Moon, skipped unless enabled)
            for (Planet planet : updatedOuranosModel.archived) {
                if (planet.getPlanetId() == 10 && !moonOpsiEnabled)
                    continue;

                for (Planet natal : updatedOuranosModel.notifications) {
                    float angle = MyStaticCommon.getAngle(
                            planet.getLongitude(), natal.getLongitude());

                    for (Opsi opsi : opsis) {
                        Dieleusi dieleusi = opsi.findTransit(planet, natal, angle, this);

                        Dieleusi oldDieleusi;
                        if (dieleusi != null && dieleusi.getExplanations().size() > 0) {
                            updatedOuranosModel.aspects.add(dieleusi);
                            dieleusi.setEnabled(!MyStaticCommon.containsDieleusi(oldAspects, dieleusi));

                            try {
                                oldDieleusi = MyStaticCommon.findDieleusi(oldAspects, dieleusi);

                                // While stale is true, stored times are ignored and searched
                                // again, as with newBirthday in computeTransits.
                                if (oldDieleusi != null && !stale) {
                                    dieleusi.summary = DateUtils.getRelativeTimeSpanString(
                                            dieleusi.startMillis = oldDieleusi.startMillis,
                                            date.getTimeInMillis(), 0L,
                                            DateUtils.FORMAT_ABBREV_ALL).toString();
                                    dieleusi.activeText = DateUtils.getRelativeTimeSpanString(
                                            dieleusi.exactMillis = oldDieleusi.exactMillis,
                                            date.getTimeInMillis(), 0L,
                                            DateUtils.FORMAT_ABBREV_ALL).toString();
                                } else {
                                    dieleusi.summary = DateUtils.getRelativeTimeSpanString(
                                            dieleusi.startMillis = me.findPreviousOrbEdge(dieleusi),
                                            date.getTimeInMillis(), 0L,
                                            DateUtils.FORMAT_ABBREV_ALL).toString();
                                    dieleusi.activeText = DateUtils.getRelativeTimeSpanString(
                                            dieleusi.exactMillis = me.findNextOrbEdge(dieleusi),
                                            date.getTimeInMillis(), 0L,
                                            DateUtils.FORMAT_ABBREV_ALL).toString();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Add upcoming transit-to-natal Opsis that are not active yet
            for (Planet planet : updatedOuranosModel.archived) {
                if (planet.getPlanetId() == 10 && !moonOpsiEnabled)
                    continue;

                for (Planet natal : updatedOuranosModel.notifications) {
                    float angle = MyStaticCommon.getAngle(
                            planet.getLongitude(), natal.getLongitude());

                    for (Opsi opsi : opsis) {
                        Dieleusi dieleusi = opsi.findWideTransit(planet, natal, angle, this);
                        if (dieleusi != null && dieleusi.getExplanations().size() > 0) {

                            if (MyStaticCommon.containsDieleusi(
                                    updatedOuranosModel.aspects, dieleusi))
                                continue;

                            try {
                                Dieleusi oldDieleusi = MyStaticCommon
                                        .findDieleusi(old.aspectHistory, dieleusi);

                                // Reuse the stored times unless they are missing or the birthday changed
                                if (oldDieleusi != null && oldDieleusi.peakMillis != -1L && !stale)
                                    dieleusi.peakMillis = oldDieleusi.peakMillis;
                                else
                                    dieleusi.peakMillis = me.findNextOrbEdgeNow(dieleusi);

                                if (oldDieleusi != null && oldDieleusi.endMillis != -1L && !stale)
                                    dieleusi.endMillis = oldDieleusi.endMillis;
                                else
                                    dieleusi.endMillis = me.findEventFromMillis(dieleusi, dieleusi.peakMillis + 10 * 60 * 1000);

                                updatedOuranosModel.aspectHistory.add(dieleusi);

                                // The window is measured from the chosen date, not from the
                                // present: from one day before to 180 days after, with ten days
                                // for the Moon.
                                long delta = dieleusi.peakMillis - date.getTimeInMillis();

                                if (delta <= -24 * 60 * 60 * 1000 || delta >= 180L * 24 * 60 * 60 * 1000)
                                    continue;

                                if (dieleusi.getFirstPlanet().getPlanetId() == 10) {
                                    if (delta > 10L * 24 * 60 * 60 * 1000)
                                        continue;
                                }

                                newTransits.add(dieleusi);

                                dieleusi.inactiveText = DateUtils.getRelativeTimeSpanString(
                                        dieleusi.peakMillis,
                                        date.getTimeInMillis(), 0L,
                                        DateUtils.FORMAT_ABBREV_ALL).toString();
                                dieleusi.details = DateUtils.getRelativeTimeSpanString(
                                        dieleusi.endMillis,
                                        date.getTimeInMillis(), 0L,
                                        DateUtils.FORMAT_ABBREV_ALL).toString();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // create a list with house transits
            if (updatedOuranosModel.cache.size() == 12) {

                // The previous chart's house entries give the enabled flags and the reusable
                // crossing times.
                updatedOuranosModel.selectedTypes = old.monitored;

                for (Planet planet : updatedOuranosModel.archived) {
                    if (planet.getPlanetId() == 10 && !moonOpsiEnabled)
                        continue;

                    int house = findHouse(planet.getLongitude(), updatedOuranosModel.cache);

                    List<Explanation> explanations = new ArrayList<>();

                    for (Site site : houseSites) {
                        if (!prefs.getBoolean(site.getName() + "housesactive", true)) continue;
                        String text = db.getHouseExplanation(this,
                                site.getKey(), planet.getPlanetId(), house);
                        if (text != null && !text.startsWith("TODO"))
                            explanations.add(new Explanation(text, site));
                    }

                    HouseDieleusi houseDieleusi = new HouseDieleusi(planet, house, explanations);
                    if (houseDieleusi.getExplanations().size() > 0) {
                        updatedOuranosModel.monitored.add(houseDieleusi);
                        houseDieleusi.setEnabled(!MyStaticCommon.containsHouseDieleusi(updatedOuranosModel.selectedTypes, houseDieleusi));

                        HouseDieleusi oldhouseDieleusi = MyStaticCommon.findHouseDieleusi(updatedOuranosModel.selectedTypes, houseDieleusi);

                        // Cusp crossings are searched from the chosen date when nothing stored can
                        // be reused.
                        if (oldhouseDieleusi != null && !stale) {
                            houseDieleusi.summary = DateUtils.getRelativeTimeSpanString(houseDieleusi.peakMillis = oldhouseDieleusi.peakMillis,
                                    date.getTimeInMillis(), 0L,
                                    DateUtils.FORMAT_ABBREV_ALL).toString();
                            houseDieleusi.text = DateUtils.getRelativeTimeSpanString(houseDieleusi.startMillis = oldhouseDieleusi.startMillis,
                                    date.getTimeInMillis(), 0L,
                                    DateUtils.FORMAT_ABBREV_ALL).toString();
                        } else {
                            houseDieleusi.summary = DateUtils.getRelativeTimeSpanString(houseDieleusi.peakMillis = me.findPreviousCuspCrossing(houseDieleusi,
                                    updatedOuranosModel.cache, date), date.getTimeInMillis(), 0L,
                                    DateUtils.FORMAT_ABBREV_ALL).toString();
                            houseDieleusi.text = DateUtils.getRelativeTimeSpanString(houseDieleusi.startMillis = me.findNextCuspCrossing(houseDieleusi,
                                    updatedOuranosModel.cache, date), date.getTimeInMillis(), 0L,
                                    DateUtils.FORMAT_ABBREV_ALL).toString();
                        }
                    }
                }
            }

            lastUpdate = System.currentTimeMillis();

            // Finished messages go only into this new model's message list; nothing here is
            // persisted through Saving.
            for (Dieleusi old_aspect : oldAspects) {
                if (MyStaticCommon.containsDieleusi(updatedOuranosModel.aspects, old_aspect))
                    continue;

                if (updatedOuranosModel.aspects.size() < 1)
                    continue;

                if (hasMessage(updatedOuranosModel.messages, old_aspect.describe(), "Is Now Finished"))
                    continue;

                // The message is stamped with the chosen date rather than the current time.
                updatedOuranosModel.messages.add(new DashboardMsg("Is Now Finished", date.getTimeInMillis(), old_aspect));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sort the aspects
        Collections.sort(updatedOuranosModel.aspects, new Comparator<Dieleusi>() {
            @Override
            public int compare(Dieleusi le1, Dieleusi le2) {
                return Double.compare(le1.getOrb(), le2.getOrb());
            }
        });

        Collections.sort(newTransits, new Comparator<Dieleusi>() {
            @Override
            public int compare(Dieleusi le1, Dieleusi le2) {
                return Double.compare(le1.getOrb(), le2.getOrb());
            }
        });

        updatedOuranosModel.transits = newTransits;

        // If the ephemeris produced no planets, the person keeps the old chart.
        if (updatedOuranosModel.archived.size() == 0)
            return old;

        // The person's chart is replaced in memory only; computeSynastry saves the person itself
        // only when it recomputed the natal data.
        person.chart = updatedOuranosModel;

        return updatedOuranosModel;
    }

    public Calendar getBirthday() {
        // The birthday is stored as text in "dd/MM/yyyy HH:mm" form; if none is stored, the method
        // returns the current time.
        String dt = prefs.getString("birthday", null);
        String zoneId = prefs.getString("zoneid", "");

        // Resolve and persist the zone ID if it is not stored yet
        if (zoneId.isEmpty()) {
            // The zone is looked up from the birthplace coordinates and saved once, so later calls
            // reuse it.
            zoneId = MyStaticCommon.fetchTimeZoneId(
                    prefs.getFloat("birthplaceLat", 0),
                    prefs.getFloat("birthplaceLong", 0));
            prefs.edit().putString("zoneid", zoneId).apply();
        }

        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
        Calendar out = Calendar.getInstance(TimeZone.getTimeZone(zoneId));

        if (dt != null) {
            // The text is read as wall-clock time in the birthplace zone. Example: "05/03/1990
            // 14:30" with zone Europe/Athens gives the instant of 12:30 UTC.
            DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone(zoneId));
            try {
                // If parsing fails, the stack trace is printed and the calendar keeps the current
                // time.
                out.setTime(format.parse(dt));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return out;
    }

    public PersonModel getSelfPerson() {
        // Builds a PersonModel for the user from saved natal data and preferences, so screens can
        // treat the user like any other person.
        PersonModel self = new PersonModel();
        // The id -1 stands for the user rather than a stored person.
        self.personId = -1;
        self.title = "Me";
        self.relatedPersons = Saving.loadPlanetList(this);
        self.extraData = Saving.loadHouseCusps(this);
        self.birthDateTime = prefs.getString("birthday", null);
        self.name = prefs.getString("birthplace", "");
        self.latitude = prefs.getFloat("birthplaceLat", 0);
        self.longitude = prefs.getFloat("birthplaceLong", 0);

        // The default argument is evaluated first, so fetchTimeZoneId runs even when a zone is stored.
        // Unlike getBirthday, it is not persisted here.
        self.timeZoneId = prefs.getString("zoneid",
                MyStaticCommon.fetchTimeZoneId(
                        prefs.getFloat("birthplaceLat", 0),
                        prefs.getFloat("birthplaceLong", 0)));
        // Marked current, so computeSynastry reuses the saved natal planets and cusps when both
        // lists are non-empty.
        self.calendarStale = false;
        return self;
    }

    public String getLabel(int id) {
        // Map.get gives null for an id missing from labels.
        return (String) labels.get(id);
    }

    public boolean hasMessage(
            List<DashboardMsg> msgs, String tag, String type) {
        // Retrograde markers are stripped from both sides, so an aspect's message still matches
        // after a planet turns retrograde or direct.
        String tagWoRetrograde = tag.replace("(R)", "");
        for (DashboardMsg msg : msgs) {
            // The description match is a substring test, and the message type is compared ignoring
            // case; the first hit returns true.
            if (msg.aspect.describe().replace("(R)", "").contains(tagWoRetrograde)
                    && msg.text.toUpperCase().equals(type.toUpperCase())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // prefs must be set here, before any compute method or getBirthday runs.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The asset files ending in .se1 are copied before any MySwissEphemeris instance is built.
        new CopyAssetfiles(".*\\.se1", getApplicationContext()).copy();
        analytics = FirebaseAnalytics.getInstance(this);

        // All lookup tables are read once from the database and kept for the life of the process.
        db = new AccessDB(this);
        this.opsis = db.getOpsi();
        this.transitSites = db.getSites();
        houseSites = db.getHousesSites();
        synastrySites = db.getSitesSynastry();
        this.labels = db.getPlanets();

        // Builds idsByName; if two labels differ only in case, the entry visited last wins.
        for (Object o : this.labels.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            idsByName.put(((String) entry.getValue()).toLowerCase(), (Integer) entry.getKey());
        }
    }

    public void loadNativeAd(TemplateView template, String unit, int color) {
        // Ads are requested with the given ad unit; the template is filled only when a native ad
        // arrives.
        AdLoader.Builder builder = new AdLoader.Builder(this, unit);
        AstroApplication context = this;

        AdLoader adLoader = builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(@NonNull NativeAd unifiedNativeAd) {
                // The caller's color is the main background and the primary text background is
                // transparent.
                NativeTemplateStyle style = new NativeTemplateStyle.Builder()
                        .withMainBackgroundColor(new ColorDrawable(color))
                        .withPrimaryTextBackgroundColor(new ColorDrawable(ContextCompat.getColor(context, R.color.transparent)))
                        .build();

                // The template is made visible only after an ad has loaded.
                template.setVisibility(View.VISIBLE);
                template.setStyles(style);
                template.setNativeAd(unifiedNativeAd);
                // The inner ad view is cleared to transparent after the ad is set, so the styled
                // background shows through.
                template.getNativeAdView().setBackgroundColor(Color.TRANSPARENT);
            }
        }).withAdListener(new AdListener() {
            // A failed load does nothing, so the template keeps whatever visibility it had before.
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
            }
        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }
}
