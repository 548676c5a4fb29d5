/*
 * Hosts a web app inside an AdvancedWebView and links it to native features: push tokens, runtime
 * permissions, location settings, Facebook login, share intents and results returned from other
 * activities. onCreate reads the launch extras and the device ID and asks Firebase for a token.
 * The static initialize then requests permissions, picks the base URL from a matching deep link or
 * the default, builds the start URL with device and app query parameters, and configures the web
 * view. Later results (a scanned URL, a payment outcome, a social login) each rebuild currentUrl
 * and reload the web view. initialize dereferences the views that onCreate sets, so it needs
 * onCreate to have run.
 */
package com.android.democustomer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.democustomer.socialLogin.facebook.FacebookLogin;
import com.android.democustomer.socialLogin.facebook.FacebookLoginData;
import com.android.democustomer.socialLogin.facebook.OnFacebookLoginListener;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import webclient.TokenCompleteListener;
import webclient.TokenFailureListener;
import app.webclient.LinkInterceptClient;
import app.webclient.LocationSettingsCallback;
import app.webclient.PopupChromeClient;

import im.delight.android.webview.AdvancedWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;

/**
 * Registered in initialize both as the web view's listener and as the Facebook login listener; the
 * page, download, external-page, cancel and error callbacks below do nothing.
 */
public class MainActivity extends AppCompatActivity  implements AdvancedWebView.Listener, Constants, OnFacebookLoginListener {

    /**
     * Both stay null until initialize runs, which is why onActivityResult checks callbackManager
     * before forwarding.
     */
    public FacebookLogin facebookLogin;
    public CallbackManager callbackManager;
    public ImageView logoView;
    public AdvancedWebView webView, secondaryWebView;
    /**
     * Applied in initialize as the web view's user agent, replacing the WebView default.
     */
    public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/84.0.4147.135 Mobile Safari/535.19";
    /**
     * currentUrl holds the URL most recently built and loaded by this class; a failed payment
     * reloads previousUrl; deviceToken and androidId are appended to outgoing URLs as they are.
     */
    public String baseUrl, previousUrl, androidId, currentUrl, deviceToken, channelId;
    /**
     * 0 until launch extras are read, -1 when extras exist without the key; only the value 1 adds
     * announcement parameters to the start URL.
     */
    public int showAnnouncements = 0;
    /**
     * Read from FROM_PUSH the same way: 0 without extras, -1 when extras lack the key.
     */
    public int fromPush = 0;
    /**
     * Used by both permission requests in initialize and matched in onRequestPermissionsResult.
     */
    public static final int LOCATION_PERMISSION_CODE = 124;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lets the content be laid out behind the status and navigation bars; it is set before
        // super.onCreate and setContentView.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        // Initializes the Facebook SDK before the activity and the FacebookLogin helper created in
        // initialize use it.
        FacebookSdk.sdkInitialize(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        logoView = findViewById(R.id.ivLogo);
        webView = findViewById(R.id.webview);
        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackground));
        Intent intent = getIntent();
        // Throws NullPointerException when there is no launch intent; a launch without extras
        // leaves the field defaults in place.
        Bundle bundle = Objects.requireNonNull(intent).getExtras();
        if(bundle != null) {
            showAnnouncements = bundle.getInt("IS_SHOW_ANNOUNCEMENTS_SECTION", -1);
            channelId = bundle.getString("channel_id");
            fromPush = bundle.getInt("FROM_PUSH", -1);
        }
        // The device's ANDROID_ID, sent later as the deviceId query parameter.
        androidId = Settings.Secure.getString(
                getContentResolver(), Settings.Secure.ANDROID_ID);

        // Get token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new TokenCompleteListener(this));

        // Handle failure to get the token
        FirebaseMessaging.getInstance().getToken()
                .addOnFailureListener(new TokenFailureListener(this));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the web view first, then to the Facebook callback manager, and only
        // then to the request codes handled here.
        webView.onActivityResult(requestCode, resultCode, data);
        if(callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
        // data is read without a null check, so the activity behind 3131 must return an intent
        // carrying WEBAPP_URL. deviceToken joins that URL's query as its device_token parameter.
        if (requestCode == 3131 && resultCode == RESULT_OK) {
            String scannedUrl = data.getStringExtra("WEBAPP_URL");
            currentUrl = new StringBuilder().append(scannedUrl).append(scannedUrl.contains("?") ? "&" : "?").append("device_token=").append(deviceToken)
                    .append("&pwa_app=1&device_type=1&ext_link=true&deviceId=").append(androidId)
                    .append("&app_version=1&payment_link=1").toString();
            webView.loadUrl(currentUrl);
        }
        if(requestCode == 3133) {
            if(resultCode == RESULT_OK) {
                Snackbar.make(findViewById(android.R.id.content), "Payment success.", Snackbar.LENGTH_LONG).show();
                // On both payment outcomes the cache is cleared and child views are removed before
                // the reload at the end of this block.
                webView.clearCache(true);
                webView.removeAllViews();
                currentUrl = Prefs.with(this).getString("REDIRECT_URL") != null ? new StringBuilder().append(Prefs.with(this).getString("REDIRECT_URL")).append("?payment_done=1").toString() : new StringBuilder().append(baseUrl).append(baseUrl.contains("?") ? "&" : "?").append("payment_done=1").toString();
            }
            else {
                Snackbar.make(findViewById(android.R.id.content), "Payment failed.", Snackbar.LENGTH_LONG).show();
                webView.clearCache(true);
                webView.removeAllViews();
                currentUrl = previousUrl;
            }
            webView.loadUrl(currentUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // A false result means the web view consumed the press; only a true result lets the
        // activity handle back as usual.
        if(!webView.onBackPressed())
            return;
        super.onBackPressed();
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(String url) {
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition,
                                    String userAgent) {
    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    @Override
    public void onDestroy() {
        webView.onDestroy();
        super.onDestroy();
    }

    /**
     * Pause and resume forward to the web view: it pauses before the activity and resumes after
     * it. onDestroy also lets it release first.
     */
    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSocialLogin(int socialLoginType, FacebookLoginData loginData) throws JSONException {
        // The saved REDIRECT_URL is preferred over baseUrl. Email and first name are
        // percent-encoded with Uri.encode, while the social user ID is appended as returned.
        String loginUrl = Prefs.with(this).getString("REDIRECT_URL") != null ? Prefs.with(this).getString("REDIRECT_URL") : baseUrl;
        currentUrl = new StringBuilder()
                .append(loginUrl).append(loginUrl.contains("?") ? "&" : "?")
                .append("fb_email=").append(Uri.encode(loginData.getEmail()))
                .append("&firstName=").append(Uri.encode(loginData.getFirstName()))
                .append("&socialUserId=").append(loginData.getSocialUserID()).toString();
        webView.loadUrl(currentUrl);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError() {
    }

    /**
     * Sends the text through ACTION_SEND limited to one app package. If no activity handles that,
     * the same text is opened as a URL in another named package. Both cut off the first 35
     * characters of url.
     */
    public void shareReferralCodeViaTwitter(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setPackage("com.twitter.android");
            intent.putExtra(Intent.EXTRA_TEXT, url.substring(35));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(35)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");
            startActivity(intent);
        }
    }

    @SuppressLint("NewApi")
    public static void initialize(final MainActivity activity) {
        // Web contents debugging is turned on only when the application info carries
        // FLAG_DEBUGGABLE.
        if ((0 != (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        List<String> permissionsNeeded = new ArrayList<String>();
        List<String> listOfPermission = new ArrayList<>();
        listOfPermission.add(Manifest.permission.CAMERA);
        listOfPermission.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        listOfPermission.add(Manifest.permission.RECORD_AUDIO);

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOfPermission.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        // Fine location is added to the request only when it is not yet granted. "Show Location"
        // is recorded when it is neither granted nor due a rationale. Both request branches use
        // code LOCATION_PERMISSION_CODE, which onRequestPermissionsResult matches.
        boolean locationGrantedOrRationale = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!locationGrantedOrRationale) {
            listOfPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
            locationGrantedOrRationale = activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!locationGrantedOrRationale) {
            permissionsNeeded.add("Show Location");
        }
        // The list always holds at least the three media permissions, so this check always passes
        // and a request is made on every call.
        if (listOfPermission.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                activity.requestPermissions(listOfPermission.toArray(new String[listOfPermission.size()]), LOCATION_PERMISSION_CODE);

            } else {

                activity.requestPermissions(listOfPermission.toArray(new String[listOfPermission.size()]), LOCATION_PERMISSION_CODE);
            }
        }
        String defaultBaseUrl = "https://web.shopportal.example/mk/";
        // A launch URI replaces the default only when isAppLink accepts it, and then the whole
        // URI, path and query included, becomes baseUrl.
        if (activity.getIntent() != null && activity.getIntent().getData() != null
                && isAppLink(activity.getIntent().getData(), defaultBaseUrl)) {
            activity.baseUrl = activity.getIntent().getData().toString();
        } else {
            activity.baseUrl = defaultBaseUrl;
        }
        PackageManager pm = activity.getPackageManager();
        String isWhatsAppInstalled;
        try {
            // getPackageInfo throws NameNotFoundException when the named package is not installed,
            // which gives the flag 0; otherwise it is 1.
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            isWhatsAppInstalled = "1";
        } catch (PackageManager.NameNotFoundException e) {
            isWhatsAppInstalled = "0";
        }
        String startUrl = Prefs.with(activity).getString("REDIRECT_URL") != null ? Prefs.with(activity).getString("REDIRECT_URL") : activity.baseUrl;
        activity.currentUrl = new StringBuilder()
                .append(startUrl).append(startUrl.contains("?") ? "&" : "?")
                .append("device_token=").append(activity.deviceToken).append("&pwa_app=1&device_type=1&ext_link=true")
                .append("&deviceId=").append(activity.androidId).append("&app_version=1")
                .append("&is_whatsapp_installed=")
                .append(isWhatsAppInstalled)
                .append("&payment_link=1").toString();

        // The announcement flag is appended only for the value 1. channel_id follows only if it is
        // non-empty, and it is appended without encoding.
        if(activity.showAnnouncements == 1) {
            activity.currentUrl = activity.currentUrl + "&is_announcement_push=1";
            if(activity.channelId != null && !activity.channelId.isEmpty())
                activity.currentUrl = activity.currentUrl + "&channel_id=" + activity.channelId;
        }
        // The load is issued before the listener, settings and clients below are attached to the
        // web view.
        activity.webView.loadUrl(activity.currentUrl);
        activity.webView.setVisibility(View.VISIBLE);
        activity.logoView.setVisibility(View.GONE);
        // Keeps the CallbackManager from the login helper so that onActivityResult can forward
        // login results to it.
        activity.facebookLogin = new FacebookLogin(activity);
        activity.callbackManager = activity.facebookLogin.loginViaFacebook(activity);
        activity.webView.setListener(activity, activity);
        activity.webView.getSettings().setUserAgentString(USER_AGENT);
        activity.webView.getSettings().setLoadsImagesAutomatically(true);
        // Together with multiple-window support, this lets page script open new windows, and those
        // requests reach the WebChromeClient set below.
        activity.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        activity.webView.getSettings().setSupportMultipleWindows(true);
        activity.webView.getSettings().setGeolocationEnabled(true);
        // Geolocation permission data is stored in the app's private files directory.
        activity.webView.getSettings().setGeolocationDatabasePath(activity.getFilesDir().getPath());
        activity.webView.setMixedContentAllowed(false);
        activity.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        activity.webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        activity.webView.getSettings().setJavaScriptEnabled(true);
        activity.webView.getSettings().setLoadWithOverviewMode(true);
        activity.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        activity.webView.getSettings().setDomStorageEnabled(true);
        activity.webView.setWebViewClient(new LinkInterceptClient(activity));
        activity.webView.setWebChromeClient(new PopupChromeClient(activity));
    }

    public static boolean isAppLink(Uri uri, String defaultUrl) {
        String host = uri.getHost();
        String baseHost = Uri.parse(defaultUrl).getHost();
        return "https".equalsIgnoreCase(uri.getScheme()) && host != null && host.equalsIgnoreCase(baseHost);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A new GoogleApiClient is built and connected on every result that passes this check.
        if (requestCode == LOCATION_PERMISSION_CODE) {
            // The settings check runs only when fine location is granted, whichever index it has.
            if (grantResults.length > 0 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API).build();
                googleApiClient.connect();

                LocationRequest locationRequest = LocationRequest.create();
                // High accuracy, with updates wanted every 10000 ms and at most every 5000 ms. The
                // settings check is measured against these values.
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(10000);
                locationRequest.setFastestInterval(5000);
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
                builder.setAlwaysShow(true);
                // Asks whether the device's location settings meet the request, and delivers the
                // answer to LocationSettingsCallback, which receives this activity.
                PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
                result.setResultCallback(new LocationSettingsCallback(this));
            }
        }
    }


}
