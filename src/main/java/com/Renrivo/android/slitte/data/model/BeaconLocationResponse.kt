/*
 * Holds one beacon answer as Gson reads it from the server, plus two values set on the device: the
 * trigger and the time of receipt. The action stays raw JSON and is parsed into a concrete
 * BeaconAction type only when parseAction is called. isCacheTimeout compares the receipt time with
 * cacheTime to decide whether the answer may still be used, and deepCopy carries over both
 * device-side values.
 */
package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.slitte.data.model.BeaconAction.BeaconAction
import com.Renrivo.android.slitte.data.model.BeaconAction.ChaynsLocation
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * The server's answer for one found beacon: the action to run (and for old servers the location
 * to open), kept for [cacheTime] seconds after it was received.
 */
class BeaconLocationResponse {

    @SerializedName("beaconId")
    val beaconId: String? = null

    @SerializedName("eventType")
    var eventType: Int = 0
        private set

    @SerializedName("actionType")
    val actionType: Int = 0

    /** The action type of servers before the action object; 1 opens [chaynsLocation]. */
    @SerializedName("type")
    val deprecatedActionType: Int = 0

    @SerializedName("action")
    val action: JsonElement? = null

    @SerializedName("chaynsLocation")
    val chaynsLocation: ChaynsLocation? = null

    /** How long (s) the response may be used again for the same beacon and event. */
    @SerializedName("cacheTime")
    val cacheTime: Long = 0

    /** What started the search this response answers (set on receipt). */
    var trigger: BeaconLocationRequest.Trigger? = null

    /**
     * Taken from the clock when the object is built and compared with cacheTime in isCacheTimeout.
     */
    private var receivedTimestamp: Long = System.currentTimeMillis()

    fun <T : BeaconAction?> parseAction(type: Class<T>): T? = BeaconAction.parseAction(action, type)

    /** Takes the event type of the request's beacon with this response's id. */
    fun setEventTypeByBeaconsFound(beacons: Array<BeaconLocationRequest.Beacon>) {
        // Beacons without an id never match, so a response whose beaconId is null keeps its event
        // type; the first matching beacon wins.
        beacons.firstOrNull { it.beaconId != null && it.beaconId == beaconId }?.let { eventType = it.eventType }
    }

    fun deepCopy(): BeaconLocationResponse {
        val gson = Gson()
        // Copies through a Gson JSON round trip, so only what Gson serializes is carried over.
        val copy = gson.fromJson(gson.toJson(this), BeaconLocationResponse::class.java)
        // Trigger and receipt time are set from this object after the round trip, so the copy ages
        // from the same moment as the original.
        copy.trigger = trigger
        copy.receivedTimestamp = receivedTimestamp
        return copy
    }

    /**
     * cacheTime is in seconds and is scaled to ms: with cacheTime 60, a response received at
     * 10,000 ms times out after 70,000 ms; with cacheTime 0 it times out once any millisecond has
     * passed.
     */
    fun isCacheTimeout(): Boolean = System.currentTimeMillis() - receivedTimestamp > cacheTime * 1000
}
