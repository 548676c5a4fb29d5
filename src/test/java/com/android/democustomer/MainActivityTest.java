package com.android.democustomer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensTheStore() {
        MainActivity activity = StoreHost.start(new Intent(Intent.ACTION_MAIN));
        assertEquals("https://web.shopportal.example/mk/?device_token=null&pwa_app=1&device_type=1&ext_link=true"
                        + "&deviceId=null&app_version=1&is_whatsapp_installed=0&payment_link=1",
                shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.logoView.getVisibility());
    }
}
