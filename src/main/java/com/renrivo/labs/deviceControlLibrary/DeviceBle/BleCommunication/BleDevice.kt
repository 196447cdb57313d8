/*
 * Wraps one scan result: the Android device, its optional advertisement and signal strength. Name,
 * MAC and raw bytes are read on each access. hasServiceUuid checks the advertised services
 * together with the list set after connecting.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.os.ParcelUuid
import com.renrivo.utilities.logger.LogData

/**
 * A BLE device as it was found: its address, name, advertisement and signal, and once connected
 * the services it offers.
 */
class BleDevice(val bluetoothDevice: BluetoothDevice, val scanRecord: ScanRecord?, val rssi: Int) {

    val mac: String? get() = bluetoothDevice.address

    /**
     * The advertised name wins. Otherwise the system name is asked for, and a SecurityException
     * from a missing Bluetooth permission gives null.
     */
    val name: String?
        get() = scanRecord?.deviceName ?: try {
            bluetoothDevice.name
        } catch (e: SecurityException) {
            null
        }

    val scanRecordBytes: ByteArray? get() = scanRecord?.bytes

    /** The service uuids found after connecting. */
    var discoveredServiceUuids: List<ParcelUuid> = emptyList()
        internal set

    /** Whether the device advertises the service or offers it (after connecting). */
    fun hasServiceUuid(serviceUuid: ParcelUuid): Boolean =
        scanRecord?.serviceUuids?.contains(serviceUuid) == true || discoveredServiceUuids.contains(serviceUuid)

    fun toLogData(): LogData = LogData().add("mac", mac).add("name", name).add("rssi", rssi)
}
