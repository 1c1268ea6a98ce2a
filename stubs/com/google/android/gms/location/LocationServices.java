package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;

/** Stand-in for Play services' LocationServices (an AAR, and needs Play services). */
public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
