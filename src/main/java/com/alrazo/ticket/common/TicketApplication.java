/*
 * Turns on Crashlytics crash collection when the Application is created, before any activity
 * starts.
 */
package com.alrazo.ticket.common;

import android.app.Application;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class TicketApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Crashlytics 수집 활성화
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }
}
