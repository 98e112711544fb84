/*
 * Wraps a channel id and display name into a new Android NotificationChannelGroup.
 */
package app.feed;

import android.app.NotificationChannelGroup;

public final class NotificationGroupFactory {

    public static NotificationChannelGroup createChannelGroup(String id, CharSequence name) {
        return new NotificationChannelGroup(id, name);
    }
}
