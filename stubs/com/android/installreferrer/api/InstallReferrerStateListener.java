package com.android.installreferrer.api;

/** Stand-in for Play Install Referrer's state listener (an AAR, and needs the Play Store). */
public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
