// Stand-in for the maker's chayns SDK (not available): the server's answer carrying the location settings (read and stored with Gson).
package com.Renrivo.android.chayns.api.models.response;

import com.Renrivo.android.chayns.api.models.LocationSettings;

/** A server answer: success flag and the location settings. */
public class LocationSettingsResponse {
    private boolean success;
    private LocationSettings data;

    public boolean isSuccess() {
        return success;
    }

    public LocationSettings getData() {
        return data;
    }
}
