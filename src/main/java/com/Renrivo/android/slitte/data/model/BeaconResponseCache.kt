/*
 * Keeps deep copies of beacon location responses so a request whose beacons were all answered
 * before can be served from memory. Every access to the list holds the syncResponseList lock.
 * Timed-out entries are pruned lazily by removeOldResponses at the start of
 * removeExistingBeaconsFromCache and checkAllBeaconsAreCached. Entries are matched on beaconId
 * together with eventType, and one key may hold several entries.
 */
package com.Renrivo.android.slitte.data.model

import com.renrivo.utilities.logger.Log

class BeaconResponseCache {

    private val cachedBeacons = ArrayList<BeaconLocationResponse>()
    private val syncResponseList = Any()
    private val cacheEnabled : Boolean;

    init {
        cacheEnabled = true;
    }

    /**
     * For each incoming response with a non-null id, drops every cached entry with the same id and
     * eventType. Entries with the same id but a different eventType stay.
     */
    fun removeExistingBeaconsFromCache(responses: Array<BeaconLocationResponse>) {
        try {
            Log.v(TAG, "start removeExistingBeaconsFromCache");

            synchronized(syncResponseList) {
                removeOldResponses();

                for (newBeacon in responses) {
                    val newBeaconId = newBeacon.beaconId
                    if (newBeaconId == null) {
                        continue;
                    }
                    // Walks backwards so removeAt(i) only shifts entries already visited. For
                    // example, with [A, B, A] it removes index 2 and then index 0 without skipping
                    // either.
                    val l = cachedBeacons.size - 1;
                    for (i in l downTo 0) {
                        val cachedBeacon = cachedBeacons[i]
                        val cachedId = cachedBeacon.beaconId
                        if (cachedId == null) {
                            continue
                        }
                        if (newBeaconId == cachedId) {
                            if (newBeacon.eventType == cachedBeacon.eventType) {
                                cachedBeacons.removeAt(i)
                                Log.v(TAG, "removed last cached beacon $cachedId, eventType: ${newBeacon.eventType}, cached-eventType: ${cachedBeacon.eventType}, new cachedBeacons-size: ${cachedBeacons.size}")
                            }
                            else {
                                Log.v(TAG, "DON'T remove last cached beacon $cachedId, eventType is different. eventType: ${newBeacon.eventType}, cached: ${cachedBeacon.eventType}, new cachedBeacons-size: ${cachedBeacons.size}")
                            }
                        }
                    }
                }
            }

            Log.v(TAG, "finish removeExistingBeaconsFromCache");
        }
        catch (ex: Exception) {
            // The exception is logged and swallowed, so a failure part way through leaves the
            // cache only partly pruned.
            Log.w(TAG, ex, "failed to removeExistingBeaconsFromCache")
        }
    }

    fun addResponse(response: BeaconLocationResponse) {
        try {
            // The copy is made before taking the lock. Adding the same id and eventType twice
            // keeps both entries, and hasCachedBeacon then returns both.
            val cachedResponse = response.deepCopy()

            synchronized(syncResponseList) {
                cachedBeacons.add(cachedResponse)
                Log.d(TAG, "added cached beacon ${cachedResponse.beaconId}, eventType: ${response.eventType} , new cached beacon-size: ${cachedBeacons.size}")
            }
        }
        catch (ex: Exception) {
            Log.w(TAG, ex, "failed to cache beacon")
        }
    }

    /**
     * The result is all or nothing: it is null as soon as one requested beacon has no match.
     * Otherwise it joins the matches in request order, possibly several per beacon. For example,
     * requests [x, y] with two cached x entries and one y entry give three responses. An empty
     * request array gives an empty array, not null.
     */
    fun checkAllBeaconsAreCached(newBeacons: Array<BeaconLocationRequest.Beacon>): Array<BeaconLocationResponse>? {
        if (!cacheEnabled) {
            return null;
        }

        synchronized(syncResponseList) {
            removeOldResponses()
            val locationResponses = ArrayList<BeaconLocationResponse>()

            for (newBeacon in newBeacons) {
                val testListResponse = hasCachedBeacon(newBeacon.beaconId, newBeacon.eventType)
                if (testListResponse.isEmpty()) {
                    Log.d(TAG, "NOT all beacons found were cached already.");
                    return null
                }
                locationResponses.addAll(testListResponse)
            }

            Log.d(TAG, "all beacons found were cached already, newBeacons.size(): ${newBeacons.size}");
            return locationResponses.toTypedArray()
        }
    }

    private fun removeOldResponses() {
        // JVM monitors are reentrant, so callers that already hold this lock can call this method.
        synchronized(syncResponseList) {
            val l = cachedBeacons.size - 1;
            for (i in l downTo 0) {
                val cachedBeaconResponse = cachedBeacons[i]

                if (cachedBeaconResponse.isCacheTimeout()) {
                    cachedBeacons.removeAt(i)
                    Log.d(TAG, "remove cached response, new response-size: ${cachedBeacons.size}")
                }
            }
        }
    }

    /**
     * The returned list is new, but its elements are the cached objects themselves.
     */
    fun hasCachedBeacon(id: String?, eventType: Int): List<BeaconLocationResponse> {
        val cached = ArrayList<BeaconLocationResponse>()

        synchronized(syncResponseList) {
            if (id == null) {
                // This exits only the synchronized block, so a null id returns the empty list.
                return@synchronized;
            }
            for (cachedBeaconResponse in cachedBeacons) {
                if ((cachedBeaconResponse.beaconId != null) && (cachedBeaconResponse.beaconId == id) && (cachedBeaconResponse.eventType == eventType)) {
                    cached.add(cachedBeaconResponse)
                }
            }
        }

        return cached
    }

    fun getCachedBeacons() : List<BeaconLocationResponse> {
        return synchronized(syncResponseList) {
            // Returns a copy taken under the lock, so later reads do not touch the internal list.
            return@synchronized ArrayList(cachedBeacons);
        }
    }

    fun hasCachedBeacons(): Boolean {
        return synchronized(syncResponseList) {
            return@synchronized cachedBeacons.size > 0;
        }
    }

    fun reset() {
        synchronized(syncResponseList) {
            cachedBeacons.clear();
        }
    }

    companion object {
        private val TAG = BeaconResponseCache::class.java.simpleName
    }
}
