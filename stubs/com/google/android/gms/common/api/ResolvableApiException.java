package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

/**
 * Stand-in for Play services' resolvable API exception (an AAR, and needs Play services): its
 * resolution opens the location settings for a result.
 */
public class ResolvableApiException extends Exception {
    public void startResolutionForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
