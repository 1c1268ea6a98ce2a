package com.android.installreferrer.api;

import android.content.Context;

/**
 * Stand-in for Play Install Referrer's client (an AAR, and needs the Play Store app): there is no
 * store here, so the connection always reports the service unavailable.
 */
public class InstallReferrerClient {
    public static final class InstallReferrerResponse {
        public static final int SERVICE_UNAVAILABLE = 1;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE);
    }

    /** Nothing is bound here, so there is nothing to release. */
    public void endConnection() {
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }
}
