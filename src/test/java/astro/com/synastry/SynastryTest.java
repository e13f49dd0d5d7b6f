/*
 * Drives the couple-synastry flow under Robolectric, from the navigation drawer through the search
 * screen, the result list, the chart wheel and one aspect's explanation. It also checks that
 * stored birth data is read in each birth place's own time zone, and tests the orb and text rules
 * of Opsi.findSynastry directly. The helpers pass Intents between activities through a Parcel and
 * poll the main looper while background work finishes. They check computed ascendants against a
 * fresh MySwissEphemeris run, and count the colours of a rendered wheel. Each test starts from the
 * application that setUp fetches and shares its preferences and database.
 */
package astro.com.synastry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.ErwtikiSynastria.ErwtikiExplanationActivity;
import astro.com.synastry.ErwtikiSynastria.SynastriaResultActivity;
import astro.com.synastry.ErwtikiSynastria.SynastriaSearchActivity;
import astro.com.synastry.ErwtikiSynastria.SynastriaXartisActivity;
import astro.com.synastry.MyModels.Dieleusi;
import astro.com.synastry.MyModels.Opsi;
import astro.com.synastry.MyModels.Planet;
import astro.com.synastry.MyModels.SynastryModel;
import astro.com.synastry.Persons.PersonModel;
import astro.com.synastry.tools.MySwissEphemeris;
import astro.com.synastry.tools.Saving;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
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

/** Synastry between two people, from the drawer to the chart and an aspect's explanation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class SynastryTest {
    /**
     * Shared with the ascendant helper, which needs it to build a MySwissEphemeris, and with the
     * tests that read labels, sites, Opsi rows and the database through it.
     */
    private AstroApplication app;

    @Before
    public void setUp() {
        app = (AstroApplication) RuntimeEnvironment.getApplication();
        // Place suggestions in pickPlace come from the service this preference names, so it is set
        // before any activity is built.
        app.prefs.edit().putString("photonUrl", "http://127.0.0.1:2322/api/").apply();
    }

    /**
     * Polls a condition for up to 600 rounds of 50 ms, about 30 seconds, and fails the test if the
     * condition still does not hold after that.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Running the posted main-looper tasks on each round lets results handed back from
            // background threads reach the views the condition reads.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more here, so a timeout ends in an assertion failure
        // rather than a silent return.
        assertTrue(done.getAsBoolean());
    }

    /** The next activity of the given class started by from, passed through a Parcel as the system does. */
    private static Intent started(Activity from, Class<?> cls) throws InterruptedException {
        Intent[] found = {null};
        waitFor(() -> {
            // getNextStartedActivity removes each Intent it returns, so Intents for other classes
            // started earlier are consumed and dropped while the loop looks for the wanted one.
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; )
                if (cls.getName().equals(next.getComponent().getClassName())) found[0] = next;
            return found[0] != null;
        });
        Intent next = found[0];
        Parcel parcel = Parcel.obtain();
        // Writing the Intent to a Parcel and reading it back serializes its extras the way a real
        // activity start does, so an extra that cannot be parcelled fails here.
        next.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The copy is fully built before the parcel is recycled, so recycling cannot affect the
        // returned Intent.
        parcel.recycle();
        return copy;
    }

    private static void pickPlace(Activity activity, int searchViewId, String typed) throws Exception {
        // SearchView wraps an AutoCompleteTextView under the framework id search_src_text, and the
        // suggestion adapter is attached to that inner field.
        SearchView.SearchAutoComplete text = activity.findViewById(searchViewId).findViewById(R.id.search_src_text);
        text.requestFocus();
        text.setText(typed);
        // Suggestions arrive asynchronously after the text changes, so the drop-down is opened
        // only once the adapter holds at least one entry.
        waitFor(() -> text.getAdapter().getCount() > 0);
        text.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        // A tap on the first suggestion (SearchAutoComplete.performCompletion() does nothing).
        assertTrue(((ListPopupWindow) ReflectionHelpers.getField(text, "mPopup")).performItemClick(0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickDateTime(Activity activity, int dateId, int timeId, int y, int m, int d, int h, int min) {
        activity.findViewById(dateId).performClick();
        // The click opens the picker, and getLatestDialog returns the most recently shown dialog,
        // so each dialog is read right after the click that opens it.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so a month argument of 11 becomes the twelfth
        // month in the date field's text.
        date.updateDate(y, m, d);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(timeId).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(h, min);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the positive buttons posted, so the date and time fields already show the
        // new values when the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Computes a reference chart for a UTC moment and place with a fresh MySwissEphemeris, apart
     * from the activities. It returns the planet at index size() - 2 of the computed list, which
     * the tests compare with the same index in the model's lists. The month is zero-based, as in
     * Calendar.
     */
    private float ascendant(int y, int m, int d, int h, int min, double lon, double lat) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() removes the current time's seconds and milliseconds, so the moment is exactly
        // the given minute.
        utc.clear();
        utc.set(y, m, d, h, min);
        MySwissEphemeris chart = new MySwissEphemeris(app, utc, lon, lat);
        chart.calculate();
        return ((Planet) chart.planets.get(chart.planets.size() - 2)).getLongitude();
    }

    /**
     * Pixels of the drawn wheel: [0] first chart's colour and [1] second chart's colour outside the
     * outer circle (house cusp marks only), [2] anything but the fill near the centre (aspects only).
     */
    private static int[] wheelPixels(Bitmap shot, View wheel) {
        // The centre comes from the view's window position plus half its width. r lies 70 px
        // inside half the smaller side. For a wheel 800 px wide, r is 330: pixels farther than 334
        // px from the centre count as cusp marks, and pixels closer than 39.6 px count toward the
        // aspect total.
        int[] at = new int[2], n = new int[3];
        wheel.getLocationInWindow(at);
        float cx = at[0] + wheel.getWidth() / 2f, cy = at[1] + wheel.getWidth() / 2f;
        float r = Math.min(wheel.getWidth(), wheel.getHeight()) / 2f - 70;
        for (int y = 0; y < shot.getHeight(); y++)
            for (int x = 0; x < shot.getWidth(); x++) {
                double d = Math.hypot(x - cx, y - cy);
                int c = shot.getPixel(x, y);
                // Only exact matches of each chart's colour count, so anti-aliased edge pixels are
                // left out of [0] and [1].
                if (d > r + 4 && c == 0xFFFF8A65) n[0]++;
                if (d > r + 4 && c == 0xFF64B5F6) n[1]++;
                // Any pixel inside the central disc that differs from the fill colour counts, so
                // aspect lines of any colour are included.
                if (d < 0.12 * r && c != 0xFF1A1A2E) n[2]++;
            }
        return n;
    }

    /**
     * Walks the whole user flow with two places picked from suggestions, then checks the model
     * handed to the result screen and each screen the result leads to.
     */
    @Test
    public void twoBirthChartsGiveAspectsChartAndExplanation() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Choosing the drawer item starts SynastriaSearchActivity. That activity is then built by
        // hand from the parcelled Intent, because Robolectric does not launch started activities
        // itself.
        drawer.getMenu().performIdentifierAction(R.id.nav_erwtikosSynastria, 0);
        SynastriaSearchActivity search = Robolectric.buildActivity(SynastriaSearchActivity.class,
                started(main, SynastriaSearchActivity.class)).setup().visible().get();

        // Only a prefix is typed. The assertions below show the first suggestion resolves to the
        // full place name.
        pickPlace(search, R.id.first_place, "Athe");
        pickDateTime(search, R.id.et_firstDate, R.id.et_firstTime, 1990, 11, 25, 14, 30);
        pickPlace(search, R.id.second_place, "Madr");
        pickDateTime(search, R.id.secondDate, R.id.secondTime, 1985, 4, 3, 8, 15);
        assertEquals("Athens", search.firstPlace.name);
        assertEquals("Madrid", search.secondPlace.name);
        // The picker was given month index 11, and the field shows 12, because the displayed month
        // is one-based.
        assertEquals("25/12/1990 14:30", text(search, R.id.et_firstDate) + " " + text(search, R.id.et_firstTime));
        assertEquals("03/05/1985 08:15", text(search, R.id.et_secondDate) + " " + text(search, R.id.et_secondTime));

        ArrayList<View> buttons = new ArrayList<>();
        // The Calculate button is found by its visible text, so a change to its label breaks this
        // lookup.
        search.getWindow().getDecorView().findViewsWithText(buttons, "Calculate", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        Intent toResult = started(search, SynastriaResultActivity.class);
        // The whole SynastryModel travels to the result screen as one Serializable extra.
        SynastryModel model = (SynastryModel) toResult.getSerializableExtra("synastryModel");

        // Local clock times in the places' zones: 12:30 UTC in Athens, 06:15 UTC (summer time) in Madrid.
        List<Planet> first = new ArrayList<>(model.userPlanets), second = new ArrayList<>(model.askerPlanets);
        // A 1-degree tolerance compares the model's entry at index size() - 2 with the reference
        // ascendant for the UTC moment.
        assertEquals(ascendant(1990, 11, 25, 12, 30, 23.7275, 37.9838), first.get(first.size() - 2).getLongitude(), 1.0);
        assertEquals(ascendant(1985, 4, 3, 6, 15, -3.7038, 40.4168), second.get(second.size() - 2).getLongitude(), 1.0);
        assertEquals(12, model.userHouses.size());
        assertEquals(12, model.askerHouses.size());
        assertFalse(model.aspects.isEmpty());
        for (Object o : model.aspects) {
            Dieleusi d = (Dieleusi) o;
            // Every synastry aspect starts disabled, and its orb stays within the aspect type's
            // synastry limit, with 1e-3 of slack for float rounding.
            assertFalse(d.isEnabled());
            assertTrue(Math.abs(d.getOrb()) <= d.getAspectType().getSynastryOrbLimit() + 1e-3);
            // Each first explanation text starts with "label aspect-name label:", built from the
            // application's labels for both planet ids.
            assertTrue(d.getExplanations().get(0).getText().startsWith(app.getLabel(d.getFirstPlanet().getPlanetId())
                    + " " + d.getAspectType().getName() + " " + app.getLabel(d.getSecondPlanet().getPlanetId()) + ":"));
        }

        SynastriaResultActivity result = Robolectric.buildActivity(SynastriaResultActivity.class, toResult)
                .setup().visible().get();
        RecyclerView list = result.findViewById(R.id.recylcer_view);
        assertEquals(model.aspects.size(), list.getAdapter().getItemCount());
        // The result activity was made visible, so the RecyclerView has been laid out and position
        // 0 has a bound view holder.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        Dieleusi top = (Dieleusi) model.aspects.get(0);
        // The first row's title is top.describe(), so the list keeps the model's order.
        assertEquals(top.describe(), ((TextView) row.findViewById(R.id.titleText)).getText().toString());

        // The menu item starts the chart activity, and its Intent is taken from the result
        // activity's queue of started activities.
        shadowOf(result).clickMenuItem(R.id.action_search_xarti);
        Activity chart = Robolectric.buildActivity(SynastriaXartisActivity.class,
                started(result, SynastriaXartisActivity.class)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = chart.getWindow().getDecorView();
        // The decor view is drawn into a bitmap in native graphics mode, so the wheel's real
        // pixels can be counted.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        int[] pixels = wheelPixels(shot, ((ViewGroup) chart.findViewById(R.id.layoutChart)).getChildAt(0));
        // More than 500 pixels in each chart's colour outside the circle and more than 50 non-fill
        // pixels at the centre show that both charts' cusps and the aspects were drawn.
        assertTrue(pixels[0] > 500 && pixels[1] > 500 && pixels[2] > 50);

        // The chart Intent has already been consumed from the queue, so the next
        // ExplanationActivity Intent comes from this row click.
        row.performClick();
        AppCompatActivity explanation = Robolectric.buildActivity(ErwtikiExplanationActivity.class,
                started(result, ErwtikiExplanationActivity.class)).setup().visible().get();
        assertEquals(top.describe(), explanation.getSupportActionBar().getTitle().toString());
        RecyclerView texts = explanation.findViewById(R.id.list_explanations);
        View first0 = texts.findViewHolderForAdapterPosition(0).itemView;
        // Position 0 of the explanation list shows the first explanation text of the same aspect.
        assertEquals(top.getExplanations().get(0).getText(), ((TextView) first0.findViewById(R.id.textExplanationTitle)).getText().toString());
    }

    /**
     * Prefilled births must be read in their own zones. The device default zone is forced to UTC
     * so that it differs from both birth places, and the finally block restores it for later
     * tests.
     */
    @Test
    public void prefilledBirthsAreReadInTheirOwnZonesAndPlaces() throws Exception {
        TimeZone device = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // These preferences hold the user's own birth for the first person, with its zone id
            // and coordinates. The single saved person fills the second person.
            app.prefs.edit().putString("birthday", "08/07/1992 06:40").putString("zoneid", "Asia/Tokyo")
                    .putFloat("birthplaceLat", 35.6762f).putFloat("birthplaceLong", 139.6503f).apply();
            PersonModel lena = new PersonModel();
            lena.birthDateTime = "14/02/1978 23:10";
            lena.latitude = 52.52f;
            lena.longitude = 13.405f;
            Saving.savePersons(app, List.of(lena));
            SynastriaSearchActivity search = Robolectric.buildActivity(SynastriaSearchActivity.class).setup().visible().get();
            // The fields show the stored local clock times unchanged, not times converted into the
            // device zone.
            assertEquals("08/07/1992 06:40", text(search, R.id.et_firstDate) + " " + text(search, R.id.et_firstTime));
            assertEquals("14/02/1978 23:10", text(search, R.id.et_secondDate) + " " + text(search, R.id.et_secondTime));

            // Calling calculate directly with a null View runs the same path as the button.
            search.calculate(null);
            SynastryModel model = (SynastryModel) started(search, SynastriaResultActivity.class).getSerializableExtra("synastryModel");
            // 21:40 UTC in Tokyo; 22:10 UTC at the saved person's place, Berlin; no seconds.
            List<Planet> first = new ArrayList<>(model.userPlanets), second = new ArrayList<>(model.askerPlanets);
            // Tokyo is UTC+9, so 06:40 local time on the 8th is 21:40 UTC on the 7th, passed as
            // month index 6. The tight 0.02-degree tolerance also shows that no seconds were
            // added.
            assertEquals(ascendant(1992, 6, 7, 21, 40, 139.6503, 35.6762), first.get(first.size() - 2).getLongitude(), 0.02);
            // Berlin is UTC+1 in February, so 23:10 local time on the 14th is 22:10 UTC on the
            // same day.
            assertEquals(ascendant(1978, 1, 14, 22, 10, 13.405, 52.52), second.get(second.size() - 2).getLongitude(), 0.02);

            // After a calculation, picking a new date and time for the second person still updates
            // its fields. Month index 7 shows as 08.
            pickDateTime(search, R.id.et_secondDate, R.id.et_secondTime, 1995, 7, 9, 19, 20);
            assertEquals("09/08/1995 19:20", text(search, R.id.et_secondDate) + " " + text(search, R.id.et_secondTime));
        } finally {
            TimeZone.setDefault(device);
        }
    }

    /**
     * Calls Opsi.findSynastry directly on the first Opsi loaded by the application, which the test
     * treats as the conjunction. Two planets are 5 degrees apart.
     */
    @Test
    public void findSynastryUsesSynastryOrbStartsDisabledAndDropsEmptyTexts() {
        Opsi conjunction = app.opsis.get(0);
        assertEquals(8.0f, conjunction.getSynastryOrbLimit(), 0);
        Planet sun = new Planet(0, "Sun", 100), moon = new Planet(10, "Moon", 105);

        // 5 degrees: inside the synastry orb; the first person's planet comes first.
        Dieleusi d = conjunction.findSynastry(sun, moon, 5, app);
        assertFalse(d.isEnabled());
        assertEquals(1, d.getExplanations().size());
        assertEquals("Sun Conjunction Moon: one person's Sun blends with the other person's Moon.",
                d.getExplanations().get(0).getText());
        // Each explanation keeps the source it came from, here the first synastry source.
        assertEquals(app.synastrySites.get(0), d.getExplanations().get(0).getSite());
        assertNotNull(conjunction.findSynastry(sun, moon, 8, app));
        assertNull(conjunction.findSynastry(sun, moon, 8.1, app));

        // Replacing the stored text for the ordered pair (0, 10) with the placeholder makes
        // findSynastry drop that text. The explanations are then empty, not a list holding the
        // placeholder.
        app.db.databaseHelper.getWritableDatabase().execSQL(
                "UPDATE synastry_texts SET explanation = ? WHERE planetid = ? AND planetid2 = ?",
                new Object[]{"No Description yet", 0, 10});
        assertTrue(conjunction.findSynastry(sun, moon, 5, app).getExplanations().isEmpty());
        // Texts are keyed by ordered planet pair. With the planets swapped, the row for (10, 0) is
        // still read, so one explanation remains.
        assertEquals(1, conjunction.findSynastry(moon, sun, 5, app).getExplanations().size());

        // A source switched off under its name plus "synastriasactive" gives no text for the
        // remaining pair either.
        app.prefs.edit().putBoolean(app.synastrySites.get(0).getName() + "synastriasactive", false).apply();
        assertTrue(conjunction.findSynastry(moon, sun, 5, app).getExplanations().isEmpty());
    }
}
