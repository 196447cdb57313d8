/*
 * Singleton holding at most one running BLE scan. Its ScanCallback field is both the running flag
 * and the handle for stopping the scan. Results and errors are not returned but posted on the
 * app's EventBus. The answer to the enable request reaches the pages as
 * OnBluetoothEnabledCallback, either at once or after the activity result. startScan, stopScan and
 * a scan failure all change the field under the same instance lock.
 */
package com.Renrivo.android.slitte.manager

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceFoundEvent
import com.Renrivo.android.bluetooth.events.OnBluetoothErrorEvent
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.renrivo.utilities.logger.Log

/**
 * The app's access to the phone's Bluetooth: whether it is on, asking the user to switch it on,
 * and one BLE scan whose finds go to the pages as OnBluetoothDeviceFoundEvent.
 */
@SuppressLint("MissingPermission")
class BluetoothManager private constructor() {

    private var scanCallback: ScanCallback? = null

    /** True while a scan runs. */
    val isActive: Boolean
        get() = scanCallback != null

    /**
     * Looked up on every access, so a missing app context or Bluetooth service reads as Bluetooth
     * off.
     */
    private val adapter: BluetoothAdapter?
        get() = (SlitteApp.appContext?.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager)?.adapter

    fun isBluetoothEnabled(): Boolean = adapter?.isEnabled == true

    /** Asks the user to switch Bluetooth on; the answer arrives in onActivityResult (code 16). */
    fun enableBluetooth(activity: Activity?) {
        // With no activity to ask from, or with Bluetooth already on, the pages are told right
        // away, so they do not wait for a result that will not come.
        if (activity == null || isBluetoothEnabled()) {
            executeNativeBluetoothEnableCallback()
            return
        }
        activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH)
    }

    /** Tells the pages that the question to switch Bluetooth on was answered. */
    fun executeNativeBluetoothEnableCallback() {
        EventBus.getInstance().post(OnBluetoothEnabledCallback())
    }

    /** Starts a BLE scan; a scan already running is kept. */
    @Synchronized
    fun startScan() {
        if (scanCallback != null) {
            return
        }
        // When Bluetooth is off, ERROR_BLUETOOTH_OFF (-1) is posted instead of scanning.
        // scanCallback stays null, so the next call tries again.
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null) {
            EventBus.getInstance().post(OnBluetoothErrorEvent(ERROR_BLUETOOTH_OFF))
            return
        }
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Every reported advertisement posts an event, so one device may be posted many
                // times with its current signal strength; nothing here filters duplicates.
                EventBus.getInstance().post(OnBluetoothDeviceFoundEvent(
                    OnBluetoothDeviceFoundEvent.FoundDevice(result.device.name, result.device.address, result.rssi)))
            }

            override fun onScanFailed(errorCode: Int) {
                Log.w(TAG, "scan failed: $errorCode")
                // Clearing the field lets startScan run again after a failure, using the same lock
                // as startScan and stopScan.
                synchronized(this@BluetoothManager) { scanCallback = null }
                EventBus.getInstance().post(OnBluetoothErrorEvent(errorCode))
            }
        }
        scanCallback = callback
        scanner.startScan(callback)
    }

    @Synchronized
    fun stopScan() {
        val callback = scanCallback ?: return
        // Cleared first, so a stopScan that throws still leaves the manager ready to scan again.
        scanCallback = null
        try {
            // With Bluetooth off the scanner is null and nothing is stopped, but the state is
            // still reset.
            adapter?.bluetoothLeScanner?.stopScan(callback)
        } catch (e: Exception) {
            Log.w(TAG, e, "stopScan failed")
        }
    }

    companion object {
        private const val TAG = "BluetoothManager"
        /** BaseActivity hands this request code's result to executeNativeBluetoothEnableCallback. */
        const val REQUEST_ENABLE_BLUETOOTH = 16
        /** Error code of a scan asked for while Bluetooth is off (the scan's own codes are positive). */
        const val ERROR_BLUETOOTH_OFF = -1
        private val INSTANCE = BluetoothManager()

        @JvmStatic
        fun getInstance(): BluetoothManager = INSTANCE
    }
}
