package astro.com.synastry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import astro.com.synastry.Explanation.ExplanationActivity;
import astro.com.synastry.Main.DialogFilter.UncheckedPlanets;
import astro.com.synastry.MyModels.Dieleusi;
import astro.com.synastry.MyServices.SyncBroadcastReceiver;
import astro.com.synastry.MyServices.SyncIntentService;
import astro.com.synastry.MyServices.SyncService;
import astro.com.synastry.tools.Saving;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The hourly check: the main screen and boot set the alarm an hour ahead; a delivered
 * alarm sets the next one and notifies each new aspect the filters let through, once; the two
 * services notify when started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class BackgroundCheckTest {
    private static final long HOUR = 60 * 60 * 1000;
    private AstroApplication app;
    private NotificationManager nm;

    @Before
    public void saveBirthData() {
        app = (AstroApplication) RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("birthday", "25/12/1990 14:30").putString("birthplace", "Athens")
                .putFloat("birthplaceLat", 37.9838f).putFloat("birthplaceLong", 23.7275f)
                .putString("zoneid", "Europe/Athens").commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The single alarm, set at or after `before` to fire SyncBroadcastReceiver an hour later. */
    private Intent alarmAnHourAhead(long before) {
        long after = System.currentTimeMillis();
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + HOUR && alarm.getTriggerAtMs() <= after + HOUR);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SyncBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
        return fired;
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private List<String> postedTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) titles.add(title(n));
        Collections.sort(titles);
        return titles;
    }

    @Test
    public void mainScreenSetsTheCheckAnHourAhead() throws Exception {
        long before = System.currentTimeMillis();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        alarmAnHourAhead(before);
        // Let the screen's own transit computation end before the next test uses the ephemeris.
        for (int i = 0; i < 600 && main.ouranosModel == null; i++) Thread.sleep(50);
    }

    @Test
    public void bootThenAlarmNotifiesEachNewAspectOnce() throws Exception {
        // The Ascendant and Midheaven move a degree in four minutes: unchecked in the daily filter
        // so that no aspect of theirs can begin between the runs below.
        UncheckedPlanets daily = Saving.loadUncheckedPlanetsDaily(app);
        daily.uncheckedMainPlanets.addAll(List.of(11, 12));
        Saving.saveDailyTransitPlanets(app, daily);

        long before = System.currentTimeMillis();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent fired = alarmAnHourAhead(before);

        before = System.currentTimeMillis();
        new SyncBroadcastReceiver().onReceive(app, fired);
        alarmAnHourAhead(before);

        // Every aspect found is saved as shown; each one with no planet unchecked in the daily or
        // impactful filter has its own notification, opening its explanation.
        List<Dieleusi> saved = Saving.loadDieleuseis(app);
        UncheckedPlanets impactful = Saving.loadUncheckedPlanetsImpactful(app);
        List<String> expected = new ArrayList<>();
        Dieleusi again = null;
        for (Dieleusi d : saved) {
            assertFalse(d.isEnabled());
            int first = d.getFirstPlanet().getPlanetId(), second = d.getSecondPlanet().getPlanetId();
            if (!daily.uncheckedMainPlanets.contains(first) && !impactful.uncheckedMainPlanets.contains(first)
                    && !daily.uncheckedSecondaryPlanets.contains(second) && !impactful.uncheckedSecondaryPlanets.contains(second)) {
                expected.add(d.describe());
                again = d;
            }
        }
        assertNotNull(again);
        assertTrue(expected.size() < saved.size());
        Collections.sort(expected);
        assertEquals(expected, postedTitles());
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(ExplanationActivity.class.getName(), open.getComponent().getClassName());
            Dieleusi shown = (Dieleusi) open.getSerializableExtra("dieleusi");
            assertEquals(title(n), shown.describe());
            assertEquals(shown.getExplanations().get(0).getText(), text(n));
        }
        // A tap opens the explanation screen of that aspect.
        Notification tapped = shadowOf(nm).getAllNotifications().get(0);
        tapped.contentIntent.send();
        AppCompatActivity explanation = Robolectric.buildActivity(ExplanationActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().visible().get();
        assertEquals(title(tapped), explanation.getSupportActionBar().getTitle().toString());

        // Next run: aspects already shown are not notified again; one missing from the saved list
        // counts as new and is.
        saved.remove(again);
        Saving.saveDieleuseis(app, saved);
        nm.cancelAll();
        new SyncBroadcastReceiver().onReceive(app, fired);
        assertEquals(List.of(again.describe()), postedTitles());
    }

    @Test
    public void startedServicesNotifyTheFirstEnabledAspect() throws Exception {
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        checkFirstAspectNotified();

        nm.cancelAll();
        // onStartCommand hands the intent to the service's worker thread.
        Robolectric.buildIntentService(SyncIntentService.class, new Intent(app, SyncIntentService.class)).create().startCommand(0, 1);
        for (int i = 0; i < 600 && shadowOf(nm).size() == 0; i++) Thread.sleep(50);
        checkFirstAspectNotified();
    }

    private void checkFirstAspectNotified() {
        // Nothing was shown before, so the first aspect computed (saved with the model) is enabled.
        Dieleusi first = Saving.loadOuranos(app).aspects.get(0);
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(first.describe(), title(n));
        assertEquals(first.getExplanations().get(0).getText(), text(n));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
