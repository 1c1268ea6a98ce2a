package com.google.android.gms.location;

/** Stand-in for Play services' LocationSettingsResponse (an AAR, and needs Play services). */
public class LocationSettingsResponse {
}
