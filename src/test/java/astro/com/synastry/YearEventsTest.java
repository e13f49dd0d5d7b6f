/*
 * Drives the retrograde, eclipse and moon phase screens under Robolectric and checks what each
 * shows for 2024, and calls the eclipse and retrograde calculators directly without a screen. The
 * default time zone is set to UTC before each test and restored after it. Each screen test opens
 * its activity, then stepTo2024 clicks the screen's previous or next control one year at a time
 * from the current year, calling await after every click so that year's task has finished before
 * the next step. Rows are then read by binding the list adapter's own holders. For two screens a
 * late 2023 task is then started to check that 2024 stays shown.
 */
package astro.com.synastry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.Eclipses.EclipsesActivity;
import astro.com.synastry.Eclipses.EclipsesSwissEphimeris;
import astro.com.synastry.Eclipses.GetEclipsesDataTask;
import astro.com.synastry.Eclipses.models.EclipseModel;
import astro.com.synastry.Eclipses.models.EclipsesModel;
import astro.com.synastry.MoonPhases.GetMoonPhasesDataTask;
import astro.com.synastry.MoonPhases.MoonPhasesActivity;
import astro.com.synastry.Retrograde.RetrogradeActivity;
import astro.com.synastry.Retrograde.RetrogradeSwissEphimeris;
import astro.com.synastry.Retrograde.models.RetrogradeDateModel;
import astro.com.synastry.Retrograde.models.RetrogradePlanetModel;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The retrograde, eclipse and moon phase screens of a year, opened as the drawer
 * opens them and stepped to 2024 with their own year buttons; dates are read in UTC.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class YearEventsTest {

    /**
     * Holds the default zone from before each test so restore can put it back and the UTC default
     * does not leak into later tests in the same JVM.
     */
    private TimeZone saved;

    @Before
    public void utc() {
        saved = TimeZone.getDefault();
        // Calendar.getInstance in stepTo2024 and any formatter built without a zone, such as the
        // one in the moon phase test, then read dates in UTC, matching the expected day strings.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    /** Idles the main looper until the screen's year task is done and its title names the year. */
    private static void await(AppCompatActivity a, View progress, int year) throws Exception {
        // Each round runs what is queued on the main looper, then sleeps 25 ms so work elsewhere
        // can post more; 4800 rounds give about two minutes, since 4800 × 25 ms = 120 s.
        for (int i = 0; i < 4800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CharSequence title = a.getSupportActionBar().getTitle();
            // The hidden progress view is required as well as the title, so a title that already
            // names the year cannot end the wait while the task is still running.
            if (progress.getVisibility() == View.GONE && title != null && title.toString().endsWith(" " + year)) return;
            Thread.sleep(25);
        }
        throw new AssertionError("year " + year + " not shown: " + a.getSupportActionBar().getTitle());
    }

    /** Clicks previous/next (as the screen offers them) until 2024 is shown. */
    private static void stepTo2024(AppCompatActivity a, View progress, java.util.function.IntFunction<View> button) throws Exception {
        // The screen opens on the current year, here taken in UTC; from 2026, for example, the
        // loop clicks previous twice, awaiting 2025 and then 2024.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        await(a, progress, year);
        while (year != 2024) {
            // The IntFunction gets -1 for previous and 1 for next and is called on each click, so
            // a button that the screen rebuilds (the retrograde one sits in a list row) is looked
            // up afresh.
            button.apply(year > 2024 ? -1 : 1).performClick();
            year += year > 2024 ? -1 : 1;
            await(a, progress, year);
        }
    }

    /** Each data row of the screen's own adapter, bound, as "text of id1|text of id2". */
    private static List<String> rows(RecyclerView list, int id1, int id2) {
        // Binds fresh holders instead of reading on-screen views, so rows scrolled out of sight
        // are read too; only view type 1 counts as a data row and every other type is skipped.
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int p = 0; p < adapter.getItemCount(); p++) {
            if (adapter.getItemViewType(p) != 1) continue;
            RecyclerView.ViewHolder vh = adapter.createViewHolder(list, 1);
            adapter.bindViewHolder(vh, p);
            // Line breaks in the second cell become spaces so each row stays a single string.
            rows.add(((TextView) vh.itemView.findViewById(id1)).getText() + "|"
                    + ((TextView) vh.itemView.findViewById(id2)).getText().toString().replace('\n', ' '));
        }
        return rows;
    }

    /**
     * Day and short month in US English, always in UTC whatever the default zone; for example, 1
     * April 2024 gives "01 Apr".
     */
    private static String day(Calendar c) {
        SimpleDateFormat f = new SimpleDateFormat("dd MMM", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(c.getTime());
    }

    /** Periods starting in 2024 as "start-end" days, UTC. */
    private static List<String> periods(RetrogradePlanetModel planet) {
        List<String> out = new ArrayList<>();
        for (RetrogradeDateModel d : planet.getListOfRetrogradeDateModels()) {
            // Only periods starting in 2024 are kept: one that started in 2023 is left out, while
            // one running into 2025 stays, as with Uranus's "01 Sep-30 Jan".
            if (d.getDateRetrograde().get(Calendar.YEAR) == 2024) out.add(day(d.getDateRetrograde()) + "-" + day(d.getDateDirect()));
        }
        return out;
    }

    @Test
    public void retrogradeScreenShowsMercury2024() throws Exception {
        // setup().visible() takes the activity through resume and attaches its window, so the list
        // lays out and findViewHolderForAdapterPosition finds holders.
        RetrogradeActivity a = Robolectric.buildActivity(RetrogradeActivity.class).setup().visible().get();
        RecyclerView list = a.findViewById(R.id.rgd_recyclerview_planets);
        // the year buttons are in the list's header row
        stepTo2024(a, a.progressBar, dir -> list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(dir < 0 ? R.id.button_previous_rgd : R.id.button_next_rgd));
        // Position 0 is the header row with the year and buttons; position 1 is the first planet.
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("2024", ((TextView) header.findViewById(R.id.year_text)).getText().toString());
        View first = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Mercury", ((TextView) first.findViewById(R.id.title)).getText().toString());

        // the periods are drawn into the row's bitmap; read them from the adapter the row shows
        Field f = list.getAdapter().getClass().getDeclaredField("planets");
        f.setAccessible(true);
        // Index 0 is the planet the first row shows, so it must be Mercury, as just checked.
        RetrogradePlanetModel mercury = ((List<RetrogradePlanetModel>) f.get(list.getAdapter())).get(0);
        // Mercury's first period begins 01 Jan because a planet already retrograde when the year
        // opens gets a period from that day.
        assertEquals(List.of("01 Jan-02 Jan", "01 Apr-25 Apr", "05 Aug-28 Aug", "26 Nov-15 Dec"), periods(mercury));
    }

    @Test
    public void eclipsesScreenShows2024() throws Exception {
        EclipsesActivity a = Robolectric.buildActivity(EclipsesActivity.class).setup().visible().get();
        stepTo2024(a, a.progressBar, dir -> a.findViewById(dir < 0 ? R.id.minus : R.id.plus));
        assertEquals("2024", ((TextView) a.findViewById(R.id.year)).getText().toString());
        // Solar and lunar eclipses sit in two separate lists, each row giving the type and its UTC
        // day and time.
        List<String> solar = rows(a.findViewById(R.id.eclipses_list), R.id.title, R.id.time);
        List<String> lunar = rows(a.findViewById(R.id.eclipses_list_2), R.id.title, R.id.time);
        assertEquals(List.of("Total|08 Apr 18:17", "Annular|02 Oct 18:45"), solar);
        assertEquals(List.of("Penumbral|25 Mar 07:12", "Partial|18 Sep 02:44"), lunar);

        // A 2023 task that finishes after the label moved on to 2024 leaves 2024 shown.
        new GetEclipsesDataTask((AstroApplication) a.getApplication(), a, 2023).execute();
        // The wait ends only when 2024 is still the title with the progress view gone, and the
        // unchanged solar rows then show that the 2023 result did not replace them.
        await(a, a.progressBar, 2024);
        assertEquals(solar, rows(a.findViewById(R.id.eclipses_list), R.id.title, R.id.time));
    }

    @Test
    public void moonPhasesScreenShows2024InDateOrder() throws Exception {
        MoonPhasesActivity a = Robolectric.buildActivity(MoonPhasesActivity.class).setup().visible().get();
        stepTo2024(a, a.progressBar, dir -> a.findViewById(dir < 0 ? R.id.fab_minus : R.id.fab_plus));
        List<String> phases = rows(a.findViewById(R.id.my_recycler_view), R.id.title, R.id.date);
        // Phases alternate from a new moon, so 25 rows mean 13 new moons and 12 full moons.
        assertEquals(25, phases.size());
        // to the day: the full moon of 25 January falls at 17:54:00.3
        assertTrue(phases.get(0), phases.get(0).startsWith("New Moon |11 Jan "));
        assertTrue(phases.get(1), phases.get(1).startsWith("Full Moon |25 Jan "));
        // Parses only the leading day, month and time and ignores the rest, in the default zone,
        // which is UTC here; with no year, only order within 2024 is compared.
        SimpleDateFormat f = new SimpleDateFormat("dd MMM HH:mm", Locale.US);
        for (int i = 0; i < phases.size(); i++) {
            assertTrue(phases.get(i), phases.get(i).startsWith(i % 2 == 0 ? "New" : "Full"));
            // Each date must be strictly after the one before, so two phases in the same minute
            // fail.
            assertTrue(phases.get(i), i == 0 || f.parse(phases.get(i).split("\\|")[1]).after(f.parse(phases.get(i - 1).split("\\|")[1])));
        }
        assertTrue(phases.get(24), phases.get(24).startsWith("New Moon |30 Dec "));

        // A 2023 task that finishes after the label moved on to 2024 leaves 2024 shown.
        new GetMoonPhasesDataTask((AstroApplication) a.getApplication(), a, 2023).execute();
        await(a, a.progressBar, 2024);
        assertEquals(phases, rows(a.findViewById(R.id.my_recycler_view), R.id.title, R.id.date));
    }

    /** libswe's result bits for each kind: the hybrid of 2023, a partial solar and total lunar ones in 2025. */
    @Test
    public void eclipseTypesFollowTheResultBits() {
        // RuntimeEnvironment.getApplication gives the app's own application class under
        // Robolectric, which the calculators take in place of a screen.
        AstroApplication app = (AstroApplication) RuntimeEnvironment.getApplication();
        List<String> types = new ArrayList<>();
        for (int year : new int[] { 2023, 2025 }) {
            EclipsesModel m = new EclipsesSwissEphimeris(app, year).computeEclipses();
            assertEquals(year, m.getYear());
            // The getters give untyped lists, hence the casts; for each year solar entries come
            // before lunar ones.
            for (Object e : m.getSolarEclipses()) types.add("S " + day(((EclipseModel) e).getCalendar()) + " " + ((EclipseModel) e).getType());
            for (Object e : m.getLunarEclipses()) types.add("L " + day(((EclipseModel) e).getCalendar()) + " " + ((EclipseModel) e).getType());
        }
        // A type made of several words keeps them joined by spaces, so the hybrid of 2023 reads
        // "Annular Total".
        assertEquals(List.of("S 20 Apr Annular Total", "S 14 Oct Annular", "L 05 May Penumbral", "L 28 Oct Partial",
                "S 29 Mar Partial", "S 21 Sep Partial", "L 14 Mar Total", "L 07 Sep Total"), types);
    }

    /** Uranus is retrograde on 1 January 2024; Jupiter turned direct on 31 December 2023 and is not. */
    @Test
    public void aPlanetRetrogradeOnFirstJanuaryGetsAPeriodFromThatDay() {
        AstroApplication app = (AstroApplication) RuntimeEnvironment.getApplication();
        // Jupiter and Uranus are taken by list position; the id checks confirm that order with the
        // Swiss Ephemeris numbers 5 and 7.
        List<RetrogradePlanetModel> planets = new RetrogradeSwissEphimeris(app, 2024).computeRetrogrades().getListOfRetrogradePlanetModels();
        RetrogradePlanetModel jupiter = planets.get(3);
        RetrogradePlanetModel uranus = planets.get(5);
        assertEquals(5, jupiter.getPlanetSwissId());
        assertEquals(7, uranus.getPlanetSwissId());
        Calendar start = uranus.getListOfRetrogradeDateModels().get(0).getDateRetrograde();
        assertEquals(1704067200000L, start.getTimeInMillis()); // 2024-01-01 00:00 UTC
        // Uranus's first period starts at midnight on 1 January, not at its 2023 station; the
        // second runs into 2025.
        assertEquals(List.of("01 Jan-27 Jan", "01 Sep-30 Jan"), periods(uranus));
        // Jupiter's station on 31 December 2023 gives no period at the start of 2024, so its only
        // one is October's.
        assertEquals(List.of("09 Oct-04 Feb"), periods(jupiter));
    }
}
