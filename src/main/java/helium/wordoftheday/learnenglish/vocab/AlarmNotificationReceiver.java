/*
 * Builds and posts the daily reminder notification each time the alarm broadcast arrives.
 * onReceive first makes sure the high-importance channel and its group exist (API 26+ only). It
 * then builds a big-picture notification whose tap opens NewMainActivity with an
 * "openedFromNotification" extra. The notification is posted only when notification permission is
 * granted, and the analytics event is logged after posting. The channel id string appears in both
 * methods and has to match, or the notification would target a channel that was never created.
 */
package helium.wordoftheday.learnenglish.vocab;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.feed.NotificationGroupFactory;

import com.google.firebase.analytics.FirebaseAnalytics;

import helium.wordoftheday.learnfrench.bonjour.vocab.R;

public class AlarmNotificationReceiver extends BroadcastReceiver {

    private void createChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same id names both the channel and its group, and it must stay equal to the id
            // used in onReceive.
            String channelId = "dadf6292-757f-4052-abce-d4a797a36e69";

            String name = "Daily Reminder";
            String description = "Daily Reminder for new words";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            NotificationChannelGroup group = NotificationGroupFactory.createChannelGroup(channelId,
                    "Daily Reminder");
            notificationManager.createNotificationChannelGroup(group);

            // The group id passed here is the channel id, which works because the group was
            // registered with that same id just above.
            channel.setGroup(channelId);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs on every broadcast; re-registering an existing channel id does not reset the
        // importance the user may have changed.
        createChannel(context);

        String channelId = "dadf6292-757f-4052-abce-d4a797a36e69";

        Intent notifIntent = new Intent(context, NewMainActivity.class);
        notifIntent.putExtra("openedFromNotification", true);
        // NEW_TASK is needed because the activity starts from a receiver context, and CLEAR_TASK
        // replaces any task the app already has open.
        notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Fixed request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across days and
        // refreshes its extras; from API 31 a mutability flag must be given explicitly.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap image = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.wotd_big_picture);

        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                .bigPicture(image)
                .setSummaryText("It's time to learn new French words. Open now to know today's 'word(s) of the day' from top dictionaries.");


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("Today's Word of the Day is . . . . . . ")
                .setContentIntent(pendingIntent)
                .setContentText("It's time to learn new French words. Open now to know today's 'word(s) of the day' from top dictionaries.")
                .setStyle(style)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX);



        // Get the NotificationManager service
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Without the permission the method returns here, so neither the notification nor the
        // analytics event is produced.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The fixed id 1000 makes each day's notification replace the previous one if it is still
        // showing.
        notificationManagerCompat.notify(1000,builder.build());

        FirebaseAnalytics mfirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Logged only after notify, so the event counts notifications actually posted.
        mfirebaseAnalytics.logEvent("local_notif_shown", null);
    }
}
