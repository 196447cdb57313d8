/*
 * Runs one timed Nearby Messages subscription over BLE and passes on only the beacons in a
 * caller's list. subscribe lowercases the wanted ids and builds a listener that turns each message
 * into an id through idOf and forwards it to NearbyCallback. It also arms a main-looper timer that
 * ends the subscription after the requested span and reports onSubscriptionExpired. client and
 * listener hold the current subscription so unsubscribe can end it; both methods synchronize on
 * the instance.
 */
package com.Renrivo.android.slitte.manager

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.google.android.gms.nearby.messages.EddystoneUid
import com.google.android.gms.nearby.messages.IBeaconId
import com.google.android.gms.nearby.messages.Message
import com.google.android.gms.nearby.messages.MessageFilter
import com.google.android.gms.nearby.messages.MessageListener
import com.google.android.gms.nearby.messages.MessagesClient
import com.google.android.gms.nearby.messages.MessagesOptions
import com.google.android.gms.nearby.messages.NearbyPermissions
import com.google.android.gms.nearby.messages.Strategy
import com.google.android.gms.nearby.messages.SubscribeOptions
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.utilities.logger.Log

/**
 * Searches, for a limited time, for a given set of beacons through Nearby Messages (BLE only)
 * and reports them by Airdentify id: an Eddystone-UID beacon by its 32 hex digits, an iBeacon as
 * "proximityUuid_major_minor". Used by DetectBeaconService, which runs without an activity.
 */
class NearbyForegroundScanManager(
    private val context: Context,
    private val callback: NearbyCallback,
    private val permissionDeniedCallback: NearbyPermissionDeniedCallback
) {

    /**
     * Every event is reported with type Beacon, and onAirdentifyDiscovered always gets an empty OS
     * string.
     */
    interface NearbyCallback {
        fun onAirdentifyDiscovered(airdentifyId: String, airdentifyOs: String, airdentifyType: AirdentifyBase.Type)
        fun onAirdentifyLost(airdentifyId: String, airdentifyType: AirdentifyBase.Type)
        fun onDistanceChanged(airdentifyId: String, airdentifyType: AirdentifyBase.Type, distance: Distance?)
        fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, bleSignal: BleSignal?)
        fun onSubscriptionExpired()
    }

    /**
     * Called from the failure listener, which fires asynchronously after subscribe has already
     * returned true.
     */
    interface NearbyPermissionDeniedCallback {
        fun onPermissionDenied()
    }

    /**
     * A main-looper handler, so the expiry fires on the main thread whichever thread called
     * subscribe.
     */
    private val expiryHandler = Handler(Looper.getMainLooper())
    private var client: MessagesClient? = null
    private var listener: MessageListener? = null

    /**
     * Subscribes to the beacons until endMs (epoch ms, counted from startMs); keepSubscription
     * leaves an earlier subscription running beside the new one. False when the subscription
     * could not be asked for.
     */
    @Synchronized
    fun subscribe(beaconIds: List<String>, startMs: Long, endMs: Long, keepSubscription: Boolean): Boolean {
        // The old subscription and its pending expiry end before any check, so even a rejected
        // call stops the previous search.
        if (!keepSubscription) {
            unsubscribe()
        }
        // Example: startMs 1000 and endMs 61000 give 60000 ms. An endMs at or before startMs, or
        // an empty list, returns false.
        val durationMs = endMs - startMs
        if (beaconIds.isEmpty() || durationMs <= 0) {
            return false
        }
        // Lowercased so matching ignores case; idOf lowercases each found id the same way.
        val wanted = HashSet(beaconIds.map { it.lowercase() })
        val newListener = object : MessageListener() {
            override fun onFound(message: Message) {
                idOf(message, wanted)?.let { callback.onAirdentifyDiscovered(it, "", AirdentifyBase.Type.Beacon) }
            }

            override fun onLost(message: Message) {
                idOf(message, wanted)?.let { callback.onAirdentifyLost(it, AirdentifyBase.Type.Beacon) }
            }

            override fun onDistanceChanged(message: Message, distance: Distance) {
                idOf(message, wanted)?.let { callback.onDistanceChanged(it, AirdentifyBase.Type.Beacon, distance) }
            }

            override fun onBleSignalChanged(message: Message, bleSignal: BleSignal) {
                idOf(message, wanted)?.let { callback.onBleSignalChanged(it, AirdentifyBase.Type.Beacon, bleSignal) }
            }
        }
        return try {
            val messagesClient = Nearby.getMessagesClient(context, bleOptions)
            messagesClient.subscribe(newListener, bleSubscribeOptions)
                .addOnFailureListener { e ->
                    Log.w(TAG, e, "nearby subscription refused")
                    permissionDeniedCallback.onPermissionDenied()
                }
            client = messagesClient
            listener = newListener
            // Clears any earlier expiry, so only the newest subscription's timer is pending.
            expiryHandler.removeCallbacksAndMessages(null)
            expiryHandler.postDelayed({
                unsubscribe()
                callback.onSubscriptionExpired()
            }, durationMs)
            true
        } catch (e: Exception) {
            Log.w(TAG, e, "nearby subscription failed")
            false
        }
    }

    /** Ends the subscription (the service that asked for it ends). */
    @Synchronized
    fun unsubscribe() {
        expiryHandler.removeCallbacksAndMessages(null)
        // With nothing subscribed, only the pending expiry is removed.
        val currentListener = listener ?: return
        client?.unsubscribe(currentListener)
        listener = null
        client = null
    }

    /** The Airdentify id of a beacon message when it is one of the wanted beacons. */
    private fun idOf(message: Message, wanted: Set<String>): String? {
        val id = when (message.type) {
            Message.MESSAGE_TYPE_EDDYSTONE_UID -> EddystoneUid.from(message).hex
            Message.MESSAGE_TYPE_I_BEACON_ID -> IBeaconId.from(message).let {
                // major and minor are shorts, so values above 32767 come back negative; the 0xffff
                // mask restores the unsigned number, e.g. a stored -1 becomes 65535.
                it.proximityUuid.toString() + "_" + (it.major.toInt() and 0xffff) + "_" + (it.minor.toInt() and 0xffff)
            }
            else -> null
        } ?: return null
        // Returns the id in its original case, although the match ignored case.
        return if (id.lowercase() in wanted) id else null
    }

    companion object {
        private const val TAG = "NearbyForegroundScan"

        /** The permissions a beacon search needs. */
        @JvmStatic
        val neccessaryPermissions: PermissionManager.PERMISSIONS
            get() = PermissionManager.PERMISSIONS.LOCATION

        /** Nearby restricted to BLE. */
        @JvmStatic
        val bleOptions: MessagesOptions
            get() = MessagesOptions.Builder().setPermissions(NearbyPermissions.BLE).build()

        /** Beacon messages of every kind, found over BLE only. */
        @JvmStatic
        val bleSubscribeOptions: SubscribeOptions
            get() = SubscribeOptions.Builder()
                .setStrategy(Strategy.BLE_ONLY)
                .setFilter(MessageFilter.Builder().includeNamespacedType(Message.MESSAGE_NAMESPACE_RESERVED, "").build())
                .build()
    }
}
