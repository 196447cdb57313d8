/*
 * Pairs a saved beacon search with its save time, so the time left is recomputed from the clock
 * each time it is read.
 */
package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.chayns.calls.action.general.DetectBeaconsCall

/**
 * A page's background beacon search as it is saved: the call and when it was saved (ms).
 */
class DetectBeaconsCallWrapper(val detectBeaconCall: DetectBeaconsCall?, val saveTimestamp: Long) {

    /** The milliseconds the search has left, 0 when it is over (DetectBeaconService subscribes for this long). */
    val remainingSearchTime: Int
        get() {
            val timeout = detectBeaconCall?.timeout ?: return 0
            // timeout is in seconds: a search saved at 1,000 ms with timeout 30 has 10,000 ms left
            // at 21,000 ms, and 0 after 31,000 ms.
            val remaining = saveTimestamp + timeout * 1000L - System.currentTimeMillis()
            return if (remaining > 0) remaining.toInt() else 0
        }
}
