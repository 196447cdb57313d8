/*
 * Steps through a command's actions with a cursor that starts before the first one.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd

/**
 * What to do with a device: under the [booking], run the [actions] in order with the [settings];
 * with [isMultipleDeviceSearch] every device found is reported instead.
 */
class DeviceCommand @JvmOverloads constructor(
    val booking: DeviceBooking,
    val actions: List<DeviceAction>,
    val settings: DeviceCommandSettings,
    val isMultipleDeviceSearch: Boolean = false
) {
    private var currentActionIndex = -1

    /** The action running now, null before the first and after the last. */
    val currentAction: DeviceAction?
        get() = actions.getOrNull(currentActionIndex)

    /** Moves on to the next action and returns it, null when there is none. */
    fun nextAction(): DeviceAction? {
        // The index stops at actions.size. With two actions, calls return the first, then the
        // second, then null on every later call.
        if (currentActionIndex < actions.size) currentActionIndex++
        return currentAction
    }
}
