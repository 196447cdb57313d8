package com.renrivo.labs.vianslock.ViansLockState

import android.bluetooth.le.ScanRecord
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData

/**
 * The state a Vians lock advertises: whether its pairing button is pressed ([pairingMode]).
 */
class ViansLockData : DeviceData() {

    /** Null until the lock advertised. */
    var pairingMode: Boolean? = null

    /** The lock's first manufacturer data byte holds its flags; bit 0 is the pairing mode. */
    override fun updateByScanRecord(scanRecord: ByteArray?, scanRecordObj: ScanRecord?, mac: String?) {
        super.updateByScanRecord(scanRecord, scanRecordObj, mac)
        val data = manufacturerData
        if (data != null && data.isNotEmpty()) {
            pairingMode = (data[0].toInt() and 0x01) != 0
        }
    }
}
