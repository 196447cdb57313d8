package com.renrivo.labs.vanmoof.VanMoofCmd.Enum

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction

/**
 * The actions the VanMoof module runs (by the action's type): authentication (300), unlocking,
 * light mode, power level, and reading the bike's state.
 */
class VanMoofActionType(private val actionType: Int) {

    val isSupported: Boolean
        get() = actionType in SUPPORTED

    fun isReadAction(deviceAction: DeviceAction): Boolean = deviceAction.type == READ_STATE

    /** Each action is one BLE command of its own type. */
    fun getNecessaryBleCommandIds(deviceAction: DeviceAction, bleCommandIndex: Int): List<Int> =
        if (isSupported && bleCommandIndex == 0) listOf(deviceAction.type) else emptyList()

    /** Every action but authentication is confirmed by the bike (a notification or the read value). */
    fun responseExpected(deviceAction: DeviceAction, bleCommandIndex: Int): Boolean =
        deviceAction.type != AUTH && bleCommandIndex == 0

    companion object {
        const val AUTH = 300
        const val UNLOCK = 1
        const val LIGHT_MODE = 2
        const val POWER_LEVEL = 3
        const val READ_STATE = 10

        private val SUPPORTED = setOf(AUTH, UNLOCK, LIGHT_MODE, POWER_LEVEL, READ_STATE)
    }
}
