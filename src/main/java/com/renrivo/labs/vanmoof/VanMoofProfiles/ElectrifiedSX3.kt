package com.renrivo.labs.vanmoof.VanMoofProfiles

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleScanFilter

/**
 * The VanMoof Electrified S3/X3 profile: its services and characteristics, numbered in the first
 * group of one uuid family of the app's own (the tree names no uuid of the bike; these only have
 * to agree with the peripheral the module talks to).
 */
class ElectrifiedSX3 : VanMoofBikeProfile() {

    override val securityServiceUuid = uuid(0x0100)
    override val challengeUuid = uuid(0x0101)
    override val keyIndexUuid = uuid(0x0102)
    override val defenseServiceUuid = uuid(0x0200)
    override val lockStateUuid = uuid(0x0201)
    override val unlockRequestUuid = uuid(0x0202)
    override val movementServiceUuid = uuid(0x0300)
    override val powerLevelUuid = uuid(0x0301)
    override val lightServiceUuid = uuid(0x0400)
    override val lightModeUuid = uuid(0x0401)

    override val requestMtuSize: Int = 128

    /** The bike advertises its security service; the rest is found after connecting. */
    override val bleScanFilterList: List<BleScanFilter> = listOf(
        BleScanFilter.Builder().setServiceUuid(securityServiceUuid).setServiceUuidInAdvertisementIncluded(true).build()
    )

    private fun uuid(number: Int): ParcelUuid =
        ParcelUuid.fromString(String.format("cb0e%04x-418b-4633-a09f-ea12ae26f633", number))
}
