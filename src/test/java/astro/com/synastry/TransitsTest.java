/*
 * Checks the three main tabs that MainActivity fills for a fixed birth in Athens, the explanation
 * screens opened from their rows, the filter dialogs, the dashboard swipe and the Refresh action.
 * It then calls AstroApplication.computeTransits directly on natal charts placed relative to the
 * planets computed for the current moment. This covers wide and narrow orbs, house placement
 * across 0 degrees, the window for upcoming aspects and the dashboard message life cycle. The
 * tests share state through the application's preferences and the Saving store, and each UI test
 * rebuilds MainActivity through startMain, then waits in waitBuilt until the background build has
 * posted its model.
 */
package astro.com.synastry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.*;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.Explanation.ExplanationActivity;
import astro.com.synastry.HouseExplanation.HouseExplanationActivity;
import astro.com.synastry.Main.FragmentCurrent.FragmentCurrent;
import astro.com.synastry.Main.FragmentDashBoard.models.DashboardMsg;
import astro.com.synastry.Main.FragmentFuture.FragmentFuture;
import astro.com.synastry.MyModels.*;
import astro.com.synastry.tools.MySwissEphemeris;
import astro.com.synastry.tools.Saving;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;

/**
 * The three main tabs that BuildMainActivityTask fills for 25/12/1990 14:30 in Athens, the
 * explanation screens, the filters and Refresh; then computeTransits' rules on natal charts placed
 * around today's sky.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class TransitsTest {
    /**
     * Milliseconds in one hour and in one day, used for the timestamps of peaks, messages and
     * exact times.
     */
    private static final long H = 3600_000L, D = 24 * H;
    private final AstroApplication app = (AstroApplication) RuntimeEnvironment.getApplication();

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Stores the birth preferences before the activity is built, because the activity reads them
     * when it starts its computation. The optional Intent is used to restart after Refresh.
     */
    private ActivityController<MainActivity> startMain(Intent intent) throws Exception {
        app.prefs.edit().putString("birthday", "25/12/1990 14:30").putString("birthplace", "Athens")
                .putFloat("birthplaceLat", 37.9838f).putFloat("birthplaceLong", 23.7275f)
                .putString("zoneid", "Europe/Athens").apply();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
        waitBuilt(c.get());
        return c;
    }

    /** BuildMainActivityTask runs on THREAD_POOL_EXECUTOR and posts its result to the main looper. */
    private static void waitBuilt(MainActivity main) throws Exception {
        // Waits up to 3000 rounds of 50 ms, running the main looper on each round. It stops once
        // the current tab has a model and the progress bar is no longer visible.
        for (int i = 0; i < 3000 && (cur(main).model == null || main.progressBar.getVisibility() == View.VISIBLE); i++, idle())
            Thread.sleep(50);
        idle();
        assertNotNull(cur(main).model);
    }

    /**
     * Page 1 of the pager holds the current-transits fragment, and page 2 holds the future one.
     */
    private static FragmentCurrent cur(MainActivity main) { return (FragmentCurrent) main.viewPagerAdapter.getItem(1); }

    /** The row that the list's own adapter binds at position i. */
    private static View row(RecyclerView rv, int i) {
        RecyclerView.Adapter a = rv.getAdapter();
        // A new holder is created and bound by the adapter itself, so any position can be read,
        // even one that is off screen and has no laid-out view.
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
        a.bindViewHolder(h, i);
        return h.itemView;
    }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    @SuppressWarnings("unchecked")
    private static <T> T find(List<?> list, String title) {
        for (Object o : list)
            if ((o instanceof Dieleusi ? ((Dieleusi) o).describe() : ((HouseDieleusi) o).describe()).equals(title)) return (T) o;
        // When nothing matches, the failure message carries the title that was looked for.
        throw new AssertionError(title);
    }

    /**
     * For every row of the aspect and planet lists, checks the matching model aspect: its orb is
     * within the normal limit, it has texts, and now lies after startMillis and before
     * exactMillis. House rows are checked by their status text and the timing order the test
     * asserts.
     */
    @Test
    public void dailyTabListsAspectsAndHousesWhoseRowsOpenTheirExplanation() throws Exception {
        MainActivity main = startMain(null).get();
        FragmentCurrent cur = cur(main);
        long now = System.currentTimeMillis();
        int shown = 0;
        for (RecyclerView rv : new RecyclerView[]{cur.aspectRecycler, cur.planetRecycler}) {
            for (int i = 0; i < rv.getAdapter().getItemCount(); i++, shown++) {
                View v = row(rv, i);
                Dieleusi d = find(cur.model.aspects, text(v, R.id.titleText));
                assertTrue(Math.abs(d.getOrb()) <= d.getAspectType().getOrbLimit() && !d.getExplanations().isEmpty());
                assertEquals(d.activeText, text(v, R.id.statusText));
                assertTrue(d.startMillis < now && now < d.exactMillis && !d.summary.isEmpty());
            }
        }
        // At least one aspect row must have been checked, so the test cannot pass with both lists
        // empty.
        assertTrue(shown > 0);
        RecyclerView houses = cur.houseRecycler;
        for (int i = 0; i < houses.getAdapter().getItemCount(); i++) {
            View v = row(houses, i);
            HouseDieleusi h = find(cur.model.monitored, text(v, R.id.titleText));
            assertEquals(h.text, text(v, R.id.statusText));
            assertTrue(h.peakMillis < now && now < h.startMillis);
        }

        // A house row opens its explanation: texts, the time window and the planet's passes.
        row(houses, 0).performClick();
        // The house row's click starts HouseExplanationActivity, and the HouseDieleusi travels as
        // the "houseDieleusi" extra.
        Intent intent = shadowOf(main).getNextStartedActivity();
        HouseDieleusi h = (HouseDieleusi) intent.getSerializableExtra("houseDieleusi");
        HouseExplanationActivity hx = Robolectric.buildActivity(HouseExplanationActivity.class, intent).setup().visible().get();
        RecyclerView.LayoutManager rows = ((RecyclerView) hx.findViewById(R.id.recyclerView)).getLayoutManager();
        View header = rows.findViewByPosition(0);
        assertEquals(h.describe(), hx.getSupportActionBar().getTitle());
        assertEquals(h.text, text(header, R.id.text_title));
        assertEquals(h.summary, text(header, R.id.text_detail));
        assertFalse(text(header, R.id.text_first_time).isEmpty());
        // Position 0 is the header, and the first explanation at position 1 names the transiting
        // planet and the house number.
        assertTrue(text(rows.findViewByPosition(1), R.id.textExplanationTitle).startsWith("Transiting " + h.getPlanet().getName() + " in house " + h.house + ":"));
    }

    /**
     * Rows of both future lists are aspects still outside the normal orb, showing their inactive
     * text. Each peaks after now and within 180 days, and before it ends.
     */
    @Test
    public void futureTabListsUpcomingAspectsWithDates() throws Exception {
        MainActivity main = startMain(null).get();
        FragmentFuture fut = (FragmentFuture) main.viewPagerAdapter.getItem(2);
        long now = System.currentTimeMillis();
        int rows = 0;
        for (RecyclerView rv : new RecyclerView[]{fut.transitList, fut.impactList}) {
            for (int i = 0; i < rv.getAdapter().getItemCount(); i++, rows++) {
                View v = row(rv, i);
                Dieleusi d = find(fut.model.transits, text(v, R.id.aspect_title));
                assertTrue(Math.abs(d.getOrb()) > d.getAspectType().getOrbLimit());
                assertEquals(d.inactiveText, text(v, R.id.aspect_description));
                assertTrue(now < d.peakMillis && d.peakMillis < now + 180 * D && d.peakMillis < d.endMillis);
            }
        }
        assertTrue(rows > 0);
        ((TabLayout) main.findViewById(R.id.mainTabs)).getTabAt(2).select();
    }

    @Test
    public void dashboardShowsMessagesAndSwipeMarksThemRead() throws Exception {
        // Two dashboard messages share the same peak time 5 hours ahead, one for a square between
        // planets 0 and 9 and one for a trine.
        Dieleusi coming = aspect(0, 9, "Square");
        coming.peakMillis = System.currentTimeMillis() + 5 * H;
        Dieleusi trine = aspect(1, 9, "Trine");
        trine.peakMillis = coming.peakMillis;
        Saving.saveDashboardMessages(app, new ArrayList<>(List.of(new DashboardMsg("Is Coming Soon", System.currentTimeMillis(), coming),
                new DashboardMsg("Is Coming Soon", System.currentTimeMillis(), trine))));
        MainActivity main = startMain(null).get();
        ((TabLayout) main.findViewById(R.id.mainTabs)).getTabAt(0).select();
        RecyclerView messages = main.findViewById(R.id.messageRecycler);
        // at and other stay at -1 if no row matches. findViewByPosition only returns rows that are
        // laid out, so both cards must be on screen.
        int shown = messages.getAdapter().getItemCount(), at = -1, other = -1;
        for (int i = 0; i < shown; i++) {
            View v = messages.getLayoutManager().findViewByPosition(i);
            if (text(v, R.id.titleText).equals("Sun Square Pluto") && text(v, R.id.messageText).equals("Is Coming Soon")) at = i;
            if (text(v, R.id.titleText).equals(trine.describe())) other = i;
        }
        // Each card's badge keeps its own aspect's colour when another card is bound.
        ImageView squareBadge = row(messages, at).findViewById(R.id.badgeImage);
        int square = ((GradientDrawable) squareBadge.getDrawable()).getColor().getDefaultColor();
        View trineCard = row(messages, other);
        assertNotEquals(square, ((GradientDrawable) ((ImageView) trineCard.findViewById(R.id.badgeImage)).getDrawable()).getColor().getDefaultColor());
        assertEquals(square, ((GradientDrawable) squareBadge.getDrawable()).getColor().getDefaultColor());
        View card = messages.getLayoutManager().findViewByPosition(at);
        card.performClick();
        // The peak is 5 hours away when saved, and the displayed hours depend on how much time has
        // passed and how they are rounded, so either 4 or 5 is accepted.
        assertTrue(text(card, R.id.detailText).matches("Starts: In [45] hr\\."));

        // A finger drags the card to the right.
        float y = card.getTop() + card.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++)
            messages.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 5 + i * messages.getWidth() / 10f, y, 0));
        // Three seconds of looper time let the swipe animation and the removal finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // One card fewer must remain. A list that is hidden after the swipe counts as empty.
        assertEquals(shown - 1, messages.getVisibility() == View.VISIBLE ? messages.getAdapter().getItemCount() : 0);
        // The swiped message is kept in storage, marked as seen.
        assertTrue(msg(Saving.loadDashboardMessages(app), "Is Coming Soon", "Sun Square Pluto").seen);
    }

    /** Opens a filter dialog from its button, clicks the named planet's box, waits for the save. */
    private static void filter(MainActivity main, int button, int box, String planet, Callable<Boolean> saved) throws Exception {
        main.findViewById(button).performClick();
        idle();
        // The daily and impactful dialogs and the house dialog use different list ids, so
        // whichever one is present is used.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listViewItems) != null
                ? dialog.findViewById(R.id.listViewItems) : dialog.findViewById(R.id.planetListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built with getView rather than read from the screen, and the checkbox
            // whose text equals the planet's name is clicked.
            View v = list.getAdapter().getView(i, null, list);
            if (text(v, box).equals(planet)) v.findViewById(box).performClick();
        }
        // The save is checked with the given predicate, polled up to 200 times at 20 ms intervals,
        // about 4 seconds.
        for (int i = 0; i < 200 && !saved.call(); i++) Thread.sleep(20);
        assertTrue(saved.call());
        dialog.dismiss();
        idle();
    }

    @Test
    public void filterDialogsSaveAndRefreshTheLists() throws Exception {
        MainActivity main = startMain(null).get();
        FragmentCurrent cur = cur(main);
        RecyclerView.Adapter future = ((FragmentFuture) main.viewPagerAdapter.getItem(2)).impactList.getAdapter();

        // The second planet of the first impactful row is a natal planet known to appear in that
        // list, so hiding it must remove at least one row.
        Planet natal = ((Dieleusi) find(cur.model.aspects, text(row(cur.planetRecycler, 0), R.id.titleText))).getSecondPlanet();
        int before = cur.planetRecycler.getAdapter().getItemCount();
        filter(main, R.id.impactfulButton, R.id.secondCheckBox, natal.getName(), () -> Saving.loadUncheckedPlanetsImpactful(app).uncheckedSecondaryPlanets.contains(natal.getPlanetId()));
        assertTrue(cur.planetRecycler.getAdapter().getItemCount() < before);
        for (int i = 0; i < cur.planetRecycler.getAdapter().getItemCount(); i++)
            assertFalse(text(row(cur.planetRecycler, i), R.id.titleText).endsWith(" " + natal.getName()));
        // The future tab gets a new adapter after the filter changes, so its list is rebuilt
        // rather than updated in place.
        assertNotSame(future, ((FragmentFuture) main.viewPagerAdapter.getItem(2)).impactList.getAdapter());

        filter(main, R.id.dailyButton, R.id.checkboxMain, "Sun", () -> Saving.loadUncheckedPlanetsDaily(app).uncheckedMainPlanets.contains(0));

        int houses = cur.houseRecycler.getAdapter().getItemCount();
        Planet planet = ((HouseDieleusi) find(cur.model.monitored, text(row(cur.houseRecycler, 0), R.id.titleText))).getPlanet();
        filter(main, R.id.houseButton, R.id.checkboxMain, planet.getName(), () -> Saving.loadFilteredHouseTransits(app).contains(planet.getPlanetId()));
        // Hiding the planet of the first house row removes exactly one row, so the test expects
        // one row per planet in that list.
        assertEquals(houses - 1, cur.houseRecycler.getAdapter().getItemCount());
    }

    @Test
    public void explanationShowsTextsTimesAndMonitorsToTheDashboard() throws Exception {
        // This preference makes the translation button visible on each explanation item.
        app.prefs.edit().putBoolean("buttonTranslateVisible", true).apply();
        ActivityController<MainActivity> mc = startMain(null);
        row(cur(mc.get()).planetRecycler, 0).performClick();
        Intent intent = shadowOf(mc.get()).getNextStartedActivity();
        Dieleusi d = (Dieleusi) intent.getSerializableExtra("dieleusi");
        // Main is paused before the explanation screen opens and resumed afterwards, as when
        // returning from another activity.
        mc.pause();
        ActivityController<ExplanationActivity> ec = Robolectric.buildActivity(ExplanationActivity.class, intent).setup().visible();
        ExplanationActivity ex = ec.get();
        RecyclerView rv = ex.findViewById(R.id.recycler_view_explanation);
        View header = rv.getLayoutManager().findViewByPosition(0), item = rv.getLayoutManager().findViewByPosition(1);
        assertEquals(d.describe(), ex.getSupportActionBar().getTitle());
        assertEquals(d.summary, text(header, R.id.dateText));
        assertEquals(d.activeText, text(header, R.id.secondSignText));
        assertFalse(text(header, R.id.riseText).isEmpty());
        assertTrue(text(item, R.id.textExplanationTitle).startsWith("Transiting " + d.getFirstPlanet().getName() + " "));

        item.findViewById(R.id.translationButton).performClick();
        // The translation button starts a view Intent from the application context, with a
        // translation web address that starts with the English-source prefix.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://translate.google.com/#en/"));
        View monitor = header.findViewById(R.id.favoriteButton);
        // Each click toggles whether the aspect is monitored. Two clicks leave nothing saved, and
        // a third saves it once.
        monitor.performClick();
        monitor.performClick();
        assertEquals(0, Saving.loadMonitoredDieleuseis(app).size());
        monitor.performClick();
        assertEquals(1, Saving.loadMonitoredDieleuseis(app).size());
        ec.pause();

        mc.resume();
        // Resuming rebuilds the model, and the one monitored aspect then appears on the dashboard
        // tab's transit list.
        waitBuilt(mc.get());
        ((TabLayout) mc.get().findViewById(R.id.mainTabs)).getTabAt(0).select();
        RecyclerView monitored = mc.get().findViewById(R.id.transitRecycler);
        assertEquals(1, monitored.getAdapter().getItemCount());
        assertEquals(d.describe(), text(row(monitored, 0), R.id.titleText));
    }

    /**
     * Refresh finishes the activity, resets lastUpdate to 0 and starts MainActivity with
     * FLAG_ACTIVITY_CLEAR_TASK. Starting from that Intent builds a new model and sets lastUpdate
     * again.
     */
    @Test
    public void refreshRestartsAndRecomputes() throws Exception {
        MainActivity main = startMain(null).get();
        OuranosModel first = cur(main).model;
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        assertTrue(main.isFinishing());
        assertEquals(0, app.lastUpdate);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNotSame(first, cur(startMain(intent).get()).model);
        assertTrue(app.lastUpdate > 0);
    }

    /**
     * Returns the first Opsi with that exact name. get() throws if there is none.
     */
    private Opsi opsi(String name) { return app.opsis.stream().filter(o -> o.getName().equals(name)).findFirst().get(); }

    /**
     * Adding 360 before the modulo brings the longitude into 0 to 360 for any input down to -360:
     * -1.5 becomes 358.5, and 361 becomes 1.
     */
    private Planet planet(int id, double lon) { return new Planet(0, id, app.getLabel(id), (lon + 360) % 360, false); }

    private Dieleusi aspect(int first, int second, String type) {
        // The first planet sits at 10 degrees and the second at 100, with no explanation texts.
        return new Dieleusi(planet(first, 10), planet(second, 100), opsi(type), new ArrayList());
    }

    /**
     * Calls findTransit and findWideTransit with separations just inside and just outside the
     * limits. The normal limit is inclusive at 90 plus the orb and rejects 90 minus the orb minus
     * 0.05. The wide one accepts twice the orb and rejects a little beyond it.
     */
    @Test
    public void aspectWithinOrbOrWideOrb() {
        Opsi square = opsi("Square");
        Planet saturn = planet(6, 10), sun = planet(0, 100);
        assertEquals("Transiting Saturn Square natal Sun: Saturn challenges your natal Sun while this transit lasts.",
                square.findTransit(saturn, sun, 90 + square.getOrbLimit(), app).getExplanations().get(0).getText());
        assertNull(square.findTransit(saturn, sun, 90 - square.getOrbLimit() - 0.05, app));
        assertNotNull(square.findWideTransit(saturn, sun, 90 - 2 * square.getOrbLimit(), app));
        assertNull(square.findWideTransit(saturn, sun, 90 + 2 * square.getOrbLimit() + 0.05, app));
        // A source switched off in the settings gives no text.
        app.prefs.edit().putBoolean(app.transitSites.get(0).getName() + "active", false).apply();
        assertTrue(square.findTransit(saturn, sun, 90, app).getExplanations().isEmpty());
    }

    /** Today's planets; the first is the Sun. */
    private List<Planet> sky() {
        // Longitudes are computed for the current moment in UTC. The coordinates 0, 0 only affect
        // houses, which sky does not return.
        MySwissEphemeris me = new MySwissEphemeris(app, Calendar.getInstance(TimeZone.getTimeZone("UTC")), 0, 0);
        me.calculate();
        return me.getPlanets();
    }

    /** computeTransits against a stored natal chart and cusps, as the app's later runs do. */
    private OuranosModel compute(List<Planet> natal, Map<Integer, Double> cusps) {
        Saving.savePlanetList(app, natal);
        Saving.saveHouseCusps(app, cusps);
        // With newbirthday false, computeTransits uses the natal chart and cusps just saved.
        // Setting the zone to UTC keeps times from depending on the stored birth zone.
        app.prefs.edit().putBoolean("newbirthday", false).putString("zoneid", "UTC").apply();
        return app.computeTransits();
    }

    /** Twelve cusps rising evenly from first to last; the first is the given house's. */
    private static Map<Integer, Double> cusps(double first, double last, int house) {
        Map<Integer, Double> c = new HashMap<>();
        // Cusp j goes to house (house + j - 1) % 12 + 1. cusps(0, 330, 1) gives house 1 at 0,
        // house 2 at 30 and so on to house 12 at 330. With house 7, house 12 gets the sixth value
        // and house 6 gets the last.
        for (int j = 0; j < 12; j++) c.put((house + j - 1) % 12 + 1, first + (last - first) * j / 11);
        return c;
    }

    @Test
    public void houseOfPlanetsAcrossTheZeroCusp() {
        float min = 360, max = 0;
        // Planet id 10 is left out when finding the lowest and highest longitudes of the current
        // sky.
        for (Planet p : sky()) if (p.getPlanetId() != 10) { min = Math.min(min, p.getLongitude()); max = Math.max(max, p.getLongitude()); }
        // The 6th house runs from just below the highest planet over 0° to just past the lowest.
        Map<Integer, Double> c = cusps(min + 0.5, max - 0.5, 7);
        int inSixth = 0;
        // One natal planet is enough, because only the monitored house placements of today's
        // planets are checked.
        for (Object o : compute(List.of(planet(0, min + 180)), c).monitored) {
            HouseDieleusi h = (HouseDieleusi) o;
            float lon = h.getPlanet().getLongitude();
            int expected = 0;
            for (int k = 1; k <= 12; k++) {
                double from = c.get(k), to = c.get(k % 12 + 1);
                // A house that does not wrap needs the longitude strictly between its cusps. A
                // wrapping house accepts a longitude above its start or below its end. A planet
                // exactly on a cusp matches no house and leaves 0.
                if (from < to ? lon > from && lon < to : lon > from || lon < to) expected = k;
            }
            assertEquals(h.describe(), expected, h.house);
            assertEquals(app.getLabel(h.getPlanet().getPlanetId()), h.getPlanet().getName());
            if (h.house == 6) inSixth++;
        }
        // The highest and lowest planets both lie inside the wrapping house 6, so at least two
        // placements land there.
        assertTrue(inSixth >= 2);
    }

    @Test
    public void futureWindowOneDayBack180DaysAhead10ForTheMoon() {
        // This preference includes the aspects of the planet with id 10, which the last two natal
        // planets use.
        app.prefs.edit().putBoolean("moonOpsi", true).apply();
        List<Planet> sky = sky();
        Planet sun = sky.get(0), moon = sky.stream().filter(p -> p.getPlanetId() == 10).findFirst().get();
        OuranosModel old = new OuranosModel();
        // The saved OuranosModel acts as the previous run. Its sky and aspect history supply the
        // stored peaks that computeTransits reuses for these aspects.
        old.archived = sky;
        List<Planet> natal = new ArrayList<>();
        long t = System.currentTimeMillis();
        // The peaks are paired to show the window edges: 23 hours back is kept and 25 hours back
        // is not, 179 days ahead is kept and 181 days ahead is not, and for the Moon 9 days ahead
        // is kept and 11 days ahead is not.
        long[] peaks = {t - 23 * H, t - 25 * H, t + 179 * D, t + 181 * D, t + 9 * D, t + 11 * D};
        for (int i = 0; i < 6; i++) {
            // Natal Jupiter..Neptune 3° past the Sun, Pluto and Chiron past the Moon: in the wide
            // orb only; the last run's stored peaks are reused.
            Planet first = i < 4 ? sun : moon;
            natal.add(planet(new int[]{5, 6, 7, 8, 9, 13}[i], first.getLongitude() + 3));
            Dieleusi d = new Dieleusi(first, natal.get(i), opsi("Conjunction"), new ArrayList());
            d.peakMillis = peaks[i];
            d.endMillis = peaks[i] + D;
            old.aspectHistory.add(d);
        }
        Saving.saveOuranos(app, old);
        String shown = "";
        for (Object o : compute(natal, cusps(0, 330, 1)).transits) shown += ((Dieleusi) o).describe() + ",";
        // Jupiter and Uranus carry the peaks inside the window. Saturn and Neptune carry the peaks
        // just outside it.
        assertTrue(shown, shown.contains("Sun Conjunction Jupiter,") && shown.contains("Sun Conjunction Uranus,"));
        assertFalse(shown, shown.contains("Sun Conjunction Saturn,") || shown.contains("Sun Conjunction Neptune,"));
        assertTrue(shown, shown.contains("Moon Conjunction Pluto,") && !shown.contains("Moon Conjunction Chiron,"));
    }

    private static DashboardMsg msg(List<DashboardMsg> msgs, String text, String title) {
        // Returns null when no message has both the text and the aspect title, so assertNull can
        // check that a message is gone.
        return msgs.stream().filter(m -> m.text.equals(text) && m.aspect.describe().equals(title)).findFirst().orElse(null);
    }

    @Test
    public void messagesNewLeavingComingFinishedReadAndRemoved() {
        float sun = sky().get(0).getLongitude();
        // The Sun (about 1°/day) entered the orb of 2° two hours ago, leaves it in about twelve
        // hours, enters it in about twelve hours.
        List<Planet> natal = List.of(planet(1, sun + 1.9), planet(2, sun - 1.5), planet(4, sun + 2.5));
        long t = System.currentTimeMillis();
        // gone is stored as a current aspect with its exact time an hour ago. ended already has a
        // leaving message, with its exact time a minute ago.
        Dieleusi gone = aspect(0, 6, "Conjunction"), ended = aspect(7, 10, "Trine");
        gone.exactMillis = t - H;
        ended.exactMillis = t - 60_000;
        Saving.saveDieleuseis(app, List.of(gone));
        Saving.saveDashboardMessages(app, new ArrayList<>(List.of(
                new DashboardMsg("New Transit", t - 2 * D, aspect(9, 10, "Trine")),
                new DashboardMsg("New Transit", t - 11 * D, aspect(8, 10, "Trine")),
                new DashboardMsg("Is Leaving Soon", t - H, ended))));

        // Conjunctions of the Sun with natal planets 1, 2 and 4 give the new, leaving and coming
        // messages. Saturn's aspect, no longer found, becomes finished.
        List<DashboardMsg> out = compute(natal, cusps(0, 330, 1)).messages;
        assertFalse(msg(out, "New Transit", "Sun Conjunction Mercury").seen);
        assertNotNull(msg(out, "Is Leaving Soon", "Sun Conjunction Venus"));
        assertNotNull(msg(out, "Is Coming Soon", "Sun Conjunction Mars"));
        assertNotNull(msg(out, "Is Now Finished", "Sun Conjunction Saturn"));
        // The two-day-old new-transit message is kept and marked seen, while the eleven-day-old
        // one is removed. The leaving message for ended is removed as well.
        assertTrue(msg(out, "New Transit", "Pluto Trine Moon").seen);
        assertNull(msg(out, "New Transit", "Neptune Trine Moon"));
        assertNull(msg(out, "Is Leaving Soon", "Uranus Trine Moon"));
        // The returned messages are also what was saved.
        assertEquals(out.size(), Saving.loadDashboardMessages(app).size());

        // A new birthday (natal chart of now): the aspects stored for the replaced chart are not finished.
        Saving.saveDieleuseis(app, List.of(aspect(0, 0, "Opposition")));
        // With newbirthday true, aspects saved for the earlier chart do not produce finished
        // messages.
        app.prefs.edit().putBoolean("newbirthday", true).apply();
        assertNull(msg(app.computeTransits().messages, "Is Now Finished", "Sun Opposition Sun"));
    }
}
