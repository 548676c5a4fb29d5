/*
 * Receives Firebase Cloud Messaging messages and turns each one into a notification that opens
 * MainActivity. Messages whose push_source is FUGU (in any case) carry a JSON payload, read from
 * the message field when it parses and otherwise from the whole data map. That payload's title,
 * message, announcement flag, channel ID and optional image URL go to showNotification. Other
 * messages use the notification payload's title and body plus an optional picture URL from the
 * data. Both paths mark the intent with FROM_PUSH, download any image on the calling thread,
 * create the channel on Android O and later, and post under a random ID.
 */
package com.android.democustomer;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the lint warning about not overriding onNewToken, which this class does not do.
 */
@SuppressLint("MissingFirebaseInstanceTokenRefresh")
public class MyFirebaseMessagingService extends FirebaseMessagingService implements Constants {

    /**
     * Data key read for an image URL, and also the extra name under which that URL is passed to
     * MainActivity.
     */
    public static final String FCM_PARAM = "picture";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        RemoteMessage.Notification notificationData = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();

        // Only the FUGU branch goes through showNotification; every other message is built inline
        // below.
        if (remoteMessage.getData().containsKey("push_source") && Objects.requireNonNull(remoteMessage.getData().get("push_source")).equalsIgnoreCase("FUGU")) {
            JSONObject object = null;
            try {
                // If message holds a JSON object, it becomes the payload. Otherwise the data map
                // itself is wrapped: {title: Hi, message: Hello} fails the check on Hello and
                // yields an object with title and message keys.
                object = isJSONValid(data.get("message")) ? new JSONObject(data.get("message")) : new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                String showAnnouncements = "0";
                String channelId = "";
                // The key's presence alone, whatever its value, sets the flag to 1; channelId
                // stays empty unless channel_id is also present.
                if(object.has("is_announcement_push")) {
                    showAnnouncements = "1";
                    if(object.has("channel_id"))
                        channelId= object.getString("channel_id");
                }
                if (object.has("custom_attributes")) {
                    // custom_attributes and its image entry are each stored as JSON text and
                    // parsed again; getString throws JSONException when title or message is
                    // missing, and the catch below then posts nothing.
                    JSONObject customAttributes = new JSONObject(object.getString("custom_attributes"));
                    if (customAttributes.has("image")) {
                        JSONObject image = new JSONObject(customAttributes.getString("image"));
                        if (!image.has("image_url")) {
                            // Without image_url an empty string is passed, which showNotification
                            // treats as no image.
                            showNotification(object.getString("title"), object.getString("message"),showAnnouncements, "", channelId);

                        } else {
                            showNotification(object.getString("title"), object.getString("message"), showAnnouncements, image.getString("image_url"), channelId);

                        }
                    } else {
                        showNotification(object.getString("title"), object.getString("message"), showAnnouncements, "", channelId);
                    }
                } else {
                    showNotification(object.getString("title"), object.getString("message"), showAnnouncements, "", channelId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Generic message path: only the picture URL is passed on as an extra.
            Bundle bundle = new Bundle();
            bundle.putString(FCM_PARAM, data.get(FCM_PARAM));
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("FROM_PUSH", 1);
            // NEW_TASK is needed to start an activity from a service context; with CLEAR_TOP and
            // SINGLE_TOP, an existing MainActivity instance is reused and activities above it are
            // closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The MAIN action and LAUNCHER category are set only while the app is in the
            // foreground.
            if (!isAppInBackground(getApplicationContext())) {
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
            }
            intent.putExtras(bundle);
            PendingIntent pendingIntent;
            // From Android 12 (S), a PendingIntent must declare mutability, so FLAG_MUTABLE is
            // added there.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Request code 0 with FLAG_UPDATE_CURRENT means this path reuses one
                // PendingIntent, so each new notification replaces the extras that earlier ones
                // will open with.
                pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // The same channel ID is created further down on Android O and later.
            NotificationCompat.Builder b = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id));
            // getNotification returns null for data-only messages, which then show no title or text.
            if (notificationData != null && !TextUtils.isEmpty(notificationData.getTitle())) {
                b.setContentTitle(notificationData.getTitle());
            }
            if (notificationData != null && !TextUtils.isEmpty(notificationData.getBody())) {
                // The body shows as expandable text; a picture that downloads and decodes below
                // replaces this style.
                b.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationData.getBody()));
            }
            b.setAutoCancel(true);
            b.setContentIntent(pendingIntent);
            // On Android O and later, lights, vibration and sound come from the channel; the
            // builder's settings here apply to earlier versions.
            b.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                    R.mipmap.ic_launcher));
            b.setColor(getColor(R.color.colorAccent));
            b.setLights(Color.RED, 1000, 300);
            b.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
            b.setSmallIcon(R.mipmap.ic_notif);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                // The picture is fetched on the calling thread, and an IOException keeps the text
                // style and still posts the notification.
                String imageUrl = data.get(FCM_PARAM);
                if (imageUrl != null && (!"".equals(imageUrl))) {
                    URL url = new URL(imageUrl);
                    InputStream picture = url.openConnection().getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(picture);
                    picture.close();
                    // The summary is the notification body, or null for a data-only message.
                    b.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(notificationData != null ? notificationData.getBody() : null));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Creating a channel whose ID already exists leaves its importance, lights and
                // vibration as they are; only its name and description can change.
                NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.notification_channel_id), "FCM", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("Firebase Cloud Messaging");
                notificationChannel.setShowBadge(true);
                notificationChannel.canShowBadge();
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // nextInt(8779) gives 0 to 8778, so the ID falls between 1222 and 10000, and a
            // repeated ID replaces the notification shown under it.
            notificationManager.notify(new Random().nextInt(8779) + 1222, b.build());
        }
    }

    /**
     * Posts a notification that opens MainActivity. The announcement extras are added only when
     * showAnnouncements is "1". An empty imageUrl means no image.
     */
    public final void showNotification(String title, String message, String showAnnouncements, String imageUrl, String channelId) {
        Intent intent = new Intent(this, MainActivity.class);
        if(showAnnouncements.equals("1")) {
            intent.putExtra("IS_SHOW_ANNOUNCEMENTS_SECTION", 1);
            intent.putExtra("channel_id", channelId);
        }
        intent.putExtra("FROM_PUSH", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!isAppInBackground(getApplicationContext())) {
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // Use System.currentTimeMillis() to have a unique ID for the pending intent
        PendingIntent pendingIntent;
        // The mask keeps the low 28 bits of the clock, which gives a non-negative code from 0 to
        // 268435455 that wraps about every 74.6 hours.
        int requestCode = (int) (System.currentTimeMillis() & 0xfffffff);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id));
        // An empty title or message is left out, not set as blank text.
        if (!TextUtils.isEmpty(title)) {
            b.setContentTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            b.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }
        b.setAutoCancel(true);
        b.setContentIntent(pendingIntent);
        b.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.ic_launcher));
        b.setColor(getColor(R.color.colorAccent));
        b.setLights(Color.RED, 1000, 300);
        b.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        b.setSmallIcon(R.mipmap.ic_notif);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // A null or empty imageUrl skips the download. When the download succeeds,
            // BigPictureStyle with the message as summary replaces the text style.
            if (imageUrl != null && (!"".equals(imageUrl))) {
                URL url = new URL(imageUrl);
                InputStream picture = url.openConnection().getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(picture);
                picture.close();
                b.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(message));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.notification_channel_id), "FCM", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Firebase Cloud Messaging");
            notificationChannel.setShowBadge(true);
            notificationChannel.canShowBadge();
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Same ID range as the generic path: 1222 to 10000.
        notificationManager.notify(new Random().nextInt(8779) + 1222, b.build());
    }

    /**
     * Starts at true and turns false only when a process of foreground importance lists this
     * package. A null process list counts as background.
     */
    public final boolean isAppInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        }
        return isInBackground;
    }

    /**
     * True when the string parses as a JSON object. Arrays and plain text give false.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }

}
