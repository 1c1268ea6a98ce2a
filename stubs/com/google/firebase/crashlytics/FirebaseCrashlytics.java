package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics (an AAR, and needs Google's crash host): it keeps whether
 * collection is on; nothing is sent.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
