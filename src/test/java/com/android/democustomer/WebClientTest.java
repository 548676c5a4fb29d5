/*
 * Robolectric tests of the links that MainActivity's web view client intercepts, of the web chrome
 * client's popup and camera handling, and of LocationSettingsCallback. Each test starts the store
 * through StoreHost and clears the activities already started. It then follows a URL through
 * shouldOverrideUrlLoading and checks the return value, the next activity started, the result fed
 * back, the snackbar text and the URL loaded afterwards.
 */
package com.android.democustomer;

import static com.android.democustomer.MainActivityTest.BASE;
import static com.android.democustomer.MainActivityTest.PARAMS;
import static com.android.democustomer.MainActivityTest.loadedUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.webclient.LocationSettingsCallback;

@RunWith(RobolectricTestRunner.class)
public class WebClientTest {
    MainActivity activity;
    ShadowActivity shadowActivity;

    @Before
    public void startStore() {
        // Clearing the started activities leaves only what the followed link starts.
        activity = StoreHost.start(new Intent());
        shadowActivity = shadowOf(activity);
        shadowActivity.clearNextStartedActivities();
    }

    /**
     * True means the client handled the URL itself; false means the web view should load it.
     */
    boolean follow(String url) {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(activity.webView, url);
    }

    String snackbarText() {
        // Idling the main looper first runs pending work, so the snackbar's text view is shown
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void languageChangeSavesTheRedirectUrlForThisAndLaterStarts() {
        // A lang_changed link on another host is left to the web view and saves no REDIRECT_URL.
        assertFalse(follow("https://other.example/de/home?lang_changed=1"));
        assertNull(Prefs.with(activity).getString("REDIRECT_URL"));
        // On the store host, the client reloads the page with the device parameters and saves the
        // page without its query as REDIRECT_URL.
        assertTrue(follow(BASE + "de/home?lang_changed=1"));
        String reload = BASE + "de/home?device_token=null" + PARAMS + "&payment_link=1";
        assertEquals(reload, loadedUrl(activity));
        assertEquals(BASE + "de/home", Prefs.with(activity).getString("REDIRECT_URL"));
        // A later start opens the saved page instead of BASE.
        assertTrue(loadedUrl(StoreHost.start(new Intent())).startsWith(BASE + "de/home?device_token=null"));
    }

    @Test
    public void scannerLinkLoadsTheScannedUrlWithTheDeviceParameters() {
        // scannerlink starts SimpleScannerActivity for request 3131.
        assertTrue(follow(BASE + "scannerlink"));
        ShadowActivity.IntentForResult scan = shadowActivity.getNextStartedActivityForResult();
        assertEquals(SimpleScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(3131, scan.requestCode);
        // A cancelled scan loads nothing new, so the last loaded URL is still the current one.
        shadowActivity.receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.currentUrl, loadedUrl(activity));
        // A scanned URL gets the same device parameters as a store start.
        shadowActivity.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("WEBAPP_URL", BASE + "table/5"));
        assertEquals(BASE + "table/5?device_token=null" + PARAMS + "&payment_link=1", loadedUrl(activity));
    }

    @Test
    public void paymentLinkOpensThePaymentPageAndShowsItsOutcome() {
        String cart = BASE + "cart";
        assertTrue(follow(BASE + "https://pay.example/paymentlink?redirected_url=" + cart));
        ShadowActivity.IntentForResult pay = shadowActivity.getNextStartedActivityForResult();
        assertEquals(TrackWebActivity.class.getName(), pay.intent.getComponent().getClassName());
        assertEquals(3133, pay.requestCode);
        assertEquals("https://pay.example/paymentlink?redirected_url=" + cart, pay.intent.getStringExtra("TRACK_URL"));
        assertTrue(pay.intent.getBooleanExtra("HIDE_BACK", false));

        // A failed payment shows Payment failed. and returns to the redirected_url page, here BASE
        // plus cart.
        shadowActivity.receiveResult(pay.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Payment failed.", snackbarText());
        assertEquals(cart, loadedUrl(activity));
        // A successful payment shows Payment success. and loads BASE with payment_done=1.
        shadowActivity.receiveResult(pay.intent, Activity.RESULT_OK, null);
        assertEquals("Payment success.", snackbarText());
        assertEquals(BASE + "?payment_done=1", loadedUrl(activity));
        Prefs.with(activity).save("REDIRECT_URL", BASE + "de/home");
        // With a saved REDIRECT_URL, payment_done=1 is appended to it instead of to BASE.
        shadowActivity.receiveResult(pay.intent, Activity.RESULT_OK, null);
        assertEquals(BASE + "de/home?payment_done=1", loadedUrl(activity));
    }

    @Test
    public void trackUrlLinkOpensTheTrackingPage() {
        // The trackUrl parameter's value opens in TrackWebActivity through a plain start, not for
        // a result.
        assertTrue(follow(BASE + "orders?trackUrl=https://track.example/77"));
        Intent track = shadowActivity.getNextStartedActivity();
        assertEquals(TrackWebActivity.class.getName(), track.getComponent().getClassName());
        assertEquals("https://track.example/77", track.getStringExtra("TRACK_URL"));
    }

    @Test
    public void twitterLinkSharesTheTextAfterThePrefix() {
        String tweet = "https://twitter.com/intent/tweet?text=code&url=x&externallink=1";
        // The tweet URL follows BASE and a ?; two activities start in order, first a view of that
        // URL, then a send intent to com.twitter.android carrying it as text.
        assertTrue(follow(BASE + "?" + tweet));
        assertEquals(Uri.parse(tweet), shadowActivity.getNextStartedActivity().getData());
        Intent share = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.twitter.android", share.getPackage());
        assertEquals(tweet, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void externalLinkOpensANativeAppOrElseACustomTabOnlyWithAUrl() {
        // An externallink marker without a url parameter starts nothing but still counts as
        // handled.
        assertTrue(follow(BASE + "?externallink=1"));
        assertNull(shadowActivity.getNextStartedActivity());

        String shop = "https://maps.example/place?externallink=1&url=x";
        assertTrue(follow(BASE + "?" + shop));
        Intent nativeApp = shadowActivity.getNextStartedActivity();
        assertEquals(Uri.parse(shop), nativeApp.getData());
        // The first attempt requires a non-browser app; it counts as started here, so no custom
        // tab follows.
        assertTrue((nativeApp.getFlags() & Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER) != 0);
        assertNull(shadowActivity.getNextStartedActivity());

        // Only a browser resolves the link, so the native start fails and a custom tab opens it.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(shop)), browser);
        // Turns on Robolectric's check that a started intent resolves to an activity, so the
        // native start can fail.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(follow(BASE + "?" + shop));
        Intent tab = shadowActivity.getNextStartedActivity();
        assertEquals(Uri.parse(shop), tab.getData());
        // The session extra marks the intent as a Custom Tabs launch.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void facebookLinkStartsFacebookLogin() {
        // The Facebook link is left to the web view to load while Facebook's login activity
        // starts.
        assertEquals(false, follow(BASE + "?is_fb_login=1"));
        Intent login = shadowActivity.getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
    }

    @Test
    public void popupWindowOpensInASecondWebViewUntilItCloses() {
        WebView page = activity.webView;
        // The transport carries the new web view back to the page that asked for the window.
        WebView.WebViewTransport transport = page.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // Returns true when the client accepts the popup, hands secondaryWebView back through the
        // transport and adds it inside the main web view.
        assertTrue(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, message));
        assertSame(activity.secondaryWebView, transport.getWebView());
        assertSame(page, activity.secondaryWebView.getParent());

        // The camera is granted only to https pages on the store host; another host or plain http
        // is denied.
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, cameraAnswer(shadowOf(activity.secondaryWebView).getWebChromeClient(), BASE));
        assertEquals("denied", cameraAnswer(shadowOf(activity.secondaryWebView).getWebChromeClient(), "https://other.example/"));
        assertEquals("denied", cameraAnswer(shadowOf(page).getWebChromeClient(), "http://web.shopportal.example/"));
        // Closing the popup removes it from the main web view.
        shadowOf(activity.secondaryWebView).getWebChromeClient().onCloseWindow(activity.secondaryWebView);
        assertEquals(0, page.getChildCount());
    }

    /** What a page of this origin is answered when it asks the client for the camera. */
    static String cameraAnswer(WebChromeClient client, String origin) {
        // One-element array, so the anonymous request can record its answer.
        String[] answer = new String[1];
        client.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            // Records the first granted resource, which here is the camera.
            public void grant(String[] resources) { answer[0] = resources[0]; }
            public void deny() { answer[0] = "denied"; }
        });
        return answer[0];
    }

    @Test
    public void locationSettingsResolutionStartsOnlyWhenRequired() {
        // The resolution's intent has a plain settings action, so the started intent can be
        // matched by that action.
        PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), PendingIntent.FLAG_IMMUTABLE);
        LocationSettingsCallback callback = new LocationSettingsCallback(activity);
        // SETTINGS_CHANGE_UNAVAILABLE starts nothing, even though a resolution is supplied.
        callback.onResult(new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, null, resolution)));
        assertNull(shadowActivity.getNextStartedActivityForResult());
        callback.onResult(new LocationSettingsResult(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, resolution)));
        // RESOLUTION_REQUIRED starts the status's resolution for a result.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowActivity.getNextStartedActivityForResult().intent.getAction());
    }
}
