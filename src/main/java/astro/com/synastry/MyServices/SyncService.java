/*
 * Started (not bound) service that does the same work as SyncIntentService on each start command:
 * it recomputes transits and notifies about the first enabled aspect. The notification opens
 * MainActivity and always uses id 1, so each new post replaces the last. Service callbacks run on
 * the main thread, so computeTransits runs there too.
 */
package astro.com.synastry.MyServices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.MainActivity;
import astro.com.synastry.MyModels.Dieleusi;
import astro.com.synastry.MyModels.OuranosModel;
import astro.com.synastry.R;

public class SyncService extends Service
{

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service only works through start commands.
        return null;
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
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), mainIntent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH).setSmallIcon(R.drawable.ic_statusbar).setContentTitle(title).setContentText(desc).setContentIntent(pendingIntent);

        Notification notification = mBuilder.build();
        notificationManager.notify(1, notification);
    }

    @Override
    public void onCreate() {
    }
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Catches any exception, such as an aspect with no explanations, prints it and still
        // returns START_STICKY.
        try {
            AstroApplication app = (AstroApplication) getApplicationContext();
            OuranosModel ouranosModel = app.computeTransits();
            for (Dieleusi dieleusi: ouranosModel.aspects){
                if(dieleusi.isEnabled()) {
                    showNotification(app, dieleusi.describe(), dieleusi.getExplanations().get(0).getText());
                    // Stopping at the first enabled aspect limits output to one notification per
                    // start command.
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After the system kills the service, START_STICKY makes it recreate the service and call
        // onStartCommand again, possibly with a null intent. That intent is never read here.
        return START_STICKY;
    }
}
