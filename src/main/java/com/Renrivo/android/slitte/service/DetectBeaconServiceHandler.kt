/*
 * Decides whether the beacon-detection service should run, then starts or stops it. A
 * detect-beacons call is stored as JSON, with its save time, in shared preferences.
 * startOrStopServiceBasedOnSharedPreferences reloads it and checks the app type, login, search
 * expiry, Bluetooth, Play Services and permissions before calling start. Nearby consent is probed
 * once through a throwaway subscription and remembered via IWeechBookingManager.
 * SingletonServiceManager.detectBeaconService is the running flag shared by start, stop and the
 * permission callback, and a Bluetooth state receiver reruns the decision when the adapter turns
 * on.
 */
package com.Renrivo.android.slitte.service

import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.Renrivo.android.chayns.calls.action.general.DetectBeaconsCall
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.DetectBeaconsCallWrapper
import com.Renrivo.android.slitte.manager.BluetoothManager
import com.Renrivo.android.slitte.manager.IWeechBookingManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.NearbyForegroundScanManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.messages.MessageListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.gson.Gson
import com.renrivo.utilities.logger.Log

/**
 * handles starting and stopping of the [DetectBeaconService]
 */
class DetectBeaconServiceHandler private constructor() {

	/**
	 * Checked and set under syncBtReceiverRegistered, so btStateReceiver is registered at most
	 * once per handler instance.
	 */
	private var btReceiverRegistered = false
	private val syncBtReceiverRegistered = Any()

	/**
	 * Lock held while the Nearby consent probe is set up in start.
	 */
	private val syncNearbyPermissionSubscribed = Any()

	/**
	 * Empty listener, used only so that subscribe and unsubscribe can reveal whether Nearby access
	 * is granted.
	 */
	private val defaultMessageListener = object : MessageListener() {}

	private val gson = Gson()
	private val shPrefName = "beacon_search_name"
	private val shPrefKey = "beacon_search_key"

	/**
	 * starts or stops the service based on the saved beacon search
	 */
	fun startOrStopServiceBasedOnSharedPreferences(activity: Activity?, allowRestart: Boolean) {
		// Only the logout and no-valid-search branches stop the service; the other early returns
		// leave the running flag as it is.
		if (!SlitteApp.isChaynsApp()) {
			return
		}

		val loginManager = LoginManager.getInstance()
		if (loginManager!!.isLoggedIn == false) {
			destroy()

			return
		}

		// Registered before the search check, so that Bluetooth turning on later can still rerun
		// this decision even when no search is saved now.
		registerBluetoothStateReceiver(SlitteApp.getAppContext()!!)

		val beaconSearchWrapper = loadSavedBeaconSearch()
		if (mustStartService(beaconSearchWrapper) == false) {
			stop(SlitteApp.getAppContext()!!)

			return
		}

		// With allowRestart false, a service already marked as running is left alone;
		// btStateReceiver passes true to force a fresh start.
		if (allowRestart == false && SingletonServiceManager.detectBeaconService) {
			Log.v(TAG, "service already started")

			return
		}

		val bluetoothManager = BluetoothManager.getInstance()

		if (bluetoothManager.isBluetoothEnabled() == false) {
			Log.i(TAG, "not starting, bt is off")

			return
		}

		if (SlitteApp.isGooglePlayServicesAvailable == false) {
			Log.w(TAG, "not starting, play services not available")

			return
		}

		val requiredPermissions = NearbyForegroundScanManager.neccessaryPermissions!!

		// Without an activity no permission dialog can be shown, so a missing permission ends the
		// call without changing anything.
		if (requiredPermissions.hasPermission()) {
			start(SlitteApp.getAppContext()!!, activity)
		}
		else if (activity != null) {
			PermissionManager.checkPermission(
				activity,
				requiredPermissions,
				object : IValueCallback<Boolean> {
					override fun callback(hasPermissions: Boolean) {
						try {
							// Reloaded because the saved search may have changed or been cancelled
							// while the permission dialog was open.
							val beaconSearchWrapper = loadSavedBeaconSearch()
							if (hasPermissions && mustStartService(beaconSearchWrapper)) {
								start(SlitteApp.getAppContext()!!, activity)
								SingletonServiceManager.detectBeaconService = true
							}
							else {
								stop(SlitteApp.getAppContext()!!)
								SingletonServiceManager.detectBeaconService = false
							}
						}
						catch (ex: Exception) {
							Log.w(TAG, ex, "exception in start service")
						}
					}
				}
			)
		}
	}

	/**
	 * Wraps the call with the current time as its save timestamp. commit writes synchronously, and
	 * a false result is turned into an exception so callers learn the write did not land.
	 */
	@Throws(Throwable::class)
	fun saveBeaconSearch(beaconSearch: DetectBeaconsCall) {
		val sharedPreferences = SlitteApp.getAppContext()!!.getSharedPreferences(shPrefName, Context.MODE_PRIVATE)
		val editor = sharedPreferences.edit()

		val beaconSearchWrapper = DetectBeaconsCallWrapper(beaconSearch, System.currentTimeMillis())
		val beaconSearchString = gson.toJson(beaconSearchWrapper)

		editor.putString(shPrefKey, beaconSearchString)

		if (editor.commit() == false) {
			throw Exception("save beacon search failed")
		}
	}

	/**
	 * Returns null for a missing or empty entry; otherwise Gson rebuilds the wrapper, and
	 * malformed JSON makes fromJson throw.
	 */
	fun loadSavedBeaconSearch(): DetectBeaconsCallWrapper? {
		val sharedPreferences = SlitteApp.getAppContext()!!.getSharedPreferences(shPrefName, Context.MODE_PRIVATE)
		val beaconSearchString = sharedPreferences.getString(shPrefKey, null)

		if (beaconSearchString == null || beaconSearchString.isEmpty()) {
			return null
		}
		else {
			return gson.fromJson(beaconSearchString, DetectBeaconsCallWrapper::class.java)
		}
	}

	/**
	 * A null wrapper, a null call or a cancelled call all mean the service should not run.
	 */
	private fun mustStartService(beaconSearchWrapper: DetectBeaconsCallWrapper?): Boolean {
		val beaconSearch = beaconSearchWrapper?.detectBeaconCall

		if (beaconSearch == null || beaconSearch.isCancel) {
			return false
		}

		// The timeout is scaled by 1000 before it is passed with the save time to isTimeout, so a
		// timeout of 60 becomes 60000; the service should run only while isTimeout reports false.
		return StaticMethods.isTimeout(beaconSearchWrapper.saveTimestamp, beaconSearch.timeout * 1000L) == false
	}

	/**
	 * start service or ask for nearby permission
	 */
	private fun start(context: Context, activity: Activity?) {

		// Bluetooth and Play Services are checked again because this is also reached from the
		// permission callback, which can run well after the first checks.
		val bluetoothManager = BluetoothManager.getInstance()

		if (bluetoothManager.isBluetoothEnabled() == false) {
			Log.i(TAG, "not starting, bt is off")

			return
		}

		if (SlitteApp.isGooglePlayServicesAvailable == false) {
			Log.w(TAG, "not starting, play services not available")

			return
		}

		// Without an activity the Nearby probe cannot run, so the service starts only if consent
		// was recorded earlier.
		if (activity == null) {
			val hasNearbyPermissionOnce = IWeechBookingManager.getInstance(SlitteApp.getAppContext()!!).wasNearbyPermissionGrantedOnce()

			if (hasNearbyPermissionOnce == false) {
				Log.w(TAG, "nearby permission were not granted yet")

				return
			}

			innerStartService(context)
		}
		else {
			val hasNearbyPermissionOnce = IWeechBookingManager.getInstance(SlitteApp.getAppContext()!!).wasNearbyPermissionGrantedOnce()

			if (hasNearbyPermissionOnce) {
				innerStartService(context)
			}
			else {
				synchronized(syncNearbyPermissionSubscribed) {
					val messagesClient = Nearby.getMessagesClient(activity, NearbyForegroundScanManager.bleOptions)

					// The subscription only tests consent. On success, true is recorded and the
					// listener is unsubscribed. The service then starts when unsubscribe
					// completes, whatever its outcome. On failure, false is recorded and the
					// service is stopped.
					messagesClient.subscribe(
						defaultMessageListener,
						NearbyForegroundScanManager.bleSubscribeOptions
					)
						.addOnSuccessListener(
							OnSuccessListener {
								try {
									IWeechBookingManager
										.getInstance(SlitteApp.getAppContext()!!)
										.saveNearbyPermissionGrantedOnceSecure(true)

									messagesClient.unsubscribe(defaultMessageListener)
										.addOnCompleteListener(
											OnCompleteListener {
												innerStartService(context)
											}
										)
								}
								catch (ex: Exception) {
									Log.w(TAG, ex, "error in onSuccess()")
								}
							}
						)
						.addOnFailureListener(
							OnFailureListener {
								try {
									IWeechBookingManager
										.getInstance(SlitteApp.getAppContext()!!)
										.saveNearbyPermissionGrantedOnceSecure(false)

									stop(SlitteApp.getAppContext()!!)
								}
								catch (ex: Exception) {
									ex.printStackTrace()

									Log.w(TAG, ex, "error in onFailure()")
								}
							}
						)
				}
			}
		}
	}

	internal fun innerStartService(context: Context) {
		try {
			val intent = Intent(context, DetectBeaconService::class.java)

			// When the flag already says the service is running, its notification is posted again
			// so the user sees the current status.
			if (SingletonServiceManager.detectBeaconService) {
				// inform user about status:
				val notificationToShow = DetectBeaconService.notificationToShow

				val notificationManager = SlitteApp.getAppContext()!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

				notificationManager.notify(DetectBeaconService.notificationId, notificationToShow)
			}

			// From Android O on, startForegroundService is required to start it from the
			// background, and the service must then call startForeground promptly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(intent)
			}
			else {
				context.startService(intent)
			}

			// The flag is set only once the platform has accepted the start.
			SingletonServiceManager.detectBeaconService = true
		}
		catch (ex: Exception) {
			Log.w(TAG, ex, "error in innerStartService()")
		}
	}

	/**
	 * Public entry used on logout; unlike stop, it catches and logs any error.
	 */
	fun destroy() {
		try {
			stop(SlitteApp.getAppContext()!!)
		}
		catch (ex: Exception) {
			Log.w(TAG, ex, "error in onDestroy() (stop service)")
		}
	}

	/**
	 * Does nothing unless the flag says the service is running, so repeated calls send stopService
	 * at most once until the next start.
	 */
	private fun stop(context: Context) {
		if (SingletonServiceManager.detectBeaconService) {
			context.stopService(Intent(context, DetectBeaconService::class.java))
			SingletonServiceManager.detectBeaconService = false
		}
	}

	/**
	 * Uses the application context from the caller, so the receiver is tied to the app rather than
	 * to an activity.
	 */
	private fun registerBluetoothStateReceiver(context: Context) {
		synchronized(syncBtReceiverRegistered) {
			try {
				if (btReceiverRegistered == false) {
					val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)

					context.registerReceiver(btStateReceiver, intentFilter)

					btReceiverRegistered = true
				}
			}
			catch (ex: Exception) {
				Log.w(TAG, ex, "registerReceiver() btStateReceiver error")
			}
		}
	}

	/**
	 * Reacts only to adapter state changes.
	 */
	private val btStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			try {
				val action = intent.action ?: return

				if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
					// -1 is the fallback when the extra is missing; it matches neither branch and
					// is ignored, as are the turning-on and turning-off states.
					val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
					// STATE_OFF stops the service at once, while STATE_ON reruns the full decision
					// with a forced restart and no activity.
					if (state == BluetoothAdapter.STATE_OFF) {
						Log.d(TAG, "btStateReceiver, bt is ON, stop service...")

						stop(SlitteApp.getAppContext()!!)
					}
					else if (state == BluetoothAdapter.STATE_ON) {
						Log.d(TAG, "btStateReceiver, bt is ON, start service...")

						startOrStopServiceBasedOnSharedPreferences(null, true)
					}
				}
			}
			catch (ex: Exception) {
				Log.w(TAG, ex, "btStateReceiver - error in onReceive")
			}
		}
	}

	companion object {

		val TAG: String = DetectBeaconServiceHandler::class.java.simpleName

		private val syncInstance = Any()
		/**
		 * Created lazily by getInstance. setInstance can replace or clear it, and a cleared
		 * instance is rebuilt on the next getInstance call.
		 */
		private var instance: DetectBeaconServiceHandler? = null

		fun setInstance(newInstance: DetectBeaconServiceHandler?) {
			instance = newInstance
		}

		/**
		 * Creates the handler on first use while holding syncInstance, so concurrent first calls
		 * share one instance.
		 */
		fun getInstance(): DetectBeaconServiceHandler? {
			synchronized(syncInstance) {
				if (instance == null) {
					DetectBeaconServiceHandler.instance = DetectBeaconServiceHandler()
				}
				return instance
			}
		}
	}
}
