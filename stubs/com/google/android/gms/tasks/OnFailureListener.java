package com.google.android.gms.tasks;

/** Stand-in for Play services' task failure listener (an AAR, and needs Play services). */
public interface OnFailureListener {
    void onFailure(Exception e);
}
