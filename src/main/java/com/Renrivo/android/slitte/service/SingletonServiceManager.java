/*
 * Keeps the service flags in static fields, so every caller shares one value per flag, whether it
 * goes through the fields directly or through INSTANCE.
 */
package com.Renrivo.android.slitte.service;

/**
 * Flags of the app's services that must outlive an activity: whether the beacon search, the
 * audio stream and the autostarted BLE server run.
 */
public class SingletonServiceManager {

    public static final SingletonServiceManager INSTANCE = new SingletonServiceManager();

    /** The beacon search service (DetectBeaconService) is started. */
    public static boolean detectBeaconService;

    /** The BLE server service was started with the app and must be stopped with it. */
    public static boolean autostartBleServerService;

    /** The audio stream service was asked to play or to stop. */
    public static boolean isAudioStreamService;

    private SingletonServiceManager() {
    }

    /**
     * isAudioStreamService and getAudioStreamService both return the static field that
     * setAudioStreamService writes. That field is also public and can be written directly.
     */
    public boolean isAudioStreamService() {
        return isAudioStreamService;
    }

    public boolean getAudioStreamService() {
        return isAudioStreamService;
    }

    public void setAudioStreamService(boolean value) {
        isAudioStreamService = value;
    }
}
