/*
 * Intercepts navigations in the app's WebView and turns URLs carrying certain markers into native
 * actions: a language-change reload, the scanner, payment and tracking screens, a login call, or
 * an external app or Custom Tab. The String overload holds the logic, and every branch reads or
 * writes state on the MainActivity given to the constructor. Returning true stops the WebView
 * loading the URL; false lets it load.
 */
package app.webclient;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;
import androidx.browser.customtabs.CustomTabsIntent;

import com.android.democustomer.MainActivity;
import com.android.democustomer.Prefs;
import com.android.democustomer.R;
import com.android.democustomer.SimpleScannerActivity;
import com.android.democustomer.TrackWebActivity;

import saschpe.android.customtabs.CustomTabsHelper;
import saschpe.android.customtabs.WebViewFallback;

public final class LinkInterceptClient extends WebViewClient {
    /**
     * Host activity; its baseUrl, webView, deviceToken, androidId, previousUrl and login helper
     * are used by the branches below.
     */
    public final MainActivity activity;

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
        // The framework default for this overload passes the request URL to the String overload,
        // so both paths reach the same branches.
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        // Each test is a substring match and the first passing branch wins; a lang_changed URL
        // that isAppLink rejects falls through to the later tests.
        if (url.contains("lang_changed") && MainActivity.isAppLink(Uri.parse(url), activity.baseUrl)) {
            String redirectUrl = Uri.parse(url).getScheme()
                    + "://" + Uri.parse(url).getAuthority() + Uri.parse(url).getPath();
            Prefs.with(view.getContext()).save("REDIRECT_URL", redirectUrl);
            activity.webView.loadUrl(redirectUrl + "?device_token=" +
                    activity.deviceToken + "&pwa_app=1&device_type=1&ext_link=true" +
                    "&deviceId=" + activity.androidId + "&app_version=1" +
                    "&payment_link=1");
            return true;
        } else if (url.contains("scannerlink")) {
            Intent scanIntent = new Intent(activity.getApplicationContext(), SimpleScannerActivity.class);
            // The scan result returns to the activity's onActivityResult under request code 3131.
            activity.startActivityForResult(scanIntent, 3131);
            return true;
        } else if (url.contains("paymentlink")) {
            try {
                // Turns the fragment into a query so it can be read: a URL ending
                // #redirected_url=x sets previousUrl to x. A parse failure leaves previousUrl
                // unchanged and the payment screen still opens.
                String page = url.replace("#", "?");
                Uri pageUrl = Uri.parse(page);
                activity.previousUrl = pageUrl.getQueryParameter("redirected_url");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Intent paymentIntent = new Intent(activity.getApplicationContext(),
                    TrackWebActivity.class);
            // Passes the raw URL after its first 34 characters; the result returns under request
            // code 3133.
            paymentIntent.putExtra("TRACK_URL", url.substring(34));
            paymentIntent.putExtra("HIDE_BACK", true);
            activity.startActivityForResult(paymentIntent, 3133);
            return true;
        } else if (url.contains("is_fb_login")) {
            activity.facebookLogin.doLogin();
            // Returns false, so the WebView still loads this URL after login starts.
            return false;
        } else if (url.contains("trackUrl")) {
            Uri pageUrl = Uri.parse(url);
            // A missing trackUrl parameter yields a null extra.
            String trackUrl = pageUrl.getQueryParameter("trackUrl");
            Intent trackIntent = new Intent(activity.getApplicationContext(),
                    TrackWebActivity.class);
            trackIntent.putExtra("TRACK_URL", trackUrl);
            activity.startActivity(trackIntent);
            return true;
        } else if (url.contains("externallink")) {
            Uri pageUrl = Uri.parse(url);
            String extUrl = pageUrl.getQueryParameter("url");
            // extUrl only decides whether anything opens; the target is the raw URL after its
            // first 35 characters.
            if (extUrl != null) {
                if (url.contains("twitter")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url.substring(35)));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (url.contains("twitter"))
                        activity.shareReferralCodeViaTwitter(url);
                    else
                        browserIntent.setPackage("com.android.chrome");

                    // If no activity handles the intent, the package is cleared and the launch
                    // retried once; a second failure propagates.
                    try {
                        activity.startActivity(browserIntent);
                    } catch (ActivityNotFoundException ex) {
                        browserIntent.setPackage(null);
                        activity.startActivity(browserIntent);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // From API 30, REQUIRE_NON_BROWSER lets this succeed only when a
                        // non-browser app handles the link; otherwise it throws and a plain Custom
                        // Tab opens instead.
                        Intent nativeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(35)))
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
                        try {
                            activity.startActivity(nativeIntent);
                            return true;
                        } catch (ActivityNotFoundException ex) {
                            // No app other than a browser handles this link.
                        }
                        new CustomTabsIntent.Builder().build()
                                .launchUrl(activity, Uri.parse(url.substring(35)));
                    } else {
                        // Below API 30 the link opens in a styled Custom Tab with the back icon as
                        // close button.
                        Bitmap backIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_back);
                        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                                .setToolbarColor(activity.getResources().getColor(R.color.colorPrimary))
                                .setShowTitle(false)
                                .setUrlBarHidingEnabled(true)
                                .setCloseButtonIcon(backIcon)
                                .build();
                        CustomTabsHelper.addKeepAliveExtra(activity, customTabsIntent.intent);
                        CustomTabsHelper.openCustomTab(activity, customTabsIntent, Uri.parse(url.substring(35)),
                                new WebViewFallback());
                    }
                }
            }
            // Every externallink URL is consumed, even when nothing was opened.
            return true;
        } else {
            // The default returns false, so the WebView loads unmatched URLs itself.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        super.onPageFinished(view, url);
    }

    public LinkInterceptClient(MainActivity activity) {
        super();
        this.activity = activity;
    }
}
