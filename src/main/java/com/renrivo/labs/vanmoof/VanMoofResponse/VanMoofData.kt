package com.renrivo.labs.vanmoof.VanMoofResponse

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData

/**
 * The state of a VanMoof bike as it reported it: lock, light mode, power level (null until
 * reported), whether the BLE authentication succeeded and the current challenge code.
 */
class VanMoofData : DeviceData() {
    var unlocked: Boolean? = null
    var lightMode: Int? = null
    var powerLevel: Int? = null
    var bleAuthOk = false
    var challengeCode: ByteArray = ByteArray(0)
}
