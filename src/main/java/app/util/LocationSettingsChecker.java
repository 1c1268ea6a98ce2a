package app.util;

import androidx.appcompat.app.AppCompatActivity;

import callback.Callback;

import com.google.android.gms.location.LocationRequest;

import q2.i_2;

import tasks.FailureListener;
import tasks.SuccessListener;

public class LocationSettingsChecker {

    /**
     * The callback gets true on success and false on any failure. A prompt then follows only if
     * the exception is a w1.i_2.
     */
    public static void requestLocationSettings(final AppCompatActivity activity, final int requestCode, final Callback callback) {
        LocationRequest locationRequest = LocationRequest.c();
        locationRequest.z(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.y(30000);
        locationRequest.x(5000);

        m2.c_2.a_2 builder = new m2.c_2.a_2()
                .a(locationRequest)
                .c(true);

        i_2<m2.d_2> gpsSettingTask = m2.b_2.b(activity).b(builder.b());
        gpsSettingTask.addOnSuccessListener(activity, new SuccessListener<m2.d_2>() {
            @Override
            public void onSuccess(m2.d_2 locationSettingsResponse) {
                callback.onResult(true);
            }
        });
        gpsSettingTask.addOnFailureListener(activity, new FailureListener() {
            @Override
            public void onFailure(Exception e) {
                try {
                    // False is reported before the cast, so the caller hears back even when the
                    // cast or the prompt throws.
                    callback.onResult(false);
                    w1.i_2 rae = (w1.i_2) e;
                    rae.b(activity, requestCode);
                } catch (Exception ignored) {
                }
            }
        });
    }
}
