// Stand-in for the maker's database library (com.Renrivo.android.database, not available): tells from SQLite whether beacons of the site are stored.
package com.Renrivo.android.database.manager;

import android.database.DatabaseUtils;

public final class DBBeaconManager {
    private static final DBBeaconManager INSTANCE = new DBBeaconManager();

    private DBBeaconManager() {
    }

    public static DBBeaconManager getInstance() {
        return INSTANCE;
    }

    public boolean hasBeacons() {
        return DatabaseUtils.queryNumEntries(DatabaseHelper.get().getReadableDatabase(), "beacons") > 0;
    }
}
