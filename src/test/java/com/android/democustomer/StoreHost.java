package com.android.democustomer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

/**
 * Plays Android's part for the start and the tests: creates the manifest's FirebaseInitProvider
 * as Android does at process start, then builds and sets up MainActivity and idles the main
 * looper until the token listeners have opened the store (or ten seconds have passed).
 */
public final class StoreHost {
    private StoreHost() {
    }

    public static MainActivity start(Intent intent) {
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.android.democustomer.firebaseinitprovider");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The token task fails on a Firebase thread; its listeners then run on the main looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (activity.currentUrl == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return activity;
    }
}
