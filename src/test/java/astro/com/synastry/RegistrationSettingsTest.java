/*
 * Drives the birth-data registration screen and the settings screen through Robolectric, checking
 * what each writes to the app's shared preferences and when it clears the saved dashboard
 * messages. Both screens pick a place through a search box whose suggestions come from the HTTP
 * place service at the URL stored under photonUrl. pickPlace types into that box, waits for the
 * asynchronous suggestions and taps the first one, while setDate and setTime answer the latest
 * picker dialog. waitFor is the common wait, idling the main looper between polls so that posted
 * results land. The last test runs the search adapter directly against a local HTTP server to
 * check parsing, the short-query cutoff and a failing reply.
 */
package astro.com.synastry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;

import astro.com.synastry.MyModels.MySearchPlaceModel;
import astro.com.synastry.MyModels.Site;
import astro.com.synastry.Registration.RegistrationActivity;
import astro.com.synastry.Settings.AutoCompleteAdapterOnline;
import astro.com.synastry.Settings.SettingsActivity;
import astro.com.synastry.tools.Saving;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/** Registration and Settings, and the place search they share (stubs/photon). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class RegistrationSettingsTest {
    /**
     * The application instance; its prefs field is the SharedPreferences that every screen under
     * test reads and writes.
     */
    private AstroApplication app;
    private SharedPreferences prefs;

    /**
     * Runs before each test: it points the place search at a fixed local address and seeds one
     * dashboard message, so each test can tell whether a screen cleared the messages (list empty)
     * or kept them.
     */
    @Before
    public void setUp() {
        app = (AstroApplication) RuntimeEnvironment.getApplication();
        prefs = app.prefs;
        prefs.edit().putString("photonUrl", "http://127.0.0.1:2322/api/").apply();
        Saving.saveDashboardMessages(app, new ArrayList<>(Arrays.asList("old message")));
    }

    /**
     * Polls up to 600 times at 50 ms, about 30 seconds, idling the main looper each pass so that
     * results posted from background work are delivered; if the condition is still false, the
     * final assert fails the test instead of letting it run on with stale state.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Types into the screen's place search, waits for the suggestions and picks the first one. */
    private void pickPlace(Activity activity, int searchViewId, String typed, String first) throws Exception {
        SearchView searchView = activity.findViewById(searchViewId);
        SearchView.SearchAutoComplete text = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        text.requestFocus();
        text.setText(typed);
        // The adapter fills asynchronously, so a non-empty list alone could still hold suggestions
        // from an earlier query; checking the first name ties the wait to this query's results.
        waitFor(() -> text.getAdapter().getCount() > 0
                && first.equals(((MySearchPlaceModel) text.getAdapter().getItem(0)).name));
        // The dropdown may not be open when the list fills, and performItemClick acts on a shown
        // popup, so it is opened here when needed.
        if (!text.isPopupShowing()) text.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The month is zero-based, as in DatePickerDialog, so setDate(1980, 4, 17) yields 17/05/1980;
     * it acts on the latest dialog, so a click that opens the date dialog must come first.
     */
    private static void setDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Acts on the most recently shown dialog, so a click that opens a TimePickerDialog must come
     * first; pressing the positive button is what hands the time to the screen.
     */
    private static void setTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registrationStoresDateTimePlaceAndZone() throws Exception {
        ActivityController<RegistrationActivity> controller =
                Robolectric.buildActivity(RegistrationActivity.class).setup().visible();
        RegistrationActivity activity = controller.get();

        pickPlace(activity, R.id.search_widget, "Athe", "Athens");
        SearchView.SearchAutoComplete text = activity.findViewById(androidx.appcompat.R.id.search_src_text);
        assertEquals("Athens, Attica, Greece", text.getText().toString());
        assertEquals("Athens, Attica, Greece", prefs.getString("birthplace", ""));
        assertEquals(37.9838f, prefs.getFloat("birthplaceLat", 0), 1e-4);
        assertEquals(23.7275f, prefs.getFloat("birthplaceLong", 0), 1e-4);

        activity.findViewById(R.id.RegDateTextButton).performClick();
        setDate(1980, 4, 17);
        activity.findViewById(R.id.TimeEdit).performClick();
        setTime(7, 45);
        assertEquals("17/05/1980", ((EditText) activity.findViewById(R.id.DateEdit)).getText().toString());
        assertEquals("07:45", ((EditText) activity.findViewById(R.id.TimeEdit)).getText().toString());
        // Date and time are kept together in one birthday string, day/month/year then hour:minute.
        assertEquals("17/05/1980 07:45", prefs.getString("birthday", ""));
        // The zone id is filled in asynchronously after place and date are chosen, so the test
        // polls for it rather than reading it at once.
        waitFor(() -> "Europe/Athens".equals(prefs.getString("zoneid", "")));

        activity.findViewById(R.id.buttonNext).performClick();
        // After Next with changed data, the screen finishes, and once it is destroyed newbirthday
        // is set and the messages seeded in setUp are gone.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(prefs.getBoolean("newbirthday", false));
        assertTrue(Saving.loadDashboardMessages(app).isEmpty());

        // Opened again and left unchanged: the chart is not marked and the messages stay.
        prefs.edit().putBoolean("newbirthday", false).apply();
        // A fresh message and a cleared flag give a baseline for the second pass, where the screen
        // reopens showing the stored date and Next is pressed without edits.
        Saving.saveDashboardMessages(app, new ArrayList<>(Arrays.asList("kept")));
        controller = Robolectric.buildActivity(RegistrationActivity.class).setup().visible();
        assertEquals("17/05/1980", ((EditText) controller.get().findViewById(R.id.DateEdit)).getText().toString());
        controller.get().findViewById(R.id.buttonNext).performClick();
        controller.pause().stop().destroy();
        // Unchanged data leaves newbirthday false and the single message in place.
        assertFalse(prefs.getBoolean("newbirthday", false));
        assertEquals(1, Saving.loadDashboardMessages(app).size());
    }

    @Test
    public void settingsShowAndChangeBirthDataHousesAndSources() throws Exception {
        // Birth data in the same formats the registration screen writes, so the settings screen
        // can show it split into date, time and place fields.
        prefs.edit().putString("birthday", "17/05/1980 07:45").putString("birthplace", "Athens, Attica, Greece")
                .putFloat("birthplaceLat", 37.9838f).putFloat("birthplaceLong", 23.7275f)
                .putString("zoneid", "Europe/Athens").apply();
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class).setup().visible();
        SettingsActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("17/05/1980", ((EditText) activity.findViewById(R.id.birthday_field)).getText().toString());
        assertEquals("07:45", ((EditText) activity.findViewById(R.id.birthtime_field)).getText().toString());
        SearchView.SearchAutoComplete text = activity.findViewById(androidx.appcompat.R.id.search_src_text);
        assertEquals("Athens, Attica, Greece", text.getText().toString());

        Spinner houses = activity.findViewById(R.id.dropdownHouseSystem);
        assertEquals("Placidus", houses.getSelectedItem());
        // With no house system saved before, Placidus is both the selected spinner item and the
        // stored value.
        assertEquals("Placidus", prefs.getString("housesystem", ""));
        // Clearing the flag first shows that the spinner change is what sets it again.
        prefs.edit().putBoolean("newbirthday", false).apply();
        // Index 1 of the spinner is Koch; the selection is delivered through the looper, hence the
        // idle before reading prefs.
        houses.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Koch", prefs.getString("housesystem", ""));
        assertTrue(prefs.getBoolean("newbirthday", false));

        activity.findViewById(R.id.checkbox_with_without_moon).performClick();
        activity.findViewById(R.id.visible_translates_button).performClick();
        assertTrue(prefs.getBoolean("moonOpsi", false));
        assertTrue(prefs.getBoolean("buttonTranslateVisible", false));

        // The three arrays match by index: each checkbox container, the app's site list that fills
        // it, and the suffix added to a site name to form its preference key, so a transit site's
        // key is its name followed by active.
        int[] lists = {R.id.checkboxes_transiting, R.id.checkboxes_arxikes, R.id.checkboxes_connections};
        List<List<Site>> sites = Arrays.asList(app.transitSites, app.houseSites, app.synastrySites);
        String[] suffixes = {"active", "housesactive", "synastriasactive"};
        for (int k = 0; k < 3; k++) {
            LinearLayout list = activity.findViewById(lists[k]);
            // One checkbox per site in list order, so child 0 carries the first site's name.
            assertEquals(sites.get(k).size(), list.getChildCount());
            CheckBox box = (CheckBox) list.getChildAt(0);
            String name = sites.get(k).get(0).getName();
            assertEquals(name, box.getText().toString());
            assertTrue(box.isChecked());
            box.performClick();
            // Reading with a default of true proves the click actually wrote false rather than
            // leaving the key absent.
            assertFalse(prefs.getBoolean(name + suffixes[k], true));
        }

        // Choosing a place in this screen's own search box overwrites the birthplace and
        // coordinates stored at the start of the test.
        pickPlace(activity, R.id.place_searchbox, "Madr", "Madrid");
        assertEquals("Madrid, Community of Madrid, Spain", prefs.getString("birthplace", ""));
        assertEquals(40.4168f, prefs.getFloat("birthplaceLat", 0), 1e-4);
        activity.findViewById(R.id.birthday_field).performClick();
        // Month 0 is January, so with the time set next the stored string becomes 02/01/1981
        // 23:05.
        setDate(1981, 0, 2);
        activity.findViewById(R.id.birthdtime_select_btn).performClick();
        setTime(23, 5);
        assertEquals("02/01/1981 23:05", prefs.getString("birthday", ""));
        waitFor(() -> "Europe/Madrid".equals(prefs.getString("zoneid", "")));

        // Pausing the screen after the birth data changed is what empties the dashboard messages.
        controller.pause();
        assertTrue(Saving.loadDashboardMessages(app).isEmpty());
    }

    @Test
    public void placeSearchErrorPaths() throws Exception {
        // Counts hits on the local server to show when the adapter does and does not send a
        // request.
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free port; it is read back through getAddress when
        // photonUrl is rewritten.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", exchange -> {
            requests.incrementAndGet();
            String q = exchange.getRequestURI().getQuery();
            // Four features: two complete places and two lacking a name or a country, which the
            // adapter drops. Coordinates are in longitude, latitude order, so Athens gets latitude
            // 37.9838.
            byte[] body = ("{\"features\":["
                    + "{\"properties\":{\"name\":\"Athens\",\"country\":\"Greece\",\"state\":\"Attica\"},"
                    + "\"geometry\":{\"coordinates\":[23.7275,37.9838]}},"
                    + "{\"properties\":{\"country\":\"Greece\"},\"geometry\":{\"coordinates\":[1.0,2.0]}},"
                    + "{\"properties\":{\"name\":\"Nowhere\"},\"geometry\":{\"coordinates\":[1.0,2.0]}},"
                    + "{\"properties\":{\"name\":\"Lisbon\",\"country\":\"Portugal\"},"
                    + "\"geometry\":{\"coordinates\":[-9.1393,38.7223]}}]}").getBytes(StandardCharsets.UTF_8);
            // A query starting with Fail gets status 500 with length -1, which for HttpServer
            // means no body; any other query gets 200 and the JSON above.
            exchange.sendResponseHeaders(q.startsWith("q=Fail") ? 500 : 200, q.startsWith("q=Fail") ? -1 : body.length);
            if (!q.startsWith("q=Fail")) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            prefs.edit().putString("photonUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/").apply();
            List<MySearchPlaceModel> shown = new ArrayList<>();
            AutoCompleteAdapterOnline adapter = new AutoCompleteAdapterOnline(app, R.layout.simple_searchitem, shown);

            // A two-letter query sends no request and yields no items.
            filter(adapter, "At");
            assertEquals(0, requests.get());
            assertEquals(0, adapter.getCount());

            filter(adapter, "Athe");
            assertEquals(1, requests.get());
            // Two of the four features survive; Lisbon has no state, so its region is the empty
            // string.
            assertEquals(2, adapter.getCount());
            assertEquals("Athens", adapter.getItem(0).name);
            assertEquals("Attica", adapter.getItem(0).region);
            assertEquals(37.9838, adapter.getItem(0).latitude, 1e-9);
            assertEquals("Lisbon", adapter.getItem(1).name);
            assertEquals("", adapter.getItem(1).region);

            // The failed request is still counted, and the adapter keeps the two earlier results
            // instead of clearing them.
            filter(adapter, "Failing");
            assertEquals(2, requests.get());
            assertEquals(2, adapter.getCount());
        } finally {
            server.stop(0);
        }
    }

    /**
     * The listener sets done[0], an array cell because a lambda cannot assign a local variable; it
     * runs on the main looper, which waitFor keeps idling.
     */
    private static void filter(AutoCompleteAdapterOnline adapter, String text) throws InterruptedException {
        boolean[] done = {false};
        adapter.getFilter().filter(text, count -> done[0] = true);
        waitFor(() -> done[0]);
    }
}
