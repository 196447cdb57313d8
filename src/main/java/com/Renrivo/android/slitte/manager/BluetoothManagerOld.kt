/*
 * Delegates every member to the BluetoothManager singleton, so older and newer calls share one
 * scan and its running state; it keeps no state of its own.
 */
package com.Renrivo.android.slitte.manager

/**
 * The Bluetooth access of the older page calls (scan on/off, is Bluetooth on); it works through
 * the one scanner of BluetoothManager.
 */
class BluetoothManagerOld private constructor() {

    val isBluetoothEnabled: Boolean
        get() = BluetoothManager.getInstance().isBluetoothEnabled()

    fun startScan() {
        BluetoothManager.getInstance().startScan()
    }

    fun stopScan() {
        BluetoothManager.getInstance().stopScan()
    }

    companion object {
        private val INSTANCE = BluetoothManagerOld()

        @JvmStatic
        fun getInstance(): BluetoothManagerOld = INSTANCE
    }
}
