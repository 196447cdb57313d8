/*
 * Singleton that starts one non-connectable, low-power BLE advertisement carrying the logged-in
 * person's id as UTF-8 service data, and stops it again. The AdvertiseCallback field is the shared
 * state. It is set before advertising starts and cleared on stop or on a start failure. Both
 * methods synchronize on the instance.
 */
package com.Renrivo.android.slitte.manager

import android.annotation.SuppressLint
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.ParcelUuid
import com.renrivo.utilities.logger.Log
import java.util.UUID

/**
 * Makes the logged-in person findable nearby: advertises the person id over BLE under the app's
 * person-finder service UUID while the user is logged in and Bluetooth is on.
 */
@SuppressLint("MissingPermission")
class BlePersonFinderManager private constructor(private val context: Context) {

    /**
     * Also the handle that stopAdvertising needs. Non-null means an advertisement was started and
     * has not yet been stopped or failed.
     */
    private var advertiseCallback: AdvertiseCallback? = null

    fun isAdvertising(): Boolean = advertiseCallback != null

    @Synchronized
    fun startBle() {
        if (advertiseCallback != null) {
            return
        }
        // With no logged-in person, or with Bluetooth off, the state stays untouched, so a later
        // call can try again.
        val personId = LoginManager.instance?.personID ?: return
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager)?.adapter
        val advertiser = adapter?.takeIf { it.isEnabled }?.bluetoothLeAdvertiser ?: return
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW)
            .setConnectable(false)
            .build()
        // The person id bytes go under SERVICE_UUID as service data, so a scanner filtering on
        // that UUID reads them directly.
        val data = AdvertiseData.Builder()
            .addServiceData(SERVICE_UUID, personId.toByteArray(Charsets.UTF_8))
            .build()
        val callback = object : AdvertiseCallback() {
            override fun onStartFailure(errorCode: Int) {
                Log.w(TAG, "advertising failed: $errorCode")
                // Clearing the field under the instance lock lets a later startBle retry. The
                // callback runs outside startBle's own lock.
                synchronized(this@BlePersonFinderManager) { advertiseCallback = null }
            }
        }
        advertiseCallback = callback
        advertiser.startAdvertising(settings, data, callback)
    }

    @Synchronized
    fun stopBle() {
        val callback = advertiseCallback ?: return
        // Cleared first, so the manager counts as stopped even when stopAdvertising throws.
        advertiseCallback = null
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager)?.adapter
        try {
            adapter?.bluetoothLeAdvertiser?.stopAdvertising(callback)
        } catch (e: Exception) {
            Log.w(TAG, e, "stopBle failed")
        }
    }

    companion object {
        private const val TAG = "BlePersonFinder"
        /** The app's person-finder service. */
        private val SERVICE_UUID = ParcelUuid(UUID.fromString("6e9b1c2a-4c1d-4f7e-9a52-1d3f0c8b7a10"))
        private var INSTANCE: BlePersonFinderManager? = null

        @JvmStatic
        @Synchronized
        fun get(context: Context?): BlePersonFinderManager {
            if (INSTANCE == null) {
                // The first call fixes the context, and later arguments are ignored. The
                // application context is kept so that no activity is held. A null context on the
                // first call needs SlitteApp.appContext to be set.
                INSTANCE = BlePersonFinderManager((context ?: com.Renrivo.android.slitte.SlitteApp.appContext!!).applicationContext)
            }
            return INSTANCE!!
        }
    }
}
