// Stand-in for the maker's chayns SDK (not available): the device settings model (read with Gson).
package com.Renrivo.android.chayns.api.models;

/** Settings the server keeps for this device. */
public class DeviceSettings {
    private Logging logging;

    public Logging getLogging() {
        return logging;
    }
}
