/*
 * Schedules the repeating daily reminder alarm as background work, for example when BootReceiver
 * enqueues it after boot. onHandleWork checks the enabled preference before scheduling.
 * scheduleDailyAlarm then builds the next trigger time from the stored hour and minute and
 * registers a daily RTC_WAKEUP alarm that broadcasts to AlarmNotificationReceiver.
 */
package helium.wordoftheday.learnenglish.vocab;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import java.util.Calendar;

public class AlarmstartService extends JobIntentService {

    AppPreferences prefs;

    public static void enqueue(Context context, Intent intent) {
        // Job id 1 identifies this work to JobIntentService.
        JobIntentService.enqueueWork(context, AlarmstartService.class, 1, intent);
    }

    private void scheduleDailyAlarm() {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar now = Calendar.getInstance();

        Calendar calendar = Calendar.getInstance();
        // Seconds and milliseconds keep the current values; e.g. now 09:30:15 with preference
        // 08:00 gives today 08:00:15, which is before now, so it moves to tomorrow.
        calendar.set(Calendar.HOUR_OF_DAY, getPrefs().getNotificationHour());
        calendar.set(Calendar.MINUTE,getPrefs().getNotificationMinute());

        // If today's reminder time has already passed, start tomorrow
        if(now.after(calendar)) {
            calendar.add(Calendar.DATE, 1);
        }

        Intent intent = new Intent(getApplicationContext(), AlarmNotificationReceiver.class);
        // Request code 1000 with the same intent matches the earlier PendingIntent, so
        // rescheduling replaces the old alarm instead of adding a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 1000, intent, PendingIntent.FLAG_IMMUTABLE);

        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if(getPrefs().getAreNotificationsEnabled()) {
            scheduleDailyAlarm();
        }
    }

    /**
     * Created lazily on first use.
     */
    public AppPreferences getPrefs() {
        if(prefs==null) {
            prefs=new AppPreferences(getApplicationContext());
        }
        return prefs;
    }
}
