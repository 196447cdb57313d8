package com.renrivo.labs.vanmoof.VanMoofCmd

import android.os.ParcelUuid

/**
 * One BLE action on the bike: read (0) or write (1) the characteristic, with the (encrypted) data.
 */
class VanMoofBleCommand(
    val bleActionType: Int,
    val serviceUuid: ParcelUuid?,
    val characteristicUuid: ParcelUuid,
    val encryptedData: ByteArray?,
    val useEncryption: Boolean
) {
    fun isSameCharacteristic(uuid: ParcelUuid): Boolean = characteristicUuid == uuid
}
