/*
 * A bound service: clients get the instance through LocalBinder and call initialize while
 * Bluetooth is on. Each value written to the data characteristic then reaches the callback. Each
 * service instance holds one GATT server. Calling initialize again only swaps the callback, and
 * onDestroy closes the server and drops the callback.
 */
package com.Renrivo.android.slitte.Ble

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.Renrivo.android.chayns.calls.data.Callback
import com.renrivo.utilities.logger.Log
import java.util.UUID

/**
 * The app's BLE server (GATT): nearby devices write text to its data characteristic, which is
 * passed to the page's callback; AutostartBleServerService makes the server visible.
 */
@SuppressLint("MissingPermission")
class BleServerService : Service() {

    inner class LocalBinder : Binder() {
        val service: BleServerService
            get() = this@BleServerService
    }

    private val binder = LocalBinder()
    private var gattServer: BluetoothGattServer? = null
    /**
     * Replaced on every initialize, even when the server is already open, so the latest caller
     * receives the writes.
     */
    private var callback: Callback<Any>? = null

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Opens the GATT server; false when the phone has no usable Bluetooth. Every value written by
     * a device goes to the callback as a String.
     */
    fun initialize(context: Context, callback: Callback<Any>?): Boolean {
        // Set before the early return, so a second initialize changes the receiver without
        // reopening the server.
        this.callback = callback
        if (gattServer != null) {
            return true
        }
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return false
        // No adapter or Bluetooth off returns false without opening anything; the caller can try
        // again later.
        if (manager.adapter?.isEnabled != true) {
            return false
        }
        val server = manager.openGattServer(context, object : BluetoothGattServerCallback() {
            override fun onCharacteristicWriteRequest(
                device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
                preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
            ) {
                // Writes to any other characteristic are not forwarded, but a response is still
                // sent below.
                if (characteristic.uuid == DATA_UUID) {
                    // The bytes are decoded as UTF-8, e.g. 0x68 0x69 arrives as "hi".
                    this@BleServerService.callback?.callback(String(value, Charsets.UTF_8))
                }
                if (responseNeeded) {
                    // Answers with success and echoes the written value and offset, only when the
                    // writing device asked for a response.
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                }
            }
        }) ?: return false
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // Only the write property is set, so devices can send data to the app but cannot read from
        // this characteristic.
        service.addCharacteristic(BluetoothGattCharacteristic(DATA_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        server.addService(service)
        // Stored only after the service is added, so gattServer is non-null only for a server that
        // has its service.
        gattServer = server
        Log.v(TAG, "ble server opened")
        return true
    }

    override fun onDestroy() {
        // Closing releases the server; clearing the callback means no page is called after
        // destroy.
        gattServer?.close()
        gattServer = null
        callback = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "BleServerService"
        /** The app's BLE server service and its data characteristic. */
        @JvmField
        val SERVICE_UUID: UUID = UUID.fromString("6e9b1c2a-4c1d-4f7e-9a52-1d3f0c8b7a20")
        /**
         * Identifies the only characteristic; writes to it are the ones passed to the callback.
         */
        @JvmField
        val DATA_UUID: UUID = UUID.fromString("6e9b1c2a-4c1d-4f7e-9a52-1d3f0c8b7a21")
    }
}
