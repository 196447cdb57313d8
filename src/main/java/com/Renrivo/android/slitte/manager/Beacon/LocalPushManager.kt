/*
 * Keeps a map from beacon id to a found flag and the time of its last update, which
 * BeaconActionManager reads before showing a local push. All three methods lock the one shared
 * instance, so updates, lookups and expiry never interleave.
 */
package com.Renrivo.android.slitte.manager.Beacon

/**
 * Remembers which beacons were found lately, so that a beacon's local push is shown once per
 * visit: an entry counts as long as the beacon keeps being seen, and older entries expire.
 */
class LocalPushManager private constructor() {

    private class Entry(var found: Boolean, var timestamp: Long)

    private val entries = HashMap<String, Entry>()

    /** Marks the beacon as found (or no longer found) now. */
    @Synchronized
    fun updateBeaconFound(beaconId: String?, found: Boolean) {
        if (beaconId == null) {
            return
        }
        /**
         * A new entry's initial flag and zero time are overwritten at once, so getOrPut only saves
         * a second lookup.
         */
        val entry = entries.getOrPut(beaconId) { Entry(found, 0) }
        entry.found = found
        entry.timestamp = System.currentTimeMillis()
    }

    /** Whether the beacon was found and not lost since. */
    @Synchronized
    fun isBeaconFound(beaconId: String?): Boolean = entries[beaconId]?.found == true

    /** Forgets beacons not seen for ENTRY_LIFETIME_MS. */
    @Synchronized
    fun removeOldEntries() {
        val limit = System.currentTimeMillis() - ENTRY_LIFETIME_MS
        // Example: at now = 7,200,000 ms the limit is 3,600,000, so an entry last updated at
        // 3,599,999 is removed.
        entries.values.removeAll { it.timestamp < limit }
    }

    companion object {
        private const val ENTRY_LIFETIME_MS = 60 * 60 * 1000L
        private val INSTANCE = LocalPushManager()

        @JvmStatic
        fun getInstance(): LocalPushManager = INSTANCE
    }
}
