package webclient;

import androidx.annotation.NonNull;

import com.android.democustomer.MainActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Stores the Firebase token and opens the store with it. A failed task is left to
 * TokenFailureListener, so the store opens once either way.
 */
public final class TokenCompleteListener implements OnCompleteListener<String> {
    public final MainActivity activity;

    @Override
    public void onComplete(@NonNull Task<String> task) {
        if (task.isSuccessful()) {
            activity.deviceToken = task.getResult();
            MainActivity.initialize(activity);
        }
    }

    public TokenCompleteListener(MainActivity activity) {
        this.activity = activity;
    }
}
