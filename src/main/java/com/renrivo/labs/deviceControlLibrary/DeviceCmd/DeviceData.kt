/*
 * Holds what a device reported; subclasses override updateByScanRecord to keep more.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd

import android.bluetooth.le.ScanRecord

/**
 * The data a device reported (advertisement, notifications); modules extend it with their own.
 */
open class DeviceData {

    /** The manufacturer data of the last advertisement, null before one. */
    var manufacturerData: ByteArray? = null
        protected set

    /** Takes what the device advertised. */
    open fun updateByScanRecord(scanRecord: ByteArray?, scanRecordObj: ScanRecord?, mac: String?) {
        val data = scanRecordObj?.manufacturerSpecificData
        if (data != null && data.size() > 0) {
            // Only the first manufacturer entry is kept, and an advertisement without any entry
            // leaves the previous value in place.
            manufacturerData = data.valueAt(0)
        }
    }
}
