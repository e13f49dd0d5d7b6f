/*
 * Reschedules the sync alarm through SyncBroadcastReceiver on any broadcast received; the intent's
 * action is not checked.
 */
package astro.com.synastry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import astro.com.synastry.MyServices.SyncBroadcastReceiver;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SyncBroadcastReceiver.scheduleAlarm(context);
    }
}
