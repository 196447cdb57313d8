/*
 * Single-method callback through which a command reports each progress step.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle

import com.renrivo.labs.deviceControlLibrary.DeviceProgress

/**
 * Gets each step of a device command.
 */
interface DeviceCommandCallback {
    fun onProgressChanged(progress: DeviceProgress?)
}
