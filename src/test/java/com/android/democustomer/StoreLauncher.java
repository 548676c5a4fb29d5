package com.android.democustomer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine, where Robolectric is the Android host:
 * mvn -q test -Dtest=StoreLauncher [-Dlink=https://web.shopportal.example/...] [-Dchannel_id=...]
 * link opens the app through a deep link; channel_id opens it as an announcement push does.
 * Prints the URL that the store's web view loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreLauncher {
    @Test
    public void start() {
        String link = System.getProperty("link");
        Intent intent = link != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(link)) : new Intent(Intent.ACTION_MAIN);
        String channelId = System.getProperty("channel_id");
        if (channelId != null) {
            intent.putExtra("IS_SHOW_ANNOUNCEMENTS_SECTION", 1).putExtra("channel_id", channelId).putExtra("FROM_PUSH", 1);
        }
        MainActivity activity = StoreHost.start(intent);
        System.out.println("Store opened at " + shadowOf(activity.webView).getLastLoadedUrl());
    }
}
