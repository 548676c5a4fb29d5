/*
 * Robolectric tests that drive SimpleScannerActivity and TrackWebActivity directly, through
 * handleResult, the back view's click and the web view client's shouldOverrideUrlLoading. They
 * then read the result code, the result intent and the finishing state through the activity
 * shadows. The track helper builds TrackWebActivity with a fixed TRACK_URL and a chosen HIDE_BACK.
 */
package com.android.democustomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The scanner and the tracking or payment page that MainActivity's links start. */
@RunWith(RobolectricTestRunner.class)
public class ChildActivitiesTest {

    @Test
    public void scannerEndsWithTheCodesText() {
        SimpleScannerActivity scanner = Robolectric.buildActivity(SimpleScannerActivity.class).setup().get();
        // handleResult is called in place of a camera decode; this Result has no raw bytes and no
        // result points.
        scanner.handleResult(new Result("https://web.shopportal.example/mk/table/5", null, null, BarcodeFormat.QR_CODE));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("https://web.shopportal.example/mk/table/5", shadowOf(scanner).getResultIntent().getStringExtra("WEBAPP_URL"));
    }

    TrackWebActivity track(boolean hideBack) {
        Intent intent = new Intent().putExtra("TRACK_URL", "https://pay.example/checkout").putExtra("HIDE_BACK", hideBack);
        return Robolectric.buildActivity(TrackWebActivity.class, intent).setup().get();
    }

    @Test
    public void trackPageLoadsWithABackButtonThatPaymentHides() {
        TrackWebActivity page = track(false);
        // The shadow records the URL passed to loadUrl, so this checks that TRACK_URL reached the
        // web view unchanged.
        assertEquals("https://pay.example/checkout", shadowOf(page.webView).getLastLoadedUrl());
        View back = page.findViewById(R.id.ivBack);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertTrue(page.isFinishing());
        // A second activity is built with HIDE_BACK true, because the flag is read only in
        // onCreate.
        assertEquals(View.GONE, track(true).findViewById(R.id.ivBack).getVisibility());
    }

    @Test
    public void paymentPageEndsOnSuccessOrFailureUrls() {
        TrackWebActivity page = track(true);
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // A URL containing neither success nor fail returns false, so the web view loads it itself
        // and the page stays open.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, "https://pay.example/checkout/step2"));
        assertFalse(page.isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://pay.example/success?order=9"));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());

        TrackWebActivity failed = track(true);
        // A fresh page is needed because the first one has already finished with RESULT_OK.
        shadowOf(failed.webView).getWebViewClient().shouldOverrideUrlLoading(failed.webView, "https://pay.example/fail");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
        assertTrue(failed.isFinishing());
    }
}
