package location;

import android.content.Context;

/** Stand-in for Play services' LocationServices (an AAR, and needs Play services). */
public class LocationClientFactory {
    public static LocationClient create(Context context) {
        return new LocationClient(context);
    }
}
