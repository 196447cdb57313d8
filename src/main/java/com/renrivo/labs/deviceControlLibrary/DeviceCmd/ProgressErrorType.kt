/*
 * Lists why a command can fail, each reason with a fixed number; parse turns a BLE error into one
 * of them.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleErrorType

/**
 * Why a device command failed; [numVal] is what the page gets.
 */
enum class ProgressErrorType(val numVal: Int) {
    UNHANDLED_EXCEPTION(1),
    INVALID_PARAMETER(2),
    UNAUTHORIZED(3),
    AUTHENTICATE_ERROR(4),
    BLE_AUTH_FAILED(5),
    ENCRYPT_ERROR(6),
    DECRYPT_ERROR(7),
    /**
     * The numbering skips 9, so from here on numVal is not ordinal + 1; for example,
     * BLE_NOT_SUPPORTED is 10.
     */
    PAIRING_BUTTON_NOT_PRESSED(8),
    BLE_NOT_SUPPORTED(10),
    BLUETOOTH_OFF(11),
    PERMISSION_NOT_GRANTED(12),
    DEVICE_NOT_FOUND(13),
    CONNECT_TIMEOUT(14),
    SEND_DATA_ERROR(15),
    READ_DATA_ERROR(16),
    SET_NOTIFICATION_ERROR(17),
    BLE_ERROR(18),
    RESPONSE_TIMEOUT(19);

    companion object {
        /**
         * BLE_ERROR, null and any type not listed all fall to BLE_ERROR, so parse(null) is
         * BLE_ERROR.
         */
        @JvmStatic
        fun parse(bleErrorType: BleErrorType?): ProgressErrorType = when (bleErrorType) {
            BleErrorType.BLE_NOT_SUPPORTED -> BLE_NOT_SUPPORTED
            // A scan timeout means the device was not found, so it becomes DEVICE_NOT_FOUND.
            BleErrorType.BLE_SCAN_TIMEOUT -> DEVICE_NOT_FOUND
            BleErrorType.BLE_CONNECT_TIMEOUT -> CONNECT_TIMEOUT
            BleErrorType.BLE_SEND_DATA_ERROR -> SEND_DATA_ERROR
            BleErrorType.BLE_READ_DATA_ERROR -> READ_DATA_ERROR
            BleErrorType.BLE_SET_NOTIFICATION_ERROR -> SET_NOTIFICATION_ERROR
            BleErrorType.BLUETOOTH_OFF -> BLUETOOTH_OFF
            BleErrorType.PERMISSION_NOT_GRANTED -> PERMISSION_NOT_GRANTED
            else -> BLE_ERROR
        }
    }
}
