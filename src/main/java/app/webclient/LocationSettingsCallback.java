/*
 * Receives the outcome of a location-settings check and, when the user can fix the settings, shows
 * the system resolution dialog from MainActivity.
 */
package app.webclient;

import android.content.IntentSender;

import com.android.democustomer.MainActivity;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

public final class LocationSettingsCallback implements ResultCallback {
    public final MainActivity activity;

    @Override
    public void onResult(Result result) {
        // The cast assumes a LocationSettingsResult; only RESOLUTION_REQUIRED is acted on and
        // other codes are ignored. The dialog's outcome returns to the activity under request code
        // 1.
        LocationSettingsResult locationSettingsResult = (LocationSettingsResult) result;
        Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    status.startResolutionForResult(
                            activity, 1);

                } catch (IntentSender.SendIntentException e) {
                    // Ignore the error.
                }
        }
    }

    public LocationSettingsCallback(MainActivity activity) {
        this.activity = activity;
    }
}
