/*
 * Wraps Android's match mode constants in an enum. getAndroidMatchMode returns the constant and
 * treats null as AGGRESSIVE, so null gives MATCH_MODE_AGGRESSIVE.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums

import android.bluetooth.le.ScanSettings

/**
 * The match modes, as Android's ScanSettings names them.
 */
enum class BleMatchMode(private val androidMatchMode: Int) {
    AGGRESSIVE(ScanSettings.MATCH_MODE_AGGRESSIVE),
    STICKY(ScanSettings.MATCH_MODE_STICKY);

    companion object {
        @JvmStatic
        fun getAndroidMatchMode(matchMode: BleMatchMode?): Int = (matchMode ?: AGGRESSIVE).androidMatchMode
    }
}
