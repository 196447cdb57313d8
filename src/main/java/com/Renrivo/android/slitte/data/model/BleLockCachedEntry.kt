package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.slitte.web.call.bleLock.ChaynsBleLockCachingFactory
import com.google.gson.Gson
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

/**
 * Pairs a lock action with its remote auth response and decides staleness using times from
 * ChaynsBleLockCachingFactory. The expiry time is the booking end timestamp, or the factory
 * default when that is null. updateProps copies all three values from another entry and then
 * resets the reference time.
 */
class BleLockCachedEntry(
        var lockAction: BleLockActionBundle,
        var authResponse: RemoteLockAuthResponse
) {

    private var expireTime : Long = authResponse.bookingEndTimestamp ?: ChaynsBleLockCachingFactory.getDefaultExpireTimestamp();

    private var updatedTime : Long = ChaynsBleLockCachingFactory.getCurrentUtcTimeS();

    fun updateProps(updatedEntry: BleLockCachedEntry) {
        lockAction = updatedEntry.lockAction
        authResponse = updatedEntry.authResponse
        expireTime = updatedEntry.expireTime

        updateReferenceTime();
    }

    fun updateReferenceTime() {
        updatedTime = ChaynsBleLockCachingFactory.getCurrentUtcTimeS();
    }

    /**
     * The entry counts as expired when the current time is past expireTime or earlier than the
     * last update. For example, an entry updated at 1000 and checked at 990 is expired, and that
     * case is also logged.
     */
    fun isExpired(): Boolean {
        val curUtcTime = ChaynsBleLockCachingFactory.getCurrentUtcTimeS();
        val timeInBoundaries = curUtcTime > expireTime;
        val timeIsBehindUpdatedTime = curUtcTime < updatedTime;

        if (timeIsBehindUpdatedTime) {
            val log = LogData();
            log.add("expired", timeInBoundaries)
            log.add("cachedEntry", Gson().toJson(this))
            log.add("curUtcTime", curUtcTime);
            Log.w(TAG, "BleLockCachedEntry, timeIsBehindUpdatedTime", log);
        }

        return (timeInBoundaries || timeIsBehindUpdatedTime);
    }

    companion object {
        private val TAG = BleLockCachedEntry::class.java.simpleName
    }
}
