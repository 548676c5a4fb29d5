/*
 * Stand-in for CustomTabsHelper of the customtabs library (saschpe.android.customtabs), which no
 * registry serves: opens a link in a browser that supports Custom Tabs, else hands it to a
 * fallback.
 */
package saschpe.android.customtabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

public final class CustomTabsHelper {
    private static final String EXTRA_KEEP_ALIVE = "android.support.customtabs.extra.KEEP_ALIVE";

    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri);
    }

    private CustomTabsHelper() {
    }

    /** Asks the browser to keep the app's process alive, bound to KeepAliveService, while the tab is open. */
    public static void addKeepAliveExtra(Context context, Intent intent) {
        Intent keepAliveIntent = new Intent().setClassName(context.getPackageName(), KeepAliveService.class.getName());
        intent.putExtra(EXTRA_KEEP_ALIVE, keepAliveIntent);
    }

    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri,
                                     CustomTabFallback fallback) {
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            if (fallback != null) {
                fallback.openUri(activity, uri);
            }
        } else {
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }
}
