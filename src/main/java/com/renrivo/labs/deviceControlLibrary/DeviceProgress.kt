package com.renrivo.labs.deviceControlLibrary

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType

/**
 * One step of a device command: its [progressType], the [device] and, on an error, the
 * [deviceException]; [scanResult] holds the devices found in a multiple-device search.
 */
class DeviceProgress(
    val progressType: ProgressType,
    val device: Device?,
    val deviceException: DeviceException?,
    val scanResult: List<Device> = emptyList()
)
