/*
 * Logs the failed token request with its exception and still calls MainActivity.initialize, so the
 * store loads without a device token, since TokenCompleteListener ignores failed tasks.
 */
package webclient;

import android.util.Log;

import androidx.annotation.NonNull;

import com.android.democustomer.MainActivity;
import com.google.android.gms.tasks.OnFailureListener;

/**
 * Opens the store without a token when Firebase can't give one.
 */
public final class TokenFailureListener implements OnFailureListener {
    public final MainActivity activity;

    @Override
    public void onFailure(@NonNull Exception e) {
        Log.w("TokenFailureListener", "No Firebase token", e);
        MainActivity.initialize(activity);
    }

    public TokenFailureListener(MainActivity activity) {
        this.activity = activity;
    }
}
