package service;

/** Stand-in for Play Install Referrer's state listener (an AAR, and needs the Play Store). */
public interface ServiceStateListener {
    void onSetupFinished(int responseCode);

    void onServiceDisconnected();
}
