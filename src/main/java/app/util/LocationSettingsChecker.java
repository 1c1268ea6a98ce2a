/*
 * Asks Play services whether the device's location settings satisfy a high-accuracy request and
 * reports the outcome to a callback. On failure it may also start the system resolution prompt,
 * whose result comes back to the activity with requestCode.
 */
package app.util;

import androidx.appcompat.app.AppCompatActivity;

import callback.Callback;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class LocationSettingsChecker {

    /**
     * The callback gets true on success and false on any failure. A prompt then follows only if
     * the exception is a ResolvableApiException.
     */
    public static void requestLocationSettings(final AppCompatActivity activity, final int requestCode, final Callback callback) {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Intervals are in milliseconds: updates every 30 s, and no faster than every 5 s.
        locationRequest.setInterval(30000);
        locationRequest.setFastestInterval(5000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true);

        Task<LocationSettingsResponse> gpsSettingTask = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build());
        // Both listeners are tied to the activity, so they are removed when it stops, and a result
        // arriving after that is not delivered.
        gpsSettingTask.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                callback.onResult(true);
            }
        });
        gpsSettingTask.addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                try {
                    // The callback runs before the cast, so it receives false even when the
                    // exception is not resolvable and the cast then throws ClassCastException into
                    // the empty catch.
                    callback.onResult(false);
                    ResolvableApiException rae = (ResolvableApiException) e;
                    rae.startResolutionForResult(activity, requestCode);
                } catch (Exception ignored) {
                }
            }
        });
    }
}
