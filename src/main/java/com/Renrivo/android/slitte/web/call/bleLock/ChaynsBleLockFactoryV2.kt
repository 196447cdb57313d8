/*
 * Keeps no state: it answers where the lock backend is and whether a lock action searches several
 * locks.
 */
package com.Renrivo.android.slitte.web.call.bleLock

/**
 * Lock backend facts of the BLE lock calls.
 */
class ChaynsBleLockFactoryV2 {

    /**
     * A new ChaynsBleLockAuthHandler is made for each URL lookup. The search test treats null and
     * empty strings alike, so ("", null) is a multi-device search.
     */
    companion object {
        /** The lock backend's base URL (the QA one for [qa]); the same one the unlock requests use. */
        @JvmStatic
        fun getRemoteLockBackendUrlPrefix(qa: Boolean): String =
                ChaynsBleLockAuthHandler().getRemoteLockBackendUrlPrefix(qa)

        /** A lock action naming neither a lock id nor a lock name searches several locks. */
        @JvmStatic
        fun isMultiDeviceSearch(lockId: String?, lockName: String?): Boolean =
                lockId.isNullOrEmpty() && lockName.isNullOrEmpty()
    }
}
