package com.renrivo.labs.vanmoof.VanMoofResponse

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.vanmoof.VanMoofCmd.Enum.VanMoofActionType
import com.renrivo.labs.vanmoof.VanMoofUtil

/**
 * A value the bike sent (notified or read) for a characteristic, decrypted with the command's
 * auth key when it is encrypted.
 */
class VanMoofBleResponse(val uuid: ParcelUuid, val rawData: ByteArray?, deviceCommand: DeviceCommand, useEncryption: Boolean) {

    val decryptedData: ByteArray? = run {
        val data = rawData ?: return@run null
        val key = VanMoofUtil.getAuthKey(deviceCommand)
        if (useEncryption && key != null && VanMoofUtil.isDecryptionPossible(data)) VanMoofUtil.decrypt(key, data) else data
    }

    fun isSameCharacteristic(uuidString: String): Boolean = uuid.toString().equals(uuidString, ignoreCase = true)

    /** Whether the bike's state now shows the action done. */
    fun isFinishingAction(deviceAction: DeviceAction?, data: VanMoofData): Boolean {
        deviceAction ?: return false
        return when (deviceAction.type) {
            VanMoofActionType.UNLOCK -> data.unlocked == (deviceAction.value == 1)
            VanMoofActionType.LIGHT_MODE -> data.lightMode == deviceAction.value
            VanMoofActionType.POWER_LEVEL -> data.powerLevel == deviceAction.value
            else -> false
        }
    }
}
