/*
 * Runs the person and chart screens end to end against the application object, with the user's own
 * birth data stored before each test. Helpers drive dialogs and pickers, then wait on background
 * work by polling while idling the main looper. The first test adds a person, opens the person,
 * moves to a picked day, opens the chart and edits the person. The second test uses the user's own
 * data and checks that a late result for another day is ignored. Two tests call Saving and
 * computeSynastry directly. The last test checks the chart of the moment and its planet filter.
 */
package astro.com.synastry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.navigation.NavigationView;

import astro.com.synastry.Main.FragmentCurrent.FragmentCurrent;
import astro.com.synastry.MyModels.OuranosModel;
import astro.com.synastry.MyModels.Planet;
import astro.com.synastry.MyModels.XartisModel;
import astro.com.synastry.PersonalXartis.DialogFilter.UncheckedPlanetsInXartis;
import astro.com.synastry.PersonalXartis.XartisTwraActivity;
import astro.com.synastry.Persons.GetPersonTask;
import astro.com.synastry.Persons.PersonActivity;
import astro.com.synastry.Persons.PersonModel;
import astro.com.synastry.tools.Saving;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Persons (add from the drawer, open, a picked day, edit), date transits for
 * oneself, and the chart of the moment with its planet filter.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class PersonsChartTest {

    private AstroApplication app;

    @Before
    public void saveBirthData() {
        app = (AstroApplication) RuntimeEnvironment.getApplication();
        // commit, not apply, so the data is on disk before any screen reads it. photonUrl points
        // place searches at a server on the local machine, port 2322.
        app.prefs.edit().putString("birthday", "25/12/1990 14:30").putString("birthplace", "Athens")
                .putFloat("birthplaceLat", 37.9838f).putFloat("birthplaceLong", 23.7275f)
                .putString("zoneid", "Europe/Athens").putString("photonUrl", "http://127.0.0.1:2322/api/").commit();
    }

    /**
     * Polls every 20 ms for up to 120 s. Each pass idles the main looper, so results that
     * background work posts to the UI thread are delivered while the test waits. When time runs
     * out, the final assert fails with "timed out".
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Idles first, so a dialog shown by the click just made has been created and counts as the
     * latest one.
     */
    private static Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * month is Calendar's zero-based month. The dialog's date only reaches the app's listener when
     * the positive button is clicked.
     */
    private static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Throws an AssertionError, not a null, so a missing planet fails with its id.
     */
    private static float longitudeOf(List<Planet> planets, int id) {
        for (Planet p : planets) if (p.getPlanetId() == id) return p.getLongitude();
        throw new AssertionError("no planet " + id);
    }

    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * A hidden progress bar is taken as the sign that the person's load has finished.
     */
    private PersonActivity openPerson(Intent intent) throws InterruptedException {
        PersonActivity activity = Robolectric.buildActivity(PersonActivity.class, intent).setup().visible().get();
        waitFor(() -> activity.progressBar.getVisibility() == View.GONE);
        return activity;
    }

    /**
     * The model shown on the pager's first page.
     */
    private static OuranosModel shown(PersonActivity activity) {
        return ((FragmentCurrent) activity.pagerAdapter.getItem(0)).model;
    }

    @Test
    public void personAddedFromDrawerOpensWithTransitsForTodayAndPickedDayAndIsEdited() throws Exception {
        MainActivity main = startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Drawer item 200 opens the add-person dialog.
        nav.getMenu().performIdentifierAction(200, 0);
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edit_name)).setText("Maria");
        pickDate(dialog.findViewById(R.id.dateTxt), 1985, Calendar.MAY, 3);
        dialog.findViewById(R.id.timeTxt).performClick();
        TimePickerDialog time = (TimePickerDialog) latestDialog();
        time.updateTime(8, 15);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SearchView search = dialog.findViewById(R.id.searchctiy);
        SearchView.SearchAutoComplete place = search.findViewById(R.id.search_src_text);
        // The search button expands the SearchView so its text field takes input.
        search.findViewById(R.id.search_button).performClick();
        place.setText("Madr");
        // Suggestions arrive from the geocoder in the background, so the test waits for the
        // adapter to fill.
        waitFor(() -> place.getAdapter().getCount() > 0);
        place.showDropDown();
        // The dropdown's list is only reachable through the private mPopup field.
        ListView drop = ((ListPopupWindow) ReflectionHelpers.getField(place, "mPopup")).getListView();
        drop.performItemClick(drop.getAdapter().getView(0, null, drop), 0, 0);
        dialog.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<PersonModel> persons = Saving.loadPersons(app);
        assertEquals(1, persons.size());
        PersonModel saved = persons.get(0);
        // The first person added gets id 101, which is also the id of that person's drawer item.
        assertEquals(101, saved.personId);
        assertEquals("Maria", saved.title);
        assertEquals("03/05/1985 08:15", saved.birthDateTime);
        assertEquals("Madrid, Community of Madrid, Spain", saved.name);
        assertEquals(40.4168f, saved.latitude, 1e-4);
        // The epoch check that follows works out as 5601 days from 1970 to 3 May 1985 =
        // 483,926,400 s, plus 06:15 = 22,500 s. That gives 483,948,900 s, which is 06:15 UTC, i.e.
        // 08:15 at UTC+2.
        assertEquals(-3.7038f, saved.longitude, 1e-4);
        // 08:15 summer time in Madrid
        assertEquals(483_948_900_000L, saved.getCalendar().getTimeInMillis());
        assertEquals("Maria", nav.getMenu().findItem(101).getTitle().toString());

        // Save opens the person; so does the person's drawer entry.
        assertEquals(101, shadowOf(main).getNextStartedActivity().getSerializableExtra("personid"));
        nav.getMenu().performIdentifierAction(101, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), open.getComponent().getClassName());
        // Taken before opening, so the selected date must fall between this and now, meaning the
        // person opens at the current moment.
        long before = System.currentTimeMillis();
        PersonActivity person = openPerson(open);
        OuranosModel today = shown(person);
        assertNotNull(today);
        assertTrue(today.selectedDate.getTimeInMillis() >= before);
        assertTrue(today.selectedDate.getTimeInMillis() <= System.currentTimeMillis());
        // notifications holds Maria's natal planets: the Sun of 3 May 1985 is near 42.9°, 12.9°
        // Taurus.
        assertEquals(42.9f, longitudeOf(today.notifications, 0), 0.5f);
        assertFalse(today.archived.isEmpty());
        // Twelve entries, which the chart test below reads as house cusps 1 to 12.
        assertEquals(12, today.cache.size());

        shadowOf(person).clickMenuItem(R.id.today_filter);
        pickDate(person.findViewById(R.id.personBirthDate), 2030, Calendar.JANUARY, 15);
        // Waits until a new model object has replaced today's and the spinner has gone.
        waitFor(() -> shown(person) != today && person.progressBar.getVisibility() == View.GONE);
        assertEquals("15 Jan 2030", ((EditText) person.findViewById(R.id.personBirthDate)).getText().toString());
        assertEquals(2030, shown(person).selectedDate.get(Calendar.YEAR));
        assertEquals(15, shown(person).selectedDate.get(Calendar.DAY_OF_MONTH));

        // This menu item starts the chart screen for the person.
        shadowOf(person).clickMenuItem(R.id.clear_filter);
        Intent chartIntent = shadowOf(person).getNextStartedActivity();
        XartisTwraActivity chart = openChart(chartIntent);
        assertEquals("Maria", chart.getSupportActionBar().getTitle().toString());
        XartisModel model = ReflectionHelpers.getField(chart, "model");
        // The chart's natal Sun must be the same as the person screen's.
        assertEquals(42.9f, longitudeOf(new ArrayList<>(model.natalPlanets), 0), 0.5f);

        shadowOf(person).clickMenuItem(R.id.edit_person);
        Dialog edit = latestDialog();
        ((EditText) edit.findViewById(R.id.edit_name)).setText("Maria L");
        // A new birthplace saved at once is stored with its own zone, not the old place's.
        SearchView.SearchAutoComplete newPlace = edit.findViewById(R.id.searchctiy).findViewById(R.id.search_src_text);
        // Only the first suggestion is picked, so "Lis" must yield Lisbon first.
        newPlace.setText("Lis");
        waitFor(() -> newPlace.getAdapter().getCount() > 0);
        newPlace.showDropDown();
        ListView newDrop = ((ListPopupWindow) ReflectionHelpers.getField(newPlace, "mPopup")).getListView();
        newDrop.performItemClick(newDrop.getAdapter().getView(0, null, newDrop), 0, 0);
        edit.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PersonModel edited = Saving.getPersonById(app, 101);
        assertEquals("Maria L", edited.title);
        // The zone comes from the new place, while the stored birth time is left as typed.
        assertEquals("Europe/Lisbon", edited.timeZoneId);
        assertEquals("03/05/1985 08:15", edited.birthDateTime);
        // Marks the stored natal data as out of date. The not-stale case below shows that stored
        // data is reused as it is.
        assertTrue(edited.calendarStale);
        // Saving the edit replaces the person instead of adding a second one.
        assertEquals(1, Saving.loadPersons(app).size());
        // The person screen closes and reopens with the same id, so it shows the edited data.
        assertTrue(person.isFinishing());
        assertEquals(101, shadowOf(person).getNextStartedActivity().getSerializableExtra("personid"));
    }

    @Test
    public void dateTransitsShowOwnTransitsForPickedDayAndDropAnotherDaysResult() throws Exception {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_dateTransits);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Person id -1 stands for the user's own data.
        assertEquals(-1, intent.getSerializableExtra("personid"));
        PersonActivity self = openPerson(intent);
        assertEquals(View.VISIBLE, self.findViewById(R.id.filter_panel).getVisibility());
        assertEquals("Me", self.getSupportActionBar().getTitle().toString());
        // the Sun of 25/12/1990 in Capricorn
        OuranosModel first = shown(self);
        // 273.5° is 3.5° Capricorn, where 270° begins that sign.
        assertEquals(273.5f, longitudeOf(first.notifications, 0), 0.5f);

        self.findViewById(R.id.nextDayButton).performClick();
        waitFor(() -> self.progressBar.getVisibility() == View.GONE);
        OuranosModel tomorrow = shown(self);
        // Exactly one day of 86,400,000 ms later.
        assertEquals(86_400_000L, tomorrow.selectedDate.getTimeInMillis() - first.selectedDate.getTimeInMillis());

        // A late result for another day is dropped; the spinner stays.
        Calendar other = (Calendar) self.calendarDay.clone();
        other.add(Calendar.DATE, 5);
        // Cleared so the wait below can see when the task has delivered its result.
        self.ouranos = null;
        new GetPersonTask(app, self, other).execute();
        waitFor(() -> self.ouranos != null);
        shadowOf(Looper.getMainLooper()).idle();
        // Identity check: the shown model is still tomorrow's object, so the result for five days
        // ahead was not displayed.
        assertSame(tomorrow, shown(self));
        assertEquals(View.VISIBLE, self.progressBar.getVisibility());
    }

    /** An update finds no match in a persons file that fails to load, and leaves the file as it is. */
    @Test
    public void updateLeavesAPersonsFileThatFailedToLoad() throws Exception {
        File file = new File(app.getFilesDir(), "persons.bin");
        // Three bytes that cannot be read as a saved persons list.
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        Saving.updatePerson(app, new PersonModel());
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void chartNotStaleUsesStoredNatalData() {
        PersonModel person = new PersonModel();
        person.personId = 101;
        person.birthDateTime = "03/05/1985 08:15";
        person.latitude = 40.4168f;
        person.longitude = -3.7038f;
        person.timeZoneId = "Europe/Madrid";
        List<Planet> old = new ArrayList<>();
        old.add(new Planet(0, "Sun", 100.0));
        Map<Integer, Double> oldCusps = new HashMap<>();
        // Cusps 30, 60, … 360. Together with the single planet, these values could not come from a
        // new computation.
        for (int i = 1; i <= 12; i++) oldCusps.put(i, i * 30.0);
        person.relatedPersons = old;
        person.extraData = oldCusps;
        person.calendarStale = false;
        List<PersonModel> persons = new ArrayList<>();
        persons.add(person);
        Saving.savePersons(app, persons);
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // not stale: the stored natal data is used as it is
        assertSame(old, app.computeSynastry(person, day).notifications);
    }

    private XartisTwraActivity openChart(Intent intent) throws InterruptedException {
        XartisTwraActivity chart = Robolectric.buildActivity(XartisTwraActivity.class, intent).setup().visible().get();
        waitFor(() -> chart.progressBar.getVisibility() == View.GONE);
        return chart;
    }

    @Test
    public void chartOfTheMomentDrawsBothRingsAndAspectsAndFiltersPlanets() throws Exception {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_xartis_twra);
        XartisTwraActivity chart = openChart(shadowOf(main).getNextStartedActivity());
        XartisModel model = ReflectionHelpers.getField(chart, "model");
        assertFalse(model.transitPlanets.isEmpty());
        assertEquals(273.5f, longitudeOf(new ArrayList<>(model.natalPlanets), 0), 0.5f);
        assertFalse(model.aspects.isEmpty());
        // the houses are those of Athens, as computed for the date transits
        OuranosModel self = app.computeSynastry(app.getSelfPerson(), Calendar.getInstance(TimeZone.getTimeZone("UTC")));
        assertEquals(12, model.natalHouses.size());
        // Each cusp is checked to within 0.01°.
        for (int i = 1; i <= 12; i++)
            assertEquals((double) self.cache.get(i), model.natalHouses.get(i), 0.01);

        LinearLayout container = chart.findViewById(R.id.container);
        // The floating button opens the planet filter dialog.
        chart.findViewById(R.id.fab).performClick();
        Dialog filter = latestDialog();
        ListView list = filter.findViewById(R.id.planet_list);
        View row = list.getAdapter().getView(0, null, list);
        CheckBox secondary = row.findViewById(R.id.checkbox_secondary);
        // Clicking the secondary checkbox of the first row toggles that planet in the secondary
        // filter.
        secondary.performClick();
        int id = ((Planet) list.getAdapter().getItem(0)).getPlanetId();
        // The filter is saved asynchronously, so the test polls the stored filter for the planet
        // id.
        waitFor(() -> Saving.loadUncheckedPlanetsXartis(app).uncheckedPlanetIdsSecondary.contains(id));
        // Closing the dialog redraws the chart.
        filter.findViewById(R.id.close_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the redrawn chart replaces the old one
        assertEquals(1, container.getChildCount());
        // The chart's own filter field holds the same id, which shows the redraw used the new
        // filter.
        List hidden = ((UncheckedPlanetsInXartis) ReflectionHelpers.getField(chart, "filter")).uncheckedPlanetIdsSecondary;
        assertTrue(hidden.contains(id));
    }
}
