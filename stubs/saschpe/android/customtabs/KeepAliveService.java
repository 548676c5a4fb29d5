/*
 * Stand-in for KeepAliveService of the customtabs library (saschpe.android.customtabs), which no
 * registry serves: the service that a Custom Tabs browser binds to while a tab opened with
 * CustomTabsHelper.addKeepAliveExtra is open, which keeps the app's process alive.
 */
package saschpe.android.customtabs;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class KeepAliveService extends Service {
    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
