// Stand-in for the maker's chayns SDK (not available): the call that starts (or cancels) a background beacon search; its fields are the call's parameters.
package com.Renrivo.android.chayns.calls.action.general;

import java.util.List;

/** A background search for beacons, stored as JSON until it is cancelled or times out. */
public class DetectBeaconsCall {
    private List<String> beaconIds;
    private boolean cancel;
    /** Seconds the search runs. */
    private int timeout;
    private String notificationTitle;
    private String notificationText;

    public List<String> getBeaconIds() {
        return beaconIds;
    }

    public boolean isCancel() {
        return cancel;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getNotificationText() {
        return notificationText;
    }
}
