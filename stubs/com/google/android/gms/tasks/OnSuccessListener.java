package com.google.android.gms.tasks;

/** Stand-in for Play services' task success listener (an AAR, and needs Play services). */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
