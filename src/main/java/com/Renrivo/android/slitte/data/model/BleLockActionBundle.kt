/*
 * Keeps the request's fields as immutable values. The three methods compare them with a cache
 * entry's lock and user to decide whether a stored authorization may be reused.
 */
package com.Renrivo.android.slitte.data.model

/**
 * What a page asked of a BLE lock, as the authorization request and its cache need it.
 *
 * @param setUnlockKey the unlock key is to be (re)set, so no cached authorization may be used
 */
class BleLockActionBundle(
    val lockId: String?,
    val lockName: String?,
    val lockType: Int,
    val setUnlockKey: Boolean,
    val qa: Boolean,
    val isMultiDeviceSearch: Boolean,
    val requestBody: String?,
    val tobitUserId: Int?
) {
    /** A cached authorization may serve a single-lock action that sets no unlock key. */
    fun useCacheEntryIsAllowed(): Boolean = !setUnlockKey && !isMultiDeviceSearch

    fun refersToSameLock(lockId: String?, lockName: String?): Boolean =
        this.lockId == lockId && this.lockName == lockName

    /**
     * A null user id never matches, even when this bundle's id is also null, whereas
     * refersToSameLock treats two null ids or names as equal.
     */
    fun refersToSameUser(tobitUserId: Int?): Boolean = tobitUserId != null && this.tobitUserId == tobitUserId
}
