// Stand-in for the maker's beacon library (com.Renrivo.android.beacon, not available): the app-wide beacon manager, of which the app only makes the instance.
package com.Renrivo.android.beacon;

import android.content.Context;

public class NewBeaconManager {
    private final Context context;

    public NewBeaconManager(Context context) {
        this.context = context != null ? context.getApplicationContext() : null;
    }
}
