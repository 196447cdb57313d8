/*
 * Defines what the BLE client calls back. First comes a yes or no check on each scan result, then
 * connection events, notified values and errors. Every call except errors names the BleDevice
 * concerned.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanRecord
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleIntentType

/**
 * What the BLE client reports: found devices to verify, connection events, notified data and
 * errors.
 */
interface BleCallback {
    /** Whether the advertisement ([scanRecord], raw [scanRecordBytes]) may belong to a wanted device. */
    fun onVerifyScanRecord(bluetoothDevice: BluetoothDevice, scanRecord: ScanRecord?, scanRecordBytes: ByteArray?): Boolean

    fun onUpdate(bleDevice: BleDevice, intentType: BleIntentType)

    fun onDataChanged(bleDevice: BleDevice, characteristic: BluetoothGattCharacteristic, data: ByteArray)

    /**
     * Errors carry a type plus an optional message and exception, and either of these may be null.
     */
    fun onBleError(bleErrorType: BleErrorType, errorMsg: String?, ex: Exception?)
}
