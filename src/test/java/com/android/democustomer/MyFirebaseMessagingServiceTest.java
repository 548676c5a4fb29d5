/*
 * Robolectric tests that feed MyFirebaseMessagingService RemoteMessages built from data key-value
 * pairs, then read back the notifications it posts and the intents those notifications open. A
 * FUGU push in either letter case, a notification message keyed by gcm.n.* and a message with only
 * a campaign key each post a notification. Its intent starts MainActivity with FROM_PUSH set to 1.
 */
package com.android.democustomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /** The notifications that a message with these data keys posts. */
    List<Notification> receive(String... keysAndValues) {
        // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Earlier notifications are cleared so the returned list holds only what this message
        // posted.
        notificationManager.cancelAll();
        service.onMessageReceived(new RemoteMessage(bundle));
        return shadowOf(notificationManager).getAllNotifications();
    }

    static Intent opened(Notification notification) {
        // The shadow returns the intent that the notification's PendingIntent was made from.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // A default of -1 makes a missing FROM_PUSH extra fail the check.
        assertEquals(1, intent.getIntExtra("FROM_PUSH", -1));
        return intent;
    }

    @Test
    public void fuguPushOpensTheStoreWithItsAnnouncement() {
        Notification notification = receive("push_source", "FUGU", "title", "Sale", "message", "Today only").get(0);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        // Without is_announcement_push, the intent carries no IS_SHOW_ANNOUNCEMENTS_SECTION, so
        // the default -1 comes back.
        assertEquals(-1, opened(notification).getIntExtra("IS_SHOW_ANNOUNCEMENTS_SECTION", -1));

        Intent announcement = opened(receive("push_source", "fugu", "title", "News", "message", "New menu",
                "is_announcement_push", "1", "channel_id", "c7").get(0));
        assertEquals(1, announcement.getIntExtra("IS_SHOW_ANNOUNCEMENTS_SECTION", -1));
        assertEquals("c7", announcement.getStringExtra("channel_id"));
    }

    @Test
    public void fuguPushReadsJsonMessageTextAndNeedsATitle() {
        // A FUGU push with no title, neither as a key nor inside JSON, posts no notification.
        assertTrue(receive("push_source", "FUGU", "message", "Without a title").isEmpty());
        // When message holds JSON, its title and message fields become the notification's title
        // and big text.
        Notification notification = receive("push_source", "FUGU", "message", "{\"title\":\"Order 9\",\"message\":\"On its way\"}").get(0);
        assertEquals("Order 9", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("On its way", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void notificationPushShowsItsTitleAndBody() {
        // gcm.n.e set to 1 marks a notification message, whose title and body come from
        // gcm.n.title and gcm.n.body.
        Notification notification = receive("gcm.n.e", "1", "gcm.n.title", "Welcome", "gcm.n.body", "Your store is open").get(0);
        assertEquals("Welcome", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your store is open", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        opened(notification);
        // A message with only a campaign key still posts a notification that opens MainActivity.
        opened(receive("campaign", "7").get(0));
    }
}
