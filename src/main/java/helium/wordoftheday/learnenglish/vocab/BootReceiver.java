package helium.wordoftheday.learnenglish.vocab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the service that schedules the notification alarm.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms are lost on reboot, so scheduling is repeated through the work queue.
        AlarmstartService.enqueue(context, new Intent());

    }
}
