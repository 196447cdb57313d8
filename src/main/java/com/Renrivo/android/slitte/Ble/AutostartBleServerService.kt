/*
 * A bound service: clients get the instance through LocalBinder and call publishServer.
 * advertiseCallback is non-null while an advertisement is starting or running. A start failure
 * clears it so a later publishServer can try again. onDestroy stops the advertisement with that
 * same callback object.
 */
package com.Renrivo.android.slitte.Ble

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.ParcelUuid
import com.renrivo.utilities.logger.Log

/**
 * Started with the app when the BLE server is wanted: makes the app's BLE server (see
 * BleServerService) visible to nearby devices by advertising its service until it is stopped.
 */
@SuppressLint("MissingPermission")
class AutostartBleServerService : Service() {

    inner class LocalBinder : Binder() {
        val serverInstance: AutostartBleServerService
            get() = this@AutostartBleServerService
    }

    private val binder = LocalBinder()
    /**
     * Also the handle that stopAdvertising is given in onDestroy.
     */
    private var advertiseCallback: AdvertiseCallback? = null

    override fun onBind(intent: Intent?): IBinder = binder

    /** Starts advertising the server; does nothing while it already runs or Bluetooth is off. */
    fun publishServer() {
        // A repeated call while one is pending or running returns without starting a second
        // advertisement.
        if (advertiseCallback != null) {
            return
        }
        val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        // Returns quietly when there is no adapter, Bluetooth is off, or the device has no LE
        // advertiser; advertiseCallback stays null then.
        val advertiser = adapter?.takeIf { it.isEnabled }?.bluetoothLeAdvertiser ?: return
        val callback = object : AdvertiseCallback() {
            override fun onStartFailure(errorCode: Int) {
                Log.w(TAG, "publishing the ble server failed: $errorCode")
                advertiseCallback = null
            }
        }
        // Set before starting, so a call made right after this one already sees it.
        advertiseCallback = callback
        // Connectable, so devices that find the service UUID can connect to the GATT server. The
        // advertisement carries only BleServerService's service UUID.
        advertiser.startAdvertising(
            AdvertiseSettings.Builder().setConnectable(true).setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED).build(),
            AdvertiseData.Builder().addServiceUuid(ParcelUuid(BleServerService.SERVICE_UUID)).build(),
            callback
        )
    }

    override fun onDestroy() {
        // Stops only when a callback exists. If Bluetooth is off by then, the advertiser is null
        // and the stop is skipped.
        advertiseCallback?.let {
            val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            adapter?.bluetoothLeAdvertiser?.stopAdvertising(it)
        }
        advertiseCallback = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "AutostartBleServer"
    }
}
