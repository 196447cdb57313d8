/*
 * Maps the BLE action codes 0 to 2 to log-friendly names; any other code yields unknown(code), so
 * 7 gives unknown(7).
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication

/**
 * Names of the BLE action types.
 */
object BleUtil {
    const val ACTION_READ = 0
    const val ACTION_WRITE = 1
    const val ACTION_SET_NOTIFICATION = 2

    @JvmStatic
    fun getBleActionTypeName(bleActionType: Int): String = when (bleActionType) {
        ACTION_READ -> "read"
        ACTION_WRITE -> "write"
        ACTION_SET_NOTIFICATION -> "set_notification"
        else -> "unknown($bleActionType)"
    }
}
