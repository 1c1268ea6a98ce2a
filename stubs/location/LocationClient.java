package location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import q2.i_2;

/**
 * Stand-in for Play services' fused location client (an AAR, and needs Play services): the
 * newest last known location that the LocationManager's providers hold.
 */
public class LocationClient {
    private final LocationManager manager;

    LocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public i_2<Location> getLastLocation() {
        try {
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return new i_2<>(best, null);
        } catch (SecurityException e) {
            return new i_2<>(null, e);
        }
    }
}
