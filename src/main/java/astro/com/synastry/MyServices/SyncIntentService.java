/*
 * IntentService that, for each intent it receives, recomputes transits and posts a notification
 * for the first enabled aspect only. The notification opens MainActivity. Because showNotification
 * always posts with id 1, each new post replaces the previous one.
 */
package astro.com.synastry.MyServices;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.MainActivity;
import astro.com.synastry.MyModels.Dieleusi;
import astro.com.synastry.MyModels.OuranosModel;
import astro.com.synastry.R;

import java.util.List;

public class SyncIntentService extends IntentService
{

    public SyncIntentService() {
        super(null);
    }

    public void showNotification(Context context, String title, String desc) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = new NotificationChannel("synastry_id_01", "Syastry Notifications", NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.setVibrationPattern(new long[]{0, 100, 100, 100, 100, 100});
        notificationChannel.enableVibration(true);
        notificationManager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, notificationChannel.getId());
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The request code is the current time truncated to an int, so successive calls usually
        // get distinct PendingIntents. No extras are attached, so no update flag is needed.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), mainIntent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH).setSmallIcon(R.drawable.ic_statusbar).setContentTitle(title).setContentText(desc).setContentIntent(pendingIntent);

        Notification notification = mBuilder.build();
        // Every post uses the fixed id 1, and SyncService posts with the same id, so a
        // notification from either class replaces the other's.
        notificationManager.notify(1, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent)  {
        AstroApplication app = (AstroApplication) getApplicationContext();
        List<Dieleusi> aspects;
        OuranosModel ouranosModel = app.computeTransits();

        aspects = ouranosModel.aspects;
        for (Dieleusi dieleusi: aspects){
            if(!dieleusi.isEnabled()) continue;
            // Requires at least one explanation, because the first one becomes the notification
            // text.
            showNotification(app, dieleusi.describe(),  dieleusi.getExplanations().get(0).getText());
            // Returning after the first enabled aspect caps the output at one notification per
            // intent. No notification is posted when no aspect is enabled.
            return;
        }

    }
}
