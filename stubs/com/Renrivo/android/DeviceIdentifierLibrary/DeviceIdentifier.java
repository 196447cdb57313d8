// Stand-in for the maker's device identifier library (com.Renrivo.android.DeviceIdentifierLibrary, not available): a stable identifier of this device for this app.
package com.Renrivo.android.DeviceIdentifierLibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public final class DeviceIdentifier {
    private static final String PREFS = "device_identifier";

    private DeviceIdentifier() {
    }

    /**
     * The Android id of the device for this app; where the system has none, a random UUID made
     * once and kept in the app's preferences. Null without a context.
     */
    public static synchronized String getDeviceIdentifier(Context context) {
        if (context == null) {
            return null;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty() && !"9774d56d682e549c".equals(androidId)) {
            return androidId;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }
}
