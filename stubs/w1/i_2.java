package w1;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

/**
 * Stand-in for Play services' resolvable API exception (an AAR, and needs Play services): its
 * resolution opens the location settings for a result.
 */
public class i_2 extends Exception {
    public void b(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
