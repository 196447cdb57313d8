/*
 * Scans for nearby beacons through BleManager's foreground scanning, gathers the enter and lost
 * events in a shared BeaconCollector, and after a wait turns the valid beacons into actions.
 * init() checks permissions, registers a screen-on receiver and starts the scan, and stop() undoes
 * these steps. Each screen-on broadcast calls collectBeacons, which schedules sendDetectedBeacons.
 * That method either answers from BeaconResponseCache or asks the server, and both paths end in
 * handleNetworkResponses under one lock. The permission requests form a chain: location first,
 * then Nearby.
 */
package com.Renrivo.android.slitte.manager.Beacon

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler

import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconAction.BeaconAction
import com.Renrivo.android.slitte.data.model.BeaconAction.ChaynsLocation
import com.Renrivo.android.slitte.data.model.BeaconCollector
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest
import com.Renrivo.android.slitte.data.model.BeaconLocationResponse
import com.Renrivo.android.slitte.data.model.BeaconResponseCache
import com.Renrivo.android.slitte.data.model.ICallback
import com.Renrivo.android.slitte.manager.IWeechBookingManager
import com.Renrivo.android.slitte.manager.NearbyForegroundScanManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.google.android.gms.nearby.messages.MessageListener
import com.renrivo.android.utilities.ble.BleManager
import com.renrivo.android.utilities.ble.NearbyForegroundSubscription
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.utilities.logger.Log

object BeaconLocationManager {

    const val devMode = false

    val beaconCollector = BeaconCollector(15_000)
    private val TAG = BeaconLocationManager::class.java.simpleName
    /**
     * Lock for handleNetworkResponses. The cached path runs on a new thread while the network path
     * runs in the request callback, so the two batches could otherwise be handled at the same
     * time.
     */
    private val syncNetworkResponses = Any()

    private val requestHandler = BeaconLocationRequestHandler()
    private val responseCache = BeaconResponseCache()
    /**
     * Keeps startBackgroundScan from starting a second scan. Only stop() sets it back to false.
     */
    private var isScanning = false
    private var beaconRangeUpdateHandler: Handler? = null
    /**
     * Holds the one pending delayed send. collectBeacons clears its callbacks before replacing it,
     * so at most one send is queued at a time.
     */
    private var beaconCollectorHandler: Handler? = null
    private var receiverRegistered = false
    /**
     * Guards both receiverRegistered and screenTurnedOn.
     */
    private val syncRegisterScreenOnReceiver = Any()
    private var screenTurnedOn = false
    /**
     * The same instance must be passed to subscribe and unsubscribe, so that the unsubscribe
     * removes the subscription that was made.
     */
    private val emptyMessageListener = object : MessageListener() {}

    val permissions: PermissionManager.PERMISSIONS
        get() = PermissionManager.PERMISSIONS.LOCATION

    val isPreferenceSet: Boolean
        get() = Preferences.getPreference(SlitteApp.appContext, "PREF_ENABLE_BEACON_LOCATIONS", true)

    val isNearbyMessagesPermissionGranted: Boolean
        get() = IWeechBookingManager.getInstance(SlitteApp.appContext).wasNearbyPermissionGrantedOnce()

    /**
     * All three must hold: Nearby was granted once, the location permission is held, and the
     * preference is on (it defaults to true when unset).
     */
    fun isAllowed(): Boolean {
        return isNearbyMessagesPermissionGranted && hasPermission() && isPreferenceSet
    }

    /**
     * Is called again from every collectBeacons. Repeated calls are harmless because
     * registerScreenOnEvent and startBackgroundScan check their flags first. Returns false for
     * other app types, when not allowed, or when a step throws.
     */
    fun init(): Boolean {
        try {
            if (!SlitteApp.isChaynsApp)
                return false
            if (isAllowed()) {
                registerScreenOnEvent()
                startBackgroundScan()
                return true
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "init failed")
        }

        return false
    }

    /**
     * Does nothing without a SlitteActivity instance. If stopping the scan throws, isScanning
     * stays true, so a later init will not restart the scan.
     */
    fun stop() {
        if (SlitteActivity.instance != null) {
            try {
                BleManager.stopNearbyForegroundScanning(SlitteActivity.instance!!)
                unregisterScreenOnEvent()
                if (beaconRangeUpdateHandler != null) {
                    beaconRangeUpdateHandler!!.removeCallbacksAndMessages(null)
                    beaconRangeUpdateHandler = null
                }
                isScanning = false
            } catch (e: Exception) {
                Log.w(TAG, e, "stop failed")
            }

        }
    }

    private val beaconReceiver = object : NearbyForegroundSubscription() {
        override fun onAirdentifyDiscovered(id: String, os: String, type: AirdentifyBase.Type) {
            try {
                // Each discovery reaches the collector as an ENTER event. The signal and distance
                // callbacks below are empty, so the collector only learns of enters and losses.
                beaconCollector.onFoundBeacon(id, BeaconLocationRequest.Beacon.EventType.ENTER, type, -1.0, false)
            } catch (e: Exception) {
                Log.w(TAG, e, "onAirdentifyDiscovered() error")
            }

        }

        override fun onAirdentifyLost(id: String, type: AirdentifyBase.Type) {
            try {
                beaconCollector.onLostBeacon(id, type, false)
            } catch (e: Exception) {
                Log.w(TAG, e, "onAirdentifyLost() error")
            }

        }

        override fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, bleSignal: BleSignal?) {

        }

        override fun onDistanceChanged(id: String, type: AirdentifyBase.Type, distance: Distance?) {

        }

        override fun onSubscriptionExpired() {
            Log.i(TAG, "onSubscriptionExpired()")
        }
    }

    /**
     * onReceive sets this to true, and collectBeacons clears it only when collection is allowed,
     * so it stays true after a screen-on that was not allowed to collect.
     */
    fun wasScreenTurnedOn(): Boolean {
        synchronized(syncRegisterScreenOnReceiver) { return screenTurnedOn }
    }

    fun hasPermission(): Boolean {
        return permissions.hasPermission()
    }

    fun setPreference(set: Boolean) {
        Preferences.setPreference(SlitteApp.appContext, "PREF_ENABLE_BEACON_LOCATIONS", set)
    }

    /**
     * The activity must not be null. On success the granted flag is saved, and the callback fires
     * with true once the unsubscribe completes, whatever its result. On failure the flag is saved
     * as false and the callback gets false. If saving throws in the success branch, the error is
     * logged and the callback is not called.
     */
    fun requestNearbyPermission(activity: Activity?, permissionCallback: ICallback) {
        val googleApiClient = Nearby.getMessagesClient(activity!!, NearbyForegroundScanManager.bleOptions)

        // subscribing triggers the nearby permission dialog; the listener is removed right afterwards
        googleApiClient.subscribe(emptyMessageListener, NearbyForegroundScanManager.bleSubscribeOptions)
                .addOnSuccessListener {
                    try {
                        IWeechBookingManager.getInstance(SlitteApp.appContext).saveNearbyPermissionGrantedOnceSecure(true)
                        googleApiClient.unsubscribe(emptyMessageListener).addOnCompleteListener { permissionCallback.callback(true) }
                    } catch (e: Exception) {
                        Log.w(TAG, e, "error in onSuccess()")
                    }
                }
                .addOnFailureListener {
                    try {
                        try {
                            googleApiClient.unsubscribe(emptyMessageListener)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Log.w(TAG, e, "error in unsubscribe nearby")
                        }

                        IWeechBookingManager.getInstance(SlitteApp.appContext).saveNearbyPermissionGrantedOnceSecure(false)
                        permissionCallback.callback(false)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.w(TAG, e, "error in onFailure()")
                    }
                }
    }

    fun requestLocationPermission(activity: Activity?, locationPermissionCallback: ICallback) {
        // A null result counts as not granted.
        PermissionManager.checkPermission(activity, permissions, IValueCallback<Boolean> { granted ->
            locationPermissionCallback.callback(granted == true)
        })
    }

    /**
     * Location is asked first. A denial reports false at once and never shows the Nearby prompt.
     * Otherwise the Nearby result becomes the overall result.
     */
    fun requestAllPermissions(activity: Activity?, allPermissionsCallback: ICallback) {

        requestLocationPermission(activity, object : ICallback {
            override fun callback(granted: Boolean) {
                if (granted)
                    requestNearbyPermission(activity, allPermissionsCallback)
                else
                    allPermissionsCallback.callback(false)
            }
        })
    }

    /**
     * The delay comes from the collector's remaining wait for maxWaitTime. Example: if screen-on
     * passes 1000 and the collector returns 400, the send runs after 400 ms; if it returns -50,
     * the send runs at once with a delay of 0. Handler() binds to the calling thread's Looper and
     * throws on a thread without one, which lands in the catch.
     */
    fun collectBeacons(trigger: BeaconLocationRequest.Trigger?, maxWaitTime: Int) {
        try {
            if (!SlitteApp.isChaynsApp)
                return

            if (isAllowed()) {
                val remainingWaitTime = beaconCollector.getRemainingWaitTime(maxWaitTime.toLong())
                // Makes sure the receiver and scan are in place, even if an earlier init failed.
                init()
                setScreenTurnedOn(false)
                // Dropping the old pending send means several triggers within the wait collapse
                // into a single send, which carries the latest trigger.
                if (beaconCollectorHandler != null) {
                    beaconCollectorHandler!!.removeCallbacksAndMessages(null)
                }
                beaconCollectorHandler = Handler()
                beaconCollectorHandler!!.postDelayed({ sendDetectedBeacons(trigger) }, if (remainingWaitTime <= 0) 0 else remainingWaitTime)
            } else {
                Log.w(TAG, "collectBeacons, location permission not granted")
            }

        } catch (e: Exception) {
            Log.w(TAG, e, "failed to startScan")
        }

    }

    /**
     * Old beacons are pruned before the check, so a batch of beacons that have all expired sends
     * nothing.
     */
    fun sendDetectedBeacons(trigger: BeaconLocationRequest.Trigger?) {
        try {
            beaconCollector.removeOldBeacons()
            if (!beaconCollector.hasValidBeacons()) {
                Log.d(TAG, "no beacon detected")
                return
            }

            val beacons = beaconCollector.deepCopyValidBeacons()
            Log.v(TAG, "sendDetectedBeacons: " + beacons.size)
            // cached responses are handled directly, otherwise the beacons are sent to the server
            val responses = responseCache.checkAllBeaconsAreCached(beacons)
            // A null result means the beacons could not be served from the cache, so the whole
            // batch goes to the server.
            if (responses == null) {
                val request = BeaconLocationRequest(trigger, beacons)
                requestHandler.sendDetectedBeacons(request, true, object : BeaconLocationRequestHandler.Callback {
                    override fun onSuccess(beaconLocationResponse: Array<BeaconLocationResponse>?) {
                        if (beaconLocationResponse == null)
                            return

                        try {
                            // The responses are handled first. Then any cache entries for these
                            // beacons are replaced with the fresh responses, so a later send of
                            // the same beacons can be served from the cache.
                            handleNetworkResponses(beaconLocationResponse)
                            responseCache.removeExistingBeaconsFromCache(beaconLocationResponse)

                            for (response in beaconLocationResponse) {
                                responseCache.addResponse(response)
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, e, "error in handling beaconLocationResponse")
                        }

                    }

                    override fun onError() {
                        Log.w(TAG, "sendDetectedBeacons failed")
                    }
                })
            } else {
                // The cached path runs on its own thread. The syncNetworkResponses lock keeps it
                // from overlapping with a network callback.
                val t = Thread { handleNetworkResponses(responses) }
                t.start()
            }

        } catch (e: Exception) {
            Log.w(TAG, e, "error in sendDetectedBeacons")
        }

    }

    /**
     * Example: for responses [OPEN_CHAYNS_LOCATION A, other B, OPEN_CHAYNS_LOCATION C], A and B
     * are handled and C is skipped. Exceptions are logged, and the rest of the batch is dropped.
     */
    fun handleNetworkResponses(beaconLocationResponse: Array<BeaconLocationResponse>) {
        try {
            synchronized(syncNetworkResponses) {
                LocalPushManager.getInstance().removeOldEntries()
                // only the first open-location response is handled
                var calledOpenChaynsLocation = false
                for (beaconLocationResponse1 in beaconLocationResponse) {
                    if (beaconLocationResponse1.actionType == BeaconAction.Type.OPEN_CHAYNS_LOCATION.value) {
                        if (!calledOpenChaynsLocation) {
                            handleNetworkResponse(beaconLocationResponse1)
                            calledOpenChaynsLocation = true
                        }
                    } else {
                        handleNetworkResponse(beaconLocationResponse1)
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "error in handleNetworkResponses")
        }

    }

    /**
     * Runs in three steps. First, a response whose deprecated type is open-location and whose
     * action cannot be parsed as ChaynsLocation opens its chaynsLocation directly and returns,
     * which skips the push update. Second, the action is handled unless the trigger is CHAYNS_CALL
     * and the type is open-location or CC action. Third, every event except EXIT marks the beacon
     * as found in LocalPushManager.
     */
    private fun handleNetworkResponse(beaconLocationResponse: BeaconLocationResponse) {

        if (beaconLocationResponse.deprecatedActionType == BeaconAction.Type.OPEN_CHAYNS_LOCATION.value) {
            val chaynsLocation = beaconLocationResponse.parseAction(ChaynsLocation::class.java)

            if (chaynsLocation == null) {
                val location = beaconLocationResponse.chaynsLocation
                BeaconActionManager.openChaynsLocation(location)
                return
            }
        }

        val type = BeaconAction.getActionType(beaconLocationResponse.action)
        if (beaconLocationResponse.trigger == BeaconLocationRequest.Trigger.CHAYNS_CALL &&
                (type == BeaconAction.Type.OPEN_CHAYNS_LOCATION.value ||
                type == BeaconAction.Type.CC_ACTION.value)) {

            Log.v(TAG, "deny open location; cause beacon was found by service!")
        } else
            BeaconActionManager.handleAction(beaconLocationResponse.action, beaconLocationResponse.beaconId)

        if (beaconLocationResponse.eventType != BeaconLocationRequest.Beacon.EventType.EXIT.value)
            LocalPushManager.getInstance().updateBeaconFound(beaconLocationResponse.beaconId, true)
    }

    private fun startBackgroundScan() {
        if (!SlitteApp.isChaynsApp)
            return

        // Without a SlitteActivity instance nothing starts and isScanning stays false, so the next
        // init tries again.
        if (!isScanning && SlitteActivity.instance != null && isAllowed()) {
            Log.v(TAG, "startNearbyForegroundScanning")
            BleManager.startNearbyForegroundScanning(SlitteActivity.instance!!, beaconReceiver)
            isScanning = true
        }
    }

    /**
     * ACTION_SCREEN_ON is only delivered to receivers registered at runtime. The app context is
     * used for registration, and the flag prevents registering the receiver twice.
     */
    private fun registerScreenOnEvent() {
        try {
            synchronized(syncRegisterScreenOnReceiver) {
                if (receiverRegistered)
                    return
                val filterScreenOn = IntentFilter(Intent.ACTION_SCREEN_ON)
                SlitteApp.appContext!!.registerReceiver(screenOnReceiver, filterScreenOn)
                receiverRegistered = true
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "registerScreenOnEvent failed")
        }

    }

    private fun unregisterScreenOnEvent() {
        try {
            synchronized(syncRegisterScreenOnReceiver) {
                // unregisterReceiver throws for a receiver that is not registered, so the flag is
                // checked first.
                if (!receiverRegistered)
                    return
                SlitteApp.appContext!!.unregisterReceiver(screenOnReceiver)
                receiverRegistered = false
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "unregisterScreenOnEvent failed")
        }

    }

    /**
     * Collects with the DISPLAY_ON trigger and a maximum wait of 1000 ms.
     */
    private val screenOnReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            setScreenTurnedOn(true)
            Log.d(TAG, "DISPLAY_ON, collect beacons...")
            collectBeacons(BeaconLocationRequest.Trigger.DISPLAY_ON, 1000)
        }
    }

    private fun setScreenTurnedOn(_screenTurnedOn: Boolean) {
        synchronized(syncRegisterScreenOnReceiver) { screenTurnedOn = _screenTurnedOn }
    }
}
