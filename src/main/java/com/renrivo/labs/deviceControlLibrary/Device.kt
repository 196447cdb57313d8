/*
 * Only the data is needed to create a device; every other field starts empty, at 0 or
 * disconnected.
 */
package com.renrivo.labs.deviceControlLibrary

import android.bluetooth.le.ScanRecord
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData

/**
 * A device a command works with: its address and name, what it advertised, its [data] and
 * whether it is connected.
 */
class Device(var data: DeviceData) {
    var mac: String? = null
    var name: String? = null
    var scanRecord: ByteArray? = null
    var scanRecordObj: ScanRecord? = null
    var rssi: Int = 0
    var connectionState: DeviceConnectionState = DeviceConnectionState.DISCONNECTED
}
