package com.renrivo.labs.vanmoof.VanMoofProfiles

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleScanFilter

/**
 * The VanMoof Electrified S3/X3: its services and characteristics (one uuid family, the service
 * and characteristic numbers in the first group).
 */
class ElectrifiedSX3 : VanMoofBikeProfile() {

    override val securityServiceUuid = uuid(0x5540)
    override val challengeUuid = uuid(0x5541)
    override val keyIndexUuid = uuid(0x5542)
    override val defenseServiceUuid = uuid(0x5550)
    override val lockStateUuid = uuid(0x5551)
    override val unlockRequestUuid = uuid(0x5552)
    override val movementServiceUuid = uuid(0x5560)
    override val powerLevelUuid = uuid(0x5564)
    override val lightServiceUuid = uuid(0x5570)
    override val lightModeUuid = uuid(0x5571)

    override val requestMtuSize: Int = 128

    /** The bike advertises its security service; the rest is found after connecting. */
    override val bleScanFilterList: List<BleScanFilter> = listOf(
        BleScanFilter.Builder().setServiceUuid(securityServiceUuid).setServiceUuidInAdvertisementIncluded(true).build()
    )

    private fun uuid(number: Int): ParcelUuid =
        ParcelUuid.fromString(String.format("6acc%04x-e631-4069-944d-b8ca7598ad50", number))
}
