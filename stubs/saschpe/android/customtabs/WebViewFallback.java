/*
 * Stand-in for WebViewFallback of the customtabs library (saschpe.android.customtabs), which no
 * registry serves: opens the link in any app that views it when no browser supports Custom Tabs.
 */
package saschpe.android.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class WebViewFallback implements CustomTabsHelper.CustomTabFallback {
    @Override
    public void openUri(Activity activity, Uri uri) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
