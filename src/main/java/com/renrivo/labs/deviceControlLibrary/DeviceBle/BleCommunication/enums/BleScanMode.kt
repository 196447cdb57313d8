/*
 * Wraps Android's scan mode constants in an enum. getAndroidScanMode returns the constant and
 * treats null as LOW_LATENCY, the same default BleScanSettings uses.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums

import android.bluetooth.le.ScanSettings

/**
 * The scan modes, as Android's ScanSettings names them.
 */
enum class BleScanMode(private val androidScanMode: Int) {
    LOW_POWER(ScanSettings.SCAN_MODE_LOW_POWER),
    BALANCED(ScanSettings.SCAN_MODE_BALANCED),
    LOW_LATENCY(ScanSettings.SCAN_MODE_LOW_LATENCY);

    companion object {
        @JvmStatic
        fun getAndroidScanMode(scanMode: BleScanMode?): Int = (scanMode ?: LOW_LATENCY).androidScanMode
    }
}
