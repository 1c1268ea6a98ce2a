package androidx.core.app;

import android.app.Activity;

/** Stand-in for AndroidX core's ActivityCompat (an AAR): hands on to Activity.requestPermissions. */
public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
