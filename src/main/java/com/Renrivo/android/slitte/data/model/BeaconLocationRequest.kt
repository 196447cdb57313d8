/*
 * Builds the JSON body of a beacon location request. The constructor turns the trigger enum into
 * its integer and the beacon array into a list, and each Beacon likewise keeps its event type as
 * an integer, so the serialized JSON holds plain numbers for both enums.
 */
package com.Renrivo.android.slitte.data.model

import com.google.gson.annotations.SerializedName

/**
 * The body of a beacon location request: what started the search ([trigger], as its value) and
 * the [beacons] found.
 */
class BeaconLocationRequest(trigger: Trigger?, beacons: Array<Beacon>) {

    /**
     * A null trigger is sent as -1, which no Trigger constant uses.
     */
    @SerializedName("trigger")
    val trigger: Int = trigger?.value ?: -1

    @SerializedName("beacons")
    val beacons: List<Beacon> = beacons.toList()

    /** What started a beacon search; [value] is what the server gets. */
    enum class Trigger(val value: Int) {
        COLD_START(0),
        DISPLAY_ON(1),
        APP_IN_FOREGROUND(2),
        CHAYNS_CALL(3);

        companion object {
            /**
             * Returns null for an integer that no constant has, e.g. getByVal(7).
             */
            @JvmStatic
            fun getByVal(value: Int): Trigger? = values().firstOrNull { it.value == value }
        }
    }

    /**
     * A found (or lost) beacon: its id, the last event ([eventType] as its value), its distance in
     * metres and when it was last seen and entered (ms).
     */
    class Beacon(
        @SerializedName("beaconId") val beaconId: String?,
        eventType: EventType,
        @SerializedName("distance") var distance: Double,
        @SerializedName("updatedTimestamp") var updatedTimestamp: Long,
        @SerializedName("enterTimestamp") var enterTimestamp: Long
    ) {
        /**
         * Stored as the integer so Gson writes the number; outside the class only setEventType can
         * change it, and it always stores a constant's value.
         */
        @SerializedName("eventType")
        var eventType: Int = eventType.value
            private set

        fun setEventType(eventType: EventType) {
            this.eventType = eventType.value
        }

        /**
         * Maps the stored integer back to a constant's name, e.g. 2 gives "EXIT"; an integer no
         * constant has, such as 5, is returned as "5".
         */
        fun getEventTypeString(): String = EventType.values().firstOrNull { it.value == eventType }?.name ?: eventType.toString()

        enum class EventType(val value: Int) {
            ENTER(0),
            RANGE(1),
            EXIT(2)
        }
    }
}
