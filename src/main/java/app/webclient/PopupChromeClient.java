/*
 * Handles browser-level events for the WebView: grants geolocation, filters permission requests by
 * origin, and serves new-window requests by creating a popup WebView kept in
 * MainActivity.secondaryWebView. The popup is added inside the opening view, handed back through
 * the WebViewTransport message, and removed and destroyed when its page closes it.
 */
package app.webclient;

import android.annotation.SuppressLint;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.democustomer.MainActivity;

import im.delight.android.webview.AdvancedWebView;

public final class PopupChromeClient extends WebChromeClient {
    public final MainActivity activity;

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Allows location for every origin without retaining the choice, so the prompt fires again
        // next time.
        callback.invoke(origin, true, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public boolean onCreateWindow(final WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        // Each new window replaces whatever secondaryWebView held before.
        activity.secondaryWebView = new AdvancedWebView(activity);
        // A throwaway WebView supplies the default user agent; the popup's agent appends a marker
        // and drops the "; wv" token.
        String defaultUserAgent = new WebView(activity).getSettings().getUserAgentString();
        activity.secondaryWebView.getSettings().setSupportZoom(true);
        activity.secondaryWebView.getSettings().setBuiltInZoomControls(true);
        activity.secondaryWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        activity.secondaryWebView.getSettings().setGeolocationDatabasePath(
                activity.getFilesDir().getPath());
        activity.secondaryWebView.getSettings().setSupportMultipleWindows(true);
        activity.secondaryWebView.clearCache(true);
        activity.secondaryWebView.clearHistory();
        activity.secondaryWebView.getSettings().setJavaScriptEnabled(true);
        activity.secondaryWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        activity.secondaryWebView.getSettings().setUserAgentString(
                (defaultUserAgent + "WebViewApp Foo/1").replace("; wv", ""));
        activity.secondaryWebView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        view.addView(activity.secondaryWebView);
        // The transport hands the popup to the engine as the new window; sendToTarget below
        // delivers it, so setWebView must come first.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(activity.secondaryWebView);
        activity.secondaryWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        activity.secondaryWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // The null check keeps a second close from acting on a removed view; clearing the
                // field lets the next window start fresh.
                View popup = activity.secondaryWebView;
                if (popup != null) {
                    view.removeView(popup);
                    popup.setVisibility(View.VISIBLE);
                    activity.secondaryWebView.destroy();
                    activity.secondaryWebView = null;
                }
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Popup permission requests pass the same origin check as the main view.
                PopupChromeClient.this.onPermissionRequest(request);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, true, false);
            }
        });
        resultMsg.sendToTarget();
        return true;
    }

    /** Only https pages on the store's host are granted what they ask for; any other origin is denied. */
    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        if (MainActivity.isAppLink(request.getOrigin(), activity.baseUrl))
            request.grant(request.getResources());
        else
            request.deny();
    }

    /**
     * The activity must be non-null, since window creation and permission checks use its fields.
     */
    public PopupChromeClient(MainActivity activity) {
        super();
        this.activity = activity;
    }
}
