/*
 * Covers the third tab and the background work it controls. The reminder switch asks for
 * notification permission and queues a job that sets a daily alarm. The alarm's receiver posts a
 * reminder only with that permission. The widget's row factory is fed by the server. The consent
 * switches are saved on request. Checks read fresh AppPreferences objects, so they see what was
 * stored, not screen state. fillInIntent reads a widget row's click intent from private
 * RemoteViews fields by reflection.
 */
package helium.wordoftheday.learnenglish.vocab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import helium.wordoftheday.learnfrench.bonjour.vocab.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class MoreTabTest extends AppTestBase {

    private NewMainActivity openMore() throws Exception {
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        // The tab's views exist only once its page is attached, so this waits for the reminder
        // switch.
        waitUntil(main, () -> main.findViewById(R.id.notificationSwitch) != null);
        return main;
    }

    @Test
    public void reminderSwitchSchedulesAndCancelsTheDailyAlarm() throws Exception {
        NewMainActivity main = openMore();
        // The expected default time, 05:00 PM, matches the 17:00 alarm checked further down.
        assertEquals("05:00 PM Edit", ((TextView) main.findViewById(R.id.notificationTimeText)).getText().toString());
        Switch reminder = main.findViewById(R.id.notificationSwitch);

        // The first switch-on asks for the notification permission before enabling anything.
        reminder.performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // A denial under request code 1001 turns the switch back off and stores nothing enabled.
        main.onRequestPermissionsResult(1001, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(reminder.isChecked());
        assertFalse(new AppPreferences(app).getAreNotificationsEnabled());

        reminder.performClick();
        // The permission is granted on the app before the result arrives, so the activity's own
        // permission check also passes.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main.onRequestPermissionsResult(1001, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(reminder.isChecked());
        assertTrue(new AppPreferences(app).getAreNotificationsEnabled());
        // Enabling queues a job for AlarmstartService rather than setting the alarm at once.
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
                .anyMatch(job -> job.getService().getClassName().equals(AlarmstartService.class.getName())));

        // The queued work schedules the alarm at the stored time, tomorrow if it has passed.
        AlarmstartService service = Robolectric.buildService(AlarmstartService.class).create().get();
        // The queued work is run directly instead of through the job scheduler.
        service.onHandleWork(new Intent());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(17, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // Example: if it is already past 17:00 today, the trigger falls at 17:00 tomorrow, still
        // in the future.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // Switching off clears the stored flag and cancels the alarm, leaving none scheduled.
        reminder.performClick();
        assertFalse(new AppPreferences(app).getAreNotificationsEnabled());
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void reminderIsPostedOnlyWithThePermission() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The daily alarm's broadcast, as Android sends it to the manifest's receiver.
        app.sendBroadcast(new Intent(app, AlarmNotificationReceiver.class));
        // The broadcast reaches the receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.sendBroadcast(new Intent(app, AlarmNotificationReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());
        // The reminder is posted on a channel named "Daily Reminder", looked up by its fixed id.
        assertEquals("Daily Reminder", notifications.getNotificationChannel("dadf6292-757f-4052-abce-d4a797a36e69").getName().toString());
        // Tapping the reminder opens the main screen with CLEAR_TASK, so it starts a fresh task.
        Intent opens = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(NewMainActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue((opens.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void widgetRowsComeFromTheServerCappedAtSeven() throws Exception {
        WordWidgetService service = Robolectric.buildService(WordWidgetService.class).create().get();
        RemoteViewsService.RemoteViewsFactory rows = service.onGetViewFactory(new Intent());
        rows.onCreate();
        // onDataSetChanged loads the rows; onCreate must come first.
        rows.onDataSetChanged();
        assertEquals(7, rows.getCount());

        // Checks the first and last of the seven rows.
        for (int position : new int[]{0, 6}) {
            RemoteViews row = rows.getViewAt(position);
            // Inflating the row gives real views, so the shown title can be compared with the
            // extra.
            android.view.View view = row.apply(app, new FrameLayout(app));
            Intent fillIn = fillInIntent(row);
            assertTrue(fillIn.getBooleanExtra("openedFromWidget", false));
            assertEquals(((TextView) view.findViewById(R.id.titleTextView)).getText().toString(), fillIn.getStringExtra("title"));
            // Gradients cycle from 1 to 5: position 0 gives 1, position 6 gives 2.
            assertEquals(position % 5 + 1, fillIn.getIntExtra("gradientValue", 0));
        }

        // A tapped row reaches the main screen, which opens that word with its description decoded.
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class, new Intent().putExtras(fillInIntent(rows.getViewAt(0)))).setup().get();
        // Opened from a widget row, the main screen starts the word's detail screen at once.
        Intent word = shadowOf(main).getNextStartedActivity();
        assertEquals(WordDetailActivity.class.getName(), word.getComponent().getClassName());
        assertTrue(word.getStringExtra("description").startsWith("<p><b>bonjour</b>"));

        // A failed load keeps the rows it had.
        server.stop();
        // The server is stopped, so this reload fails, yet the count stays at seven.
        rows.onDataSetChanged();
        assertEquals(7, rows.getCount());
    }

    /** The fill-in intent a row's click action carries. */
    private static Intent fillInIntent(RemoteViews row) throws Exception {
        // Reflection reads the row's private action list and the RemoteResponse's fill-in intent
        // field.
        Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        Field fillIn = RemoteViews.RemoteResponse.class.getDeclaredField("mFillIntent");
        fillIn.setAccessible(true);
        // Every field of every action is scanned. The first field holding a RemoteResponse is
        // taken as the row's click, and its fill-in intent is returned. Null means no action
        // carried one.
        for (Object action : (List<?>) actions.get(row)) {
            for (Field field : action.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                if (field.get(action) instanceof RemoteViews.RemoteResponse) {
                    return (Intent) fillIn.get(field.get(action));
                }
            }
        }
        return null;
    }

    @Test
    public void consentSaveAppliesAndStoresEachChoice() throws Exception {
        NewMainActivity main = openMore();
        // Both consent switches start on; turning both off and saving must store each choice.
        Switch crashReports = main.findViewById(R.id.fabricSwitch);
        Switch analytics = main.findViewById(R.id.firebaseSwitch);
        assertTrue(crashReports.isChecked());
        assertTrue(analytics.isChecked());
        crashReports.setChecked(false);
        analytics.setChecked(false);
        main.findViewById(R.id.saveButton).performClick();

        assertEquals("Preferences Saved!", ShadowToast.getTextOfLatestToast());
        AppPreferences preferences = new AppPreferences(app);
        assertFalse(preferences.getIsFabricEnabled());
        assertFalse(preferences.getIsFirebaseAnalyticsEnabled());
        // Messaging is also stored off and its auto-init is disabled, though no messaging switch
        // is touched; preference-based ads stay on.
        assertFalse(preferences.getIsFirebaseMessagingEnabled());
        assertTrue(preferences.getIsPreferenceBasedAdsEnabled());
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }
}
