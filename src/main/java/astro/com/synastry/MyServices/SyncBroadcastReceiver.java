/*
 * Runs an hourly alarm chain that recomputes transits and posts a notification for each enabled
 * aspect whose planets pass the user's unchecked-planet lists. A first call to scheduleAlarm
 * starts the chain, and onReceive calls it again on every broadcast so the next alarm is already
 * booked. onReceive then filters the aspects, calls showNotification for each one that passes,
 * marks every enabled aspect disabled and saves the whole list. Each notification opens
 * ExplanationActivity with its own aspect attached.
 */
package astro.com.synastry.MyServices;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Explanation.ExplanationActivity;
import astro.com.synastry.Main.DialogFilter.UncheckedPlanets;
import astro.com.synastry.MyModels.Dieleusi;
import astro.com.synastry.MyModels.OuranosModel;
import astro.com.synastry.R;
import astro.com.synastry.tools.Saving;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SyncBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Sets a one-shot alarm one hour ahead. RTC_WAKEUP wakes the device, and setAndAllowWhileIdle
     * lets the alarm fire in Doze. Request code 0 yields an equal PendingIntent on every call, so
     * a new call replaces the pending alarm rather than adding a second one.
     */
    public static void scheduleAlarm(Context context){
        long alarmTime = System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SyncBroadcastReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pi);
    }

    /**
     * id serves as both the notification id and the PendingIntent request code, so posting the
     * same id again replaces the earlier notification.
     */
    public void showNotification(int id, Context context, String title, String desc, Dieleusi dieleusi) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel whose id already exists is allowed. The system keeps the first
        // settings and only updates the name and description, so rebuilding it on every call does
        // no harm.
        NotificationChannel notificationChannel = new NotificationChannel("synastry_id_01", "Syastry Notifications", NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        // The values alternate off and on durations in milliseconds: no delay, then three 100 ms
        // pulses separated by 100 ms gaps.
        notificationChannel.setVibrationPattern(new long[]{0, 100, 100, 100, 100, 100});
        notificationChannel.enableVibration(true);
        notificationManager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, notificationChannel.getId());
        Intent explanationIntent = new Intent(context, ExplanationActivity.class);
        explanationIntent.putExtra("dieleusi", dieleusi);
        // NEW_TASK is needed to start an activity from outside an activity. CLEAR_TASK replaces
        // whatever task the app already had.
        explanationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The notification id as request code gives each aspect its own PendingIntent, and
        // FLAG_UPDATE_CURRENT puts this aspect's "dieleusi" extra in it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, explanationIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel removes the notification when tapped. VISIBILITY_PRIVATE hides the title and
        // text on a secure lock screen.
        mBuilder.setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH).setSmallIcon(R.drawable.ic_statusbar).setContentTitle(title).setContentText(desc).setContentIntent(pendingIntent).setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        Notification notification = mBuilder.build();
        notificationManager.notify(id, notification);
    }
    @Override
    public void onReceive(Context context, Intent intent) {

        // Rescheduling comes first, so the hourly chain continues even if the work below throws.
        scheduleAlarm(context);

        AstroApplication app = (AstroApplication) context.getApplicationContext();
        OuranosModel ouranosModel = app.computeTransits();
        List<Dieleusi> aspects = ouranosModel.aspects;
        UncheckedPlanets impactfulPlanets = Saving.loadUncheckedPlanetsImpactful(app);
        UncheckedPlanets dailyPlanets = Saving.loadUncheckedPlanetsDaily(app);

        // Both lists are merged only for contains checks, so a planet id listed twice is harmless.
        List<Integer> mainPlanetIds = Stream.concat(impactfulPlanets.uncheckedMainPlanets.stream(), dailyPlanets.uncheckedMainPlanets.stream()).collect(Collectors.toList());
        List<Integer> secondaryPlanetIds = Stream.concat(impactfulPlanets.uncheckedSecondaryPlanets.stream(), dailyPlanets.uncheckedSecondaryPlanets.stream()).collect(Collectors.toList());
        for (Dieleusi dieleusi: aspects){
            if(!dieleusi.isEnabled()) continue;
            // An aspect is posted only when its first planet is absent from the main list and its
            // second planet is absent from the secondary list. If either planet is listed, the
            // aspect is skipped.
            if (!mainPlanetIds.contains(dieleusi.getFirstPlanet().getPlanetId()) && !secondaryPlanetIds.contains(dieleusi.getSecondPlanet().getPlanetId())) {
                // Example: planet ids 1 and 3 with aspect index 2 give notification id 10302.
                int notId = dieleusi.getFirstPlanet().getPlanetId() * 10000 + dieleusi.getSecondPlanet().getPlanetId() * 100;
                // Requires at least one explanation, because the first one becomes the
                // notification text.
                showNotification(notId + dieleusi.getAspectType().getIndex(), app, dieleusi.describe(), dieleusi.getExplanations().get(0).getText(), dieleusi);
            }
           // Runs for every enabled aspect, whether it was posted or filtered out, before the list
           // is saved below.
           dieleusi.setEnabled(false);
        }
        Saving.saveDieleuseis(app, aspects);
    }
}
