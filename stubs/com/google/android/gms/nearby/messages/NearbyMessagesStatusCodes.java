// Stand-in for Nearby Messages (com.google.android.gms:play-services-nearby, not served; it needs Play services and a BLE radio): the status codes of Nearby Messages calls.
package com.google.android.gms.nearby.messages;

public final class NearbyMessagesStatusCodes {
    public static final int APP_NOT_OPTED_IN = 2802;

    private NearbyMessagesStatusCodes() {
    }
}
