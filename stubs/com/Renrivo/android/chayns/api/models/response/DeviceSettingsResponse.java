// Stand-in for the maker's chayns SDK (not available): the server's answer carrying the device settings (read and stored with Gson).
package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.chayns.api.models.DeviceSettings;

/** A server answer: success flag and the device settings. */
public class DeviceSettingsResponse {
    private boolean success;
    private DeviceSettings data;

    public boolean isSuccess() {
        return success;
    }

    public DeviceSettings getData() {
        return data;
    }
}
