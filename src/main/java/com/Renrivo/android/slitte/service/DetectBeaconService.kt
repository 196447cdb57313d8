/*
 * Foreground Android service that runs a time-limited beacon search loaded from
 * DetectBeaconServiceHandler. It subscribes through NearbyForegroundScanManager to the saved
 * beacon ids and feeds discovered, lost and range events into the shared BeaconCollector. When the
 * collector's countdown finishes, it sends the collected beacons to the backend through
 * BeaconLocationRequestHandler. innerOnStartCommand reschedules itself on refreshServiceHandler
 * every 4 minutes to renew the subscription. A missing saved search, zero remaining time, a failed
 * subscribe, expiry, a permission denial or an exception ends the service through endService,
 * which cancels pending refreshes before stopSelf.
 */
package com.Renrivo.android.slitte.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconCollector
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest
import com.Renrivo.android.slitte.data.model.DetectBeaconsCallWrapper
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationRequestHandler
import com.Renrivo.android.slitte.manager.NearbyForegroundScanManager
import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.utilities.logger.Log
import java.util.ArrayList

class DetectBeaconService : Service(), NearbyForegroundScanManager.NearbyCallback, NearbyForegroundScanManager.NearbyPermissionDeniedCallback, BeaconCollector.CollectFinishedCallback
{
    private val TAG = this.javaClass.simpleName

    // Delay in ms between re-runs of innerOnStartCommand: 240000 ms = 4 min.
    private val refreshSubscriptionInterval = 240000L // re-subscribe every 4 min

    // Delay in ms passed to startCallbackCountdown after an ENTER or an accepted lost event, so
    // beacons arriving in that window are sent in one request.
    private val requestCountdownTimeMs = 1000  // offset for forwarding beacon's to backend try to catch 'complete' data

    // The saved search, assigned under syncBeaconCallWrapper in innerOnStartCommand.
    // onCollectFinished only checks it for null and drops the batch while no search is loaded.
    private var beaconCallWrapper: DetectBeaconsCallWrapper? = null

    // The service itself is passed as every callback the scan manager needs.
    private val foregroundScanManager = NearbyForegroundScanManager(this, this, this)
    private val backendRequestHandler = BeaconLocationRequestHandler()
    // Lock object, used only around the assignment of beaconCallWrapper.
    private val syncBeaconCallWrapper = Object()
    // Created without a Looper argument, so it binds to the thread that constructs the service.
    // Delayed refreshes run innerOnStartCommand on that thread, not on the worker thread used at
    // start.
    private val refreshServiceHandler  = Handler()

    ///////// LIFECYCLE

    override fun onCreate()
    {
        // Failures here are only logged, so the service is still created even if the notification
        // cannot be built.
        try
        {
            Log.i(TAG, "onCreate()")

            val notification: Notification = notificationToShow
            // Android O and later require a started foreground service to call startForeground
            // promptly. notificationToShow also creates the notification channel before building.
            startForeground(notificationId, notification)
        }
        catch(e: Exception)
        {
            Log.e(TAG, e, "error in onCreate()")
        }

        super.onCreate()
    }

    // Only the permission check runs synchronously. With permissions, loading the saved search and
    // subscribing move to a new thread and START_STICKY is returned. Without them, the service
    // ends and START_NOT_STICKY keeps the system from restarting it.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        Log.d(TAG, "onStartCommand()")

        val neccessaryPermissions = NearbyForegroundScanManager.neccessaryPermissions
        val hasRequiredPermissions = neccessaryPermissions.hasPermission()
        if(hasRequiredPermissions)
        {
            Thread { innerOnStartCommand() }.start()

            return START_STICKY
        }

        endService()

        return START_NOT_STICKY
    }

    private fun innerOnStartCommand()
    {
        try
        {
            Log.v(TAG, "innerOnStartCommand")

            // This runs both at start and on each refresh, so clearing first keeps at most one
            // refresh pending.
            refreshServiceHandler.removeCallbacksAndMessages(null)    // cancel pending subscription refresh

            val savedBeaconCall = DetectBeaconServiceHandler.getInstance()!!.loadSavedBeaconSearch()

            // Without a saved search, or one without a call, there is nothing to scan for.
            if(savedBeaconCall?.detectBeaconCall == null)
            {
                endService()

                return
            }

            // Builds a de-duplicated list with nulls skipped. For example, [a, null, a, b] becomes
            // [a, b].
            val beaconIdsToSubscribeForDetection = ArrayList<String>()
            if(savedBeaconCall.detectBeaconCall.beaconIds != null)
            {
                for(beaconId in savedBeaconCall.detectBeaconCall.beaconIds)
                {
                    if(beaconId != null && !beaconIdsToSubscribeForDetection.contains(beaconId))
                    {
                        beaconIdsToSubscribeForDetection.add(beaconId)
                    }
                }
            }

            // Treated as milliseconds, since it is added to currentTimeMillis below. Exactly 0
            // ends the service here.
            val validityRemainingTimeMs = savedBeaconCall.remainingSearchTime
            if(validityRemainingTimeMs == 0)
            {
                Log.w(TAG, "end service (timeout beacon search)")

                endService()

                return
            }

            synchronized(syncBeaconCallWrapper)
            {
                beaconCallWrapper = savedBeaconCall
            }

            // The subscription window runs from now to now plus the remaining time. For example,
            // 600000 ms remaining means it ends 10 minutes from now.
            val initTimeNearbySubscription = System.currentTimeMillis()
            val startNearbySubscriptionSucceeded = foregroundScanManager.subscribe(beaconIdsToSubscribeForDetection
                                                                                    , initTimeNearbySubscription
                                                                                    , initTimeNearbySubscription + validityRemainingTimeMs
                                                                                    , false)

            if(!startNearbySubscriptionSucceeded)
            {
                Log.w(TAG, "end service (subscribe nearby-service failed)")

                endService()

                return
            }

            // Schedules the next run, continuing until endService or onDestroy removes the
            // callbacks.
            refreshSubscription(refreshSubscriptionInterval)
        }
        catch (e: Exception)
        {
            Log.w(TAG, e, "end service (error in onStartCommand())")

            endService()
        }
    }

    // restart endless mechanism to refresh subscription
    private fun refreshSubscription(durationMillis: Long)
    {
        refreshServiceHandler.removeCallbacksAndMessages(null)
        // Removing callbacks first means repeated calls never stack multiple pending refreshes.
        refreshServiceHandler.postDelayed(Runnable { innerOnStartCommand() }, durationMillis)
    }

    // Cancels the refresh loop before stopSelf so a pending innerOnStartCommand cannot resubscribe
    // a stopping service. stopSelf leads to onDestroy, which unsubscribes.
    private fun endService()
    {
        try
        {
            refreshServiceHandler.removeCallbacksAndMessages(null)
            stopSelf()
        }
        catch(e: Exception)
        {
            Log.w(TAG, e, "stopSelf exception")
        }
    }

    // Read from BeaconLocationManager on every access, so collected state is shared with anything
    // else using that collector.
    private val beaconCollector: BeaconCollector
        get() = BeaconLocationManager.beaconCollector

    override fun onDestroy()
    {
        try
        {
            refreshServiceHandler.removeCallbacksAndMessages(null)
            // Stops scan callbacks once the service is gone.
            foregroundScanManager.unsubscribe()
        }
        catch (e: Exception)
        {
            Log.w(TAG, e, "onDestroy exception")
        }

        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder?
    {
        // The service is started only and cannot be bound.
        return null
    }

    ///////// NEARBY FOREGROUND NOTIFIER-IMPL

    override fun onAirdentifyDiscovered(airdentifyId: String, airdentifyOs: String, airdentifyType: AirdentifyBase.Type)
    {
        Log.v(TAG, "onAirdentifyDiscovered() $airdentifyId")

        // Fetched once so the same collector instance receives both the event and the countdown.
        val beaconCollector = this.beaconCollector

        // add to temp beacon collector if ENTER event is 'allowed' and nearby distance is accepted (if necessary at all)
        val beaconFound = beaconCollector.onFoundBeacon(airdentifyId
                                                , BeaconLocationRequest.Beacon.EventType.ENTER
                                                , airdentifyType
                                                , -1.0
                                                , true)

        // only an ENTER event starts the countdown for sending to the backend
        if(beaconFound != null && beaconFound.eventType == BeaconLocationRequest.Beacon.EventType.ENTER.value)
        {
            // add 'enter'-beacon and keep collecting timeframe some ms furthermore
            Log.v(TAG, "onAirdentifyDiscovered() $airdentifyId, collect beacons for 1s furthermore...")

            // The countdown is keyed by the beacon's updatedTimestamp. When it ends, the collector
            // calls onCollectFinished on this service.
            beaconCollector.startCallbackCountdown(requestCountdownTimeMs, beaconFound.updatedTimestamp, this)
        }
        else
        {
            // Discovery gives no distance, hence -1.0 above. The countdown starts only when the
            // collector reports the beacon with an ENTER event type.
            Log.v(TAG, "onAirdentifyDiscovered(), don't trigger countdown, cause no ENTER event")
        }
    }

    override fun onAirdentifyLost(airdentifyId: String, airdentifyType: AirdentifyBase.Type)
    {
        // A loss takes effect only after the collector's 2500 ms delay. onLostSet then starts the
        // same countdown as an ENTER event.
        Log.v(TAG, "onAirdentifyLost() $airdentifyId, wait 2,5s before accepting...")

        // add to temp beacon collector
        beaconCollector.onLostBeaconDelayed(airdentifyId, airdentifyType, 2500, object: BeaconCollector.OnLostFinishedCallback
        {
            override fun onLostSet(lostedBeacon: BeaconLocationRequest.Beacon)
            {
                val timestamptOfLostTimer = lostedBeacon?.updatedTimestamp

                if(timestamptOfLostTimer != null)
                {
                    Log.v(TAG, "onAirdentifyLost() $airdentifyId accepted!, collect beacons for 1s furthermore...")

                    // Inside the anonymous object, this would refer to the callback, so the
                    // service is named explicitly.
                    beaconCollector.startCallbackCountdown(requestCountdownTimeMs, timestamptOfLostTimer, this@DetectBeaconService)
                }
            }
        })
    }

    override fun onDistanceChanged(airdentifyId: String, airdentifyType: AirdentifyBase.Type, distance: Distance?)
    {
        Log.v(TAG, "onDistanceChanged() $airdentifyId")

        // Range events without a distance are ignored.
        if(distance == null)
        {
            return
        }

        // add to beacon collector if detection range is appropriate ...
        beaconCollector.onFoundBeacon(airdentifyId
                                , BeaconLocationRequest.Beacon.EventType.RANGE
                                , airdentifyType
                                , distance.meters
                                , true)
    }

    override fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, bleSignal: BleSignal?)
    {
        // ignore ble signal collection
    }

    override fun onSubscriptionExpired()
    {
        // The subscription window ended, so the search is over.
        Log.w(TAG, "onSubscriptionExpired() --> endService()")

        endService()
    }


    ///////// PERMISSION DENIED-IMPL

    override fun onPermissionDenied()
    {
        Log.w(TAG, "onPermissionDenied() --> endService()")

        // Scanning cannot continue without permission.
        endService()
    }


    ///////// CALLBACK CASE: airdentifys updated, collected by timer ...

    override fun onCollectFinished(collectedBeaconLocationRequest: Array<BeaconLocationRequest.Beacon>)
    {
        Log.d(TAG, "onCollectFinished, size: " + collectedBeaconLocationRequest.size + ", beaconIds: " + getBeaconIds(collectedBeaconLocationRequest))

        // beaconCallWrapper is read here without the lock used when it is assigned.
        if(beaconCallWrapper == null)
        {
            Log.w(TAG, "onCollectFinished() --> no beaconCallWrapperCopy")

            return
        }

        // Every batch is sent with the CHAYNS_CALL trigger.
        val beaconsRequest = BeaconLocationRequest(BeaconLocationRequest.Trigger.CHAYNS_CALL, collectedBeaconLocationRequest)

        backendRequestHandler.sendDetectedBeacons(beaconsRequest, true, BeaconLocationCallback())
    }

    // Builds a log string such as "id1 <type>, id2 <type>, ", trailing separator included. A null
    // array returns "".
    private fun getBeaconIds(beacons: Array<BeaconLocationRequest.Beacon>?): String
    {
        var beaconIds = ""

        if(beacons == null)
        {
            return ""
        }

        for (beacon in beacons)
        {
            beaconIds += beacon.beaconId + " " + beacon.getEventTypeString() + ", "
        }

        return beaconIds
    }

    companion object
    {
        public val notificationChannelId = "beacon_channel_id"

        // A fixed id means each startForeground call reuses the same notification.
        public val notificationId: Int = 51

        // Requires SlitteApp.appContext to be non-null.
        val channelName: String
            get() = SlitteApp.appContext!!.getString(R.string.beacon_service_channel_name)

        // Builds a new Notification on every access. Title and text come from the saved search
        // only when both are non-null. Otherwise both fall back to resource strings, so the two
        // are never mixed.
        val notificationToShow: Notification
            get()
            {
                var notificationTitle: String? = null
                var notificationText: String? = null

                val detectBeaconServiceHandlerInstance = DetectBeaconServiceHandler.getInstance()
                if(detectBeaconServiceHandlerInstance != null)
                {
                    val detectBeaconsCallWrapper = detectBeaconServiceHandlerInstance.loadSavedBeaconSearch()
                    if(detectBeaconsCallWrapper?.detectBeaconCall != null)
                    {
                        notificationTitle = detectBeaconsCallWrapper.detectBeaconCall
                                .notificationTitle

                        notificationText = detectBeaconsCallWrapper.detectBeaconCall
                                .notificationText
                    }
                }

                if(notificationTitle == null || notificationText == null)
                {
                    notificationTitle = SlitteApp.appContext!!.getString(R.string.beacon_service_notification_title)
                    notificationText = SlitteApp.appContext!!.getString(R.string.beacon_service_notification_text)
                }

                val builder = Notification.Builder(SlitteApp.appContext!!)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationText)
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(R.drawable.push_chayns)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // Runs on every access, but creating a channel whose id already exists does
                    // not change that channel's importance.
                    val notificationChannel = NotificationChannel(DetectBeaconService.notificationChannelId, channelName, NotificationManager.IMPORTANCE_HIGH)

                    val notificationManager = SlitteApp.appContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                            ?: throw NullPointerException("null cannot be cast to non-null type android.app.NotificationManager")

                    notificationManager.createNotificationChannel(notificationChannel)
                    builder.setChannelId(DetectBeaconService.notificationChannelId)
                }

                return builder.build()
            }
    }
}
