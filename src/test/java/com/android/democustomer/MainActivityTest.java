/*
 * Robolectric tests of MainActivity started through StoreHost, where the Firebase token fails, so
 * store URLs carry device_token=null. They check which URL the web view loads for a plain start, a
 * deep link, an announcement push, a token and a Facebook profile. They also check how back
 * presses, file chooser results, lifecycle calls and location permission answers reach the web
 * view and Google APIs. WebClientTest reuses BASE, PARAMS and loadedUrl.
 */
package com.android.democustomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;

import com.android.democustomer.socialLogin.facebook.FacebookLoginData;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.webclient.LinkInterceptClient;
import webclient.TokenCompleteListener;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The store's default address; every expected URL below is built from it.
     */
    static final String BASE = "https://web.shopportal.example/mk/";
    /**
     * The literal device parameters expected right after device_token in a store URL.
     */
    static final String PARAMS = "&pwa_app=1&device_type=1&ext_link=true&deviceId=null&app_version=1";

    static String loadedUrl(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void startOpensTheStoreThroughItsOwnClient() {
        MainActivity activity = StoreHost.start(new Intent());
        // A plain start puts the device token first, then PARAMS, is_whatsapp_installed=0 and
        // payment_link=1, and shows the web view in place of the logo.
        assertEquals(BASE + "?device_token=null" + PARAMS + "&is_whatsapp_installed=0&payment_link=1", loadedUrl(activity));
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.logoView.getVisibility());
        assertTrue(shadowOf(activity.webView).getWebViewClient() instanceof LinkInterceptClient);
    }

    @Test
    public void tokenListenerOpensTheStoreOnlyWithAToken() {
        MainActivity activity = StoreHost.start(new Intent());
        // Tasks.forResult gives a task that has already succeeded, so onComplete stores token7 and
        // reloads the store with it at once.
        new TokenCompleteListener(activity).onComplete(Tasks.forResult("token7"));
        assertTrue(loadedUrl(activity).startsWith(BASE + "?device_token=token7&"));
        // about:blank marks the last load, so the failed task below can be shown to load nothing.
        activity.webView.loadUrl("about:blank");
        new TokenCompleteListener(activity).onComplete(Tasks.forException(new Exception("no token")));
        assertEquals("about:blank", loadedUrl(activity));
    }

    @Test
    public void onlyHttpsLinksOnTheStoreHostBecomeTheBaseUrl() {
        String offers = BASE + "offers";
        assertEquals(offers, StoreHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse(offers))).baseUrl);
        // An http link and an https link on another host are both ignored, which leaves baseUrl at
        // BASE.
        assertEquals(BASE, StoreHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://web.shopportal.example/mk/offers"))).baseUrl);
        assertEquals(BASE, StoreHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/mk/"))).baseUrl);
        MainActivity sorted = StoreHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse(offers + "?sort=new")));
        // When the link already has a query, the device parameters are joined with & rather than a
        // second ?.
        assertTrue(loadedUrl(sorted).startsWith(offers + "?sort=new&device_token=null&"));
    }

    @Test
    public void announcementPushAddsTheFlagAndANonEmptyChannel() {
        Intent push = new Intent().putExtra("IS_SHOW_ANNOUNCEMENTS_SECTION", 1).putExtra("FROM_PUSH", 1);
        assertTrue(loadedUrl(StoreHost.start(push.putExtra("channel_id", "c7"))).endsWith("&payment_link=1&is_announcement_push=1&channel_id=c7"));
        // The same intent is reused, so putExtra replaces channel_id; an empty channel drops
        // channel_id from the URL but keeps is_announcement_push=1.
        assertTrue(loadedUrl(StoreHost.start(push.putExtra("channel_id", ""))).endsWith("&payment_link=1&is_announcement_push=1"));
    }

    @Test
    public void backStepsThroughPageHistoryBeforeClosing() {
        MainActivity activity = StoreHost.start(new Intent());
        // The shadow's canGoBack flag decides whether back steps through the page history or
        // finishes the activity.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewGetsTheActivitysResultsAndLifecycle() {
        MainActivity activity = StoreHost.start(new Intent());
        Uri[][] picked = new Uri[1][];
        // The page's callback keeps whatever the chooser returns; the one-element array lets the
        // lambda write it.
        ValueCallback<Uri[]> page = uris -> picked[0] = uris;
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, page, null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri file = Uri.parse("content://files/receipt.pdf");
        // The picker's result goes back through the activity, which must hand the chosen file's
        // Uri to the page's callback.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0][0]);

        // The lifecycle methods are called directly to check that each one is passed on to the web
        // view.
        activity.onPause();
        activity.onResume();
        activity.onDestroy();
        assertTrue(shadowOf(activity.webView).wasOnPauseCalled());
        assertTrue(shadowOf(activity.webView).wasOnResumeCalled());
        assertTrue(shadowOf(activity.webView).wasDestroyCalled());
    }

    @Test
    public void facebookProfileLoadsOnTheRedirectUrlOrTheBaseUrl() throws Exception {
        MainActivity activity = StoreHost.start(new Intent());
        FacebookLoginData profile = new FacebookLoginData(new JSONObject("{\"id\":\"42\",\"first_name\":\"Ana & Eva\",\"email\":\"ana+shop@example.com\"}"));
        // Values are percent-encoded, so + becomes %2B, @ becomes %40, & becomes %26 and the space
        // becomes %20; the order is email, first name, then id.
        String fields = "fb_email=ana%2Bshop%40example.com&firstName=Ana%20%26%20Eva&socialUserId=42";
        activity.onSocialLogin(1, profile);
        // With no REDIRECT_URL saved, the profile query is appended to BASE.
        assertEquals(BASE + "?" + fields, loadedUrl(activity));
        Prefs.with(activity).save("REDIRECT_URL", BASE + "de/home");
        activity.onSocialLogin(1, profile);
        // A saved REDIRECT_URL takes the place of BASE as the page that receives the profile.
        assertEquals(BASE + "de/home?" + fields, loadedUrl(activity));
    }

    @Test
    public void locationSettingsCheckRunsOnlyWhenLocationIsGranted() {
        MainActivity activity = StoreHost.start(new Intent());
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
        // Comparing the count of Google API clients before and after shows whether the location
        // settings check built one.
        int clients = GoogleApiClient.getAllClients().size();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The results deny CAMERA (-1) and grant location (0); with location granted, the check
        // runs and adds one client.
        activity.onRequestPermissionsResult(MainActivity.LOCATION_PERMISSION_CODE, asked, new int[]{-1, 0});
        assertEquals(clients + 1, GoogleApiClient.getAllClients().size());
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location is now denied, both in the results and in the app's permissions, so no client
        // is added.
        activity.onRequestPermissionsResult(MainActivity.LOCATION_PERMISSION_CODE, asked, new int[]{0, -1});
        assertEquals(clients + 1, GoogleApiClient.getAllClients().size());
    }
}
