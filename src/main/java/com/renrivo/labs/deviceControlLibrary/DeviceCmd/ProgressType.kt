/*
 * Lists the steps reported to a command's caller; parse maps BLE events onto them.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleIntentType

/**
 * The steps of a device command that are reported to its caller.
 */
enum class ProgressType {
    ON_SCAN_STARTED,
    ON_DEVICE_FOUND,
    ON_CONNECTING,
    ON_CONNECTED,
    ON_CONNECTION_READY,
    ON_ACTION_SENT,
    ON_DATA_CHANGED,
    ON_COMMAND_FINISHED,
    ON_COMMAND_ERROR,
    ON_DISCONNECTED;

    /**
     * ON_SERVICES_DISCOVERED and null give null. The other steps, such as ON_CONNECTION_READY and
     * ON_ACTION_SENT, have no BLE event behind them.
     */
    companion object {
        /** The progress type of a BLE event, null for events not reported. */
        @JvmStatic
        fun parse(intentType: BleIntentType?): ProgressType? = when (intentType) {
            BleIntentType.ON_SCAN_STARTED -> ON_SCAN_STARTED
            BleIntentType.ON_DEVICE_FOUND -> ON_DEVICE_FOUND
            BleIntentType.ON_CONNECTING -> ON_CONNECTING
            BleIntentType.ON_CONNECTED -> ON_CONNECTED
            BleIntentType.ON_DISCONNECTED -> ON_DISCONNECTED
            else -> null
        }
    }
}
