/*
 * Keeps one record per beacon id holding its latest enter, range or exit event, distance and
 * timestamps, and answers queries about which records are still usable. Found and lost events come
 * in through onFoundBeacon, onLostBeacon and onLostBeaconDelayed, which all lead to addBeacon;
 * addBeacon smooths repeated found events and prunes records older than collectTime. Delayed work
 * runs on Android Handlers. A per-beacon LostHandler posts a pending exit that a later found event
 * can cancel, and one countdown handler delivers a snapshot of valid beacons to a callback. Three
 * lock objects separately guard the beacon list, the pending lost handlers and the countdown
 * handler.
 */
package com.Renrivo.android.slitte.data.model

import android.os.Handler

import com.Renrivo.android.helpers.StaticMethods.isNullOrEmpty
import com.Renrivo.android.helpers.StaticMethods.isTimeout
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest.Beacon
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest.Beacon.EventType
import com.Renrivo.android.slitte.manager.Beacon.LocalPushManager
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.utilities.logger.Log

import kotlin.math.roundToLong

/**
 * Collects found and lost beacons
 */
class BeaconCollector(private val validTime: Int) {

    /**
     * At most one record per beacon id, since addBeacon updates an existing entry instead of
     * adding a second; guarded by syncBeaconList.
     */
    private val beacons = ArrayList<Beacon>()
    private val syncBeaconList = Any()
    /**
     * Age limit in milliseconds after the last update; removeOldBeacons drops records older than
     * this.
     */
    private val collectTime = 7200000 //2h


    private val syncCountdown = Any()
    /**
     * Non-null only while a countdown is pending; each path that ends a countdown sets it back to
     * null under syncCountdown.
     */
    private var countdownHandler: Handler? = null
    /**
     * Schedules one delivery of deepCopyValidBeacons(minTimeLastUpdated) to the callback after
     * waitTimeMs.
     */
    fun startCallbackCountdown(waitTimeMs: Int, minTimeLastUpdated: Long, collectFinishedCallback: CollectFinishedCallback) {
        synchronized(syncCountdown) {
            try {
                // prevent multiple waits
                if (countdownHandler != null) {
                    // A call made while a countdown is pending is dropped, and its callback is
                    // never invoked.
                    return
                }

                // The no-argument Handler binds to the calling thread's Looper, so the callback
                // runs on that thread; on a thread without a Looper the constructor throws, and
                // the outer catch resets the state.
                countdownHandler = Handler()
                countdownHandler!!.postDelayed({
                    try {
                        val validBeacons = deepCopyValidBeacons(minTimeLastUpdated)
                        // Cleared before the callback runs, so the callback itself may start a new
                        // countdown.
                        synchronized(syncCountdown) {
                            countdownHandler = null
                        }
                        collectFinishedCallback.onCollectFinished(validBeacons)
                    } catch (e: Exception) {
                        Log.w(TAG, "failed handle countdown finish")
                        synchronized(syncCountdown) {
                            countdownHandler = null
                        }
                    }
                }, waitTimeMs.toLong())
            } catch (e: Exception) {
                Log.w(TAG, "failed to start countdown")
                synchronized(syncCountdown) {
                    countdownHandler = null
                }
            }
        }
    }

    private val syncLostHandler = Any()
    private val lostHandlers: MutableList<LostHandler> = ArrayList()
    /**
     * Handler tagged with a beacon id, so that pending exit events can be found and cancelled per
     * beacon.
     */
    class LostHandler(val beaconId: String) : Handler()

    fun onFoundBeacon(id: String, eventType: EventType, type: AirdentifyBase.Type, distance: Double, clearHandler: Boolean): Beacon? {
        if (clearHandler) {
            removeOnLostHandler(id)
        }
        return addBeacon(id, type, eventType, distance)
    }

    fun onLostBeacon(id: String, type: AirdentifyBase.Type, clearHandler: Boolean): Beacon? {
        if (clearHandler) {
            removeOnLostHandler(id)
        }
        return addBeacon(id, type, EventType.EXIT, NO_DISTANCE)
    }

    /**
     * Records an EXIT only after onLostDelayMs; a found event with clearHandler set, or another
     * call for the same id, cancels it before then.
     */
    fun onLostBeaconDelayed(id: String, type: AirdentifyBase.Type, onLostDelayMs: Int, callback: OnLostFinishedCallback) {
        try {
            synchronized(syncLostHandler) {
                // Replaces any earlier pending exit for this id, so at most one is queued per id
                // through this path.
                removeOnLostHandler(id)
                val lostHandler = LostHandler(id)
                lostHandlers.add(lostHandler)
                lostHandler.postDelayed({
                    try {
                        val beacon = addBeacon(id, type, EventType.EXIT, NO_DISTANCE)
                        // The callback is skipped when addBeacon returns null, for example for a
                        // non-Beacon type.
                        beacon?.let { callback.onLostSet(it) }
                    } catch (e: Exception) {
                        Log.w(TAG, e, "onLostBeaconDelayed() error")
                    }
                }, onLostDelayMs.toLong())
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "onLostBeacon() error")
        }
    }

    /**
     * Snapshot copy of every record whose latest event is not EXIT; later changes to the list do
     * not affect it.
     */
    val foundBeacons: List<Beacon>
        get() {
            val beacons = ArrayList<Beacon>()
            synchronized(syncBeaconList) {
                for (b in this.beacons) {
                    if (b.eventType != EventType.EXIT.value) {
                        beacons.add(b)
                    }
                }
                return beacons
            }
        }

    private fun removeOnLostHandler(beaconId: String) {
        synchronized(syncLostHandler) {
            // Stops at the first match, so removing from the list during the loop never shifts an
            // index that is still to be read.
            for (i in lostHandlers.indices) {
                if (!isNullOrEmpty(lostHandlers[i].beaconId) && !isNullOrEmpty(beaconId) && lostHandlers[i].beaconId == beaconId) {
                    // Cancels the pending exit runnable before dropping the handler.
                    lostHandlers[i].removeCallbacksAndMessages(null)
                    lostHandlers.removeAt(i)
                    break
                }
            }
        }
    }

    /**
     * Returns the stored Beacon instance itself, not a copy, or null for non-Beacon types or on an
     * exception.
     */
    private fun addBeacon(id: String, type: AirdentifyBase.Type, eventType: EventType, distance: Double): Beacon? {
        var eventType = eventType
        try {
            if (type != AirdentifyBase.Type.Beacon) {
                return null
            }

            var distance = distance
            if (distance > 0) {
                // Rounds to two decimals: 3.14159 becomes 314 after rounding and then 3.14;
                // NO_DISTANCE and zero are left unchanged.
                distance = (distance * 100).roundToLong() / 100f.toDouble()
            }
            if (eventType == EventType.EXIT) {
                // Runs before the list lock is taken.
                LocalPushManager.getInstance().updateBeaconFound(id, false)
            }

            val time = System.currentTimeMillis()
            synchronized(syncBeaconList) {
                var intermediate = hasBeacon(id)
                // only ENTER events carry an enter timestamp
                val enterTime = if (eventType == EventType.ENTER) System.currentTimeMillis() else -1L
                if (intermediate == null) {
                    intermediate = Beacon(id, eventType, distance, time, enterTime)
                    beacons.add(intermediate)
                    Log.v(TAG, "added beacon, new beacon-size: " + beacons.size)
                } else {
                    // filter out flickering of onFound() calls
                    // e.g. when onFound() is called several times with different distances we do not want to replace ENTER event by RANGE events
                    if (eventType == EventType.ENTER || eventType == EventType.RANGE) {
                        // Only ENTER or RANGE following ENTER or RANGE is smoothed; a record in
                        // EXIT takes the new event unchanged.
                        if (intermediate.eventType == EventType.ENTER.value || intermediate.eventType == EventType.RANGE.value) {
                            // check if existing enter-timestamp is still a valid time point (otherwise: need to treat as fresh ENTER event
                            // additionally we only filter if the new timestamp is not too old
                            if (intermediate.enterTimestamp > 0
                                    && !isTimeout(intermediate.updatedTimestamp, 30000)
                                    && isTimeout(intermediate.enterTimestamp, 2000)
                            ) {
                                // Downgraded when the stored entry has a positive enter timestamp,
                                // isTimeout(updatedTimestamp, 30000) is false and
                                // isTimeout(enterTimestamp, 2000) is true.
                                eventType = EventType.RANGE
                            } else {
                                // Otherwise even an incoming RANGE is promoted to ENTER.
                                eventType = EventType.ENTER
                                if (intermediate.enterTimestamp <= 0) {
                                    intermediate.enterTimestamp = time
                                }
                                Log.v(TAG, "filter out flickering onFound() event!")
                            }
                        }
                    }

                    // enterTime is positive only for an original ENTER, so re-entering after EXIT
                    // refreshes the enter timestamp, while EXIT followed by RANGE keeps the old
                    // one.
                    if (intermediate.eventType == EventType.EXIT.value && enterTime > 0) {
                        Log.v(TAG, "update enter timestamp")
                        intermediate.enterTimestamp = enterTime
                    }
                    intermediate.setEventType(eventType)
                    intermediate.distance = distance
                    intermediate.updatedTimestamp = time
                    Log.v(TAG, "updated beacon " + intermediate.beaconId + ", eventType: " + eventType + ", new beacon-size: " + beacons.size)
                }

                // Pruning runs on every add; the entry just updated carries the current time, so
                // this call does not remove it.
                removeOldBeacons()
                return intermediate
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "add beacon failed")
        }
        return null
    }

    fun removeOldBeacons() {
        synchronized(syncBeaconList) {
            var i = 0
            while (i < beacons.size) {
                val time = beacons[i].updatedTimestamp
                if (isTimeout(time, collectTime.toLong())) {
                    beacons.removeAt(i)
                    // Steps back so that the i++ below revisits the index that now holds the next
                    // element.
                    i--
                    Log.v(TAG, "remove beacon $i, new beacon-size: " + beacons.size)
                }
                i++
            }
        }
    }

    /**
     * Linear search by id; a null id returns null. The match is the live list element.
     */
    fun hasBeacon(id: String?): Beacon? {
        synchronized(syncBeaconList) {
            if (id == null) {
                return null
            }
            for (b in beacons) {
                if (b == null || b.beaconId == null) {
                    continue
                }
                if (b.beaconId == id) {
                    return b
                }
            }
        }
        return null
    }

    fun getBeacons(): List<Beacon> {
        // Returns the internal list itself, so callers see later changes and read it without
        // holding the lock.
        synchronized(syncBeaconList) { return beacons }
    }

    /**
     * EXIT records also count here, unlike in getRemainingWaitTime.
     */
    fun hasValidBeacons(): Boolean {
        synchronized(syncBeaconList) {
            for (i in beacons.indices) {
                val time = beacons[i].updatedTimestamp
                if (!isTimeout(time, validTime.toLong())) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Only the first non-EXIT beacon whose update has not timed out under validTime is considered.
     */
    fun getRemainingWaitTime(maxWaitTime: Long): Long {
        synchronized(syncBeaconList) {
            removeOldBeacons();
            for (i in beacons.indices) {
                // beacons that exited don't count
                if (beacons[i].eventType == EventType.EXIT.value) {
                    continue
                }
                val time = beacons[i].updatedTimestamp
                if (!isTimeout(time, validTime.toLong())) {
                    val now = System.currentTimeMillis()
                    // With maxWaitTime 10000 and an update 3000 ms ago, the result is 7000.
                    var remainingWaitTime = maxWaitTime - (now - beacons[i].updatedTimestamp)
                    Log.v(TAG, "beacon $i, remainingWaitTime: $remainingWaitTime")
                    // An update older than maxWaitTime, for example 15000 ms ago with maxWaitTime
                    // 10000, gives -5000, which is clamped to 0.
                    if (remainingWaitTime < 0) {
                        remainingWaitTime = 0
                    }
                    // if at least one clean beacon is found, return its remaining wait time
                    if (remainingWaitTime < maxWaitTime) {
                        Log.v(TAG, "RESULT remainingWaitTime: $remainingWaitTime")
                        return remainingWaitTime
                    }
                    // An age of zero gives exactly maxWaitTime, which is then returned by the
                    // fallback below.
                    break
                }
            }
            // otherwise wait at least the maximum time span
            Log.v(TAG, "MAX remainingWaitTime: $maxWaitTime")
            return maxWaitTime
        }
    }

    /**
     * Also generates a no-argument Java overload that passes -1, which selects the validTime
     * check.
     */
    @JvmOverloads
    fun deepCopyValidBeacons(minTimeLastUpdated: Long = -1): Array<Beacon> {
        synchronized(syncBeaconList) {
            // check if the previously added beacons can still be used
            val validBeacons = ArrayList<Beacon>()
            for (i in beacons.indices) {
                val time = beacons[i].updatedTimestamp
                // A positive minTimeLastUpdated replaces the validTime check: any record updated
                // at or after it is included, EXIT records too.
                if (minTimeLastUpdated > 0) {
                    // at least needs to be updated since given min time
                    if (time >= minTimeLastUpdated) {
                        validBeacons.add(beacons[i])
                    }
                } else if (!isTimeout(beacons[i].updatedTimestamp, validTime.toLong())) {
                    validBeacons.add(beacons[i])
                }
            }
            Log.v(TAG, "deepCopyValidBeacons, valid-count: " + validBeacons.size + ", totalCount: " + beacons.size)
            // The array holds the same Beacon instances as the list.
            return validBeacons.toTypedArray()
        }
    }

    /**
     * Clears only the records; pending lost handlers and any countdown stay scheduled.
     */
    fun reset() {
        synchronized(syncBeaconList) { beacons.clear() }
    }

    /**
     * Invoked on the Looper thread of the countdown handler.
     */
    interface CollectFinishedCallback {
        fun onCollectFinished(beacons: Array<Beacon>)
    }

    /**
     * Invoked on the main thread of the LostHandler after a delayed exit is recorded.
     */
    interface OnLostFinishedCallback {
        fun onLostSet(beacon: Beacon)
    }

    companion object {
        private val TAG = BeaconCollector::class.java.simpleName
        /**
         * Passed as the distance of EXIT events; addBeacon does not round it because it is not
         * positive.
         */
        const val NO_DISTANCE = -1.0
    }
}
