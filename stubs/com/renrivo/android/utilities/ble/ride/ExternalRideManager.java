// Stand-in for the maker's BLE library (com.renrivo.android.utilities.ble, not available): the manager of a ride started in an external app, which logs the ride screen's outcome.
package com.renrivo.android.utilities.ble.ride;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * One manager per application until destroyed; the next get makes a new one. The result of the
 * external ride screen (request code 0xff) is logged.
 */
public final class ExternalRideManager {
    private static final String TAG = "ExternalRideManager";
    private static ExternalRideManager instance;

    private ExternalRideManager() {
    }

    public static synchronized ExternalRideManager get(Context context) {
        if (instance == null) {
            instance = new ExternalRideManager();
        }
        return instance;
    }

    public void onResultCode(int resultCode) {
        Log.i(TAG, "external ride finished: " + (resultCode == Activity.RESULT_OK ? "ok" : resultCode == Activity.RESULT_CANCELED ? "cancelled" : String.valueOf(resultCode)));
    }

    public void destroy() {
        synchronized (ExternalRideManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
