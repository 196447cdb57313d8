package com.renrivo.labs.deviceControlLibrary.DeviceCmd

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode

/**
 * The timing of a device command: how long to scan, connect and wait for an action's answer
 * (ms), how to scan, how often (and after what delay, ms) to retry a lost connection, and after
 * how many ms the notifications are enabled after connecting.
 */
class DeviceCommandSettings @JvmOverloads constructor(
    val scanTimeoutMs: Int,
    val connectTimeoutMs: Int,
    val actionTimeoutMs: Int,
    val recreateConnectionDelay: Int,
    val recreateConnectionCount: Int,
    val scanMode: BleScanMode,
    val matchMode: BleMatchMode,
    val delayedEnableNotification: Int,
    val isForceRecreateConnection: Boolean,
    val isRefreshFoundDevices: Boolean = false
)
