package m2;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import q2.i_2;

/**
 * Stand-in for Play services' settings client (an AAR, and needs Play services): the check
 * succeeds when the LocationManager reports location on, and fails with a w1.i_2 otherwise.
 */
public class b_2 {
    private final Activity activity;

    private b_2(Activity activity) {
        this.activity = activity;
    }

    public static b_2 b(Activity activity) {
        return new b_2(activity);
    }

    public i_2<d_2> b(c_2 request) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager.isLocationEnabled()) {
            return new i_2<>(new d_2(), null);
        }
        return new i_2<>(null, new w1.i_2());
    }
}
