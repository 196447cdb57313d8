package com.renrivo.labs.vanmoof.VanMoofProfiles

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleScanFilter
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleUtil
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.SetNotificationData
import com.renrivo.labs.vanmoof.VanMoofCmd.Enum.VanMoofActionType
import com.renrivo.labs.vanmoof.VanMoofCmd.VanMoofBleCommand
import com.renrivo.labs.vanmoof.VanMoofResponse.VanMoofBleResponse
import com.renrivo.labs.vanmoof.VanMoofResponse.VanMoofData
import com.renrivo.labs.vanmoof.VanMoofUtil

/**
 * The BLE layout of a VanMoof bike model: which characteristics hold the challenge code, the
 * auth key index, the lock, the light mode and the power level, and how writes are encrypted
 * (challenge code + value, zero-padded to the AES block, AES with the booking's auth key).
 */
abstract class VanMoofBikeProfile {

    abstract val bleScanFilterList: List<BleScanFilter>

    open val requestMtuSize: Int = 0

    protected abstract val securityServiceUuid: ParcelUuid
    protected abstract val challengeUuid: ParcelUuid
    protected abstract val keyIndexUuid: ParcelUuid
    protected abstract val defenseServiceUuid: ParcelUuid
    protected abstract val lockStateUuid: ParcelUuid
    protected abstract val unlockRequestUuid: ParcelUuid
    protected abstract val movementServiceUuid: ParcelUuid
    protected abstract val powerLevelUuid: ParcelUuid
    protected abstract val lightServiceUuid: ParcelUuid
    protected abstract val lightModeUuid: ParcelUuid

    /** Reads the challenge code (not encrypted). */
    val challengeCodeCommand: VanMoofBleCommand
        get() = VanMoofBleCommand(BleUtil.ACTION_READ, securityServiceUuid, challengeUuid, null, false)

    /** The notifications switched on after the authentication. */
    val setNotificationDataList: List<SetNotificationData>
        get() = listOf(
            SetNotificationData(defenseServiceUuid, lockStateUuid),
            SetNotificationData(lightServiceUuid, lightModeUuid),
            SetNotificationData(movementServiceUuid, powerLevelUuid)
        )

    /** The encrypted write of the action (the authentication writes the user's key index). */
    fun getWriteCommand(deviceCommand: DeviceCommand, deviceAction: DeviceAction, challengeCode: ByteArray): VanMoofBleCommand {
        val key = VanMoofUtil.getAuthKey(deviceCommand)
            ?: throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "no auth key in the command")
        val (service, characteristic, value) = when (deviceAction.type) {
            VanMoofActionType.AUTH -> Triple(securityServiceUuid, keyIndexUuid,
                byteArrayOf((VanMoofUtil.getUserKeyId(deviceCommand) ?: deviceAction.value).toByte()))
            VanMoofActionType.UNLOCK -> Triple(defenseServiceUuid, unlockRequestUuid, byteArrayOf(deviceAction.value.toByte()))
            VanMoofActionType.LIGHT_MODE -> Triple(lightServiceUuid, lightModeUuid, byteArrayOf(deviceAction.value.toByte()))
            VanMoofActionType.POWER_LEVEL -> Triple(movementServiceUuid, powerLevelUuid, byteArrayOf(deviceAction.value.toByte()))
            else -> throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "action type ${deviceAction.type} has no write command")
        }
        val plain = challengeCode + value
        val padded = plain.copyOf(((plain.size + BLOCK - 1) / BLOCK) * BLOCK)
        return VanMoofBleCommand(BleUtil.ACTION_WRITE, service, characteristic, VanMoofUtil.encrypt(key, padded), true)
    }

    /** Reads the bike's state (the lock state). */
    fun getReadCommand(deviceAction: DeviceAction): VanMoofBleCommand =
        VanMoofBleCommand(BleUtil.ACTION_READ, defenseServiceUuid, lockStateUuid, null, true)

    /** The characteristic whose value confirms the action, read when its notification is missing. */
    fun getNotificationFallback(actionType: Int): SetNotificationData = when (actionType) {
        VanMoofActionType.LIGHT_MODE -> SetNotificationData(lightServiceUuid, lightModeUuid)
        VanMoofActionType.POWER_LEVEL -> SetNotificationData(movementServiceUuid, powerLevelUuid)
        else -> SetNotificationData(defenseServiceUuid, lockStateUuid)
    }

    /** Takes the value into the bike's data; whether anything changed. */
    fun updateBikeData(data: VanMoofData, response: VanMoofBleResponse): Boolean {
        val value = response.decryptedData ?: return false
        if (value.isEmpty()) return false
        return when (response.uuid) {
            challengeUuid -> {
                val code = value.copyOf(minOf(2, value.size))
                val changed = !code.contentEquals(data.challengeCode)
                data.challengeCode = code
                changed
            }
            lockStateUuid -> {
                val unlocked = value[0].toInt() == 0
                (data.unlocked != unlocked).also { data.unlocked = unlocked }
            }
            lightModeUuid -> {
                val mode = value[0].toInt() and 0xff
                (data.lightMode != mode).also { data.lightMode = mode }
            }
            powerLevelUuid -> {
                val level = value[0].toInt() and 0xff
                (data.powerLevel != level).also { data.powerLevel = level }
            }
            else -> false
        }
    }

    companion object {
        private const val BLOCK = 16
    }
}
