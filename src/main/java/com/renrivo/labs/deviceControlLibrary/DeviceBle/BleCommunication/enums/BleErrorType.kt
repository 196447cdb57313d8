/*
 * Lists the BLE layer's error kinds; ProgressErrorType.parse turns each into a command error type.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums

/**
 * The errors the BLE layer reports.
 */
enum class BleErrorType {
    BLE_NOT_SUPPORTED,
    BLE_SCAN_TIMEOUT,
    BLE_CONNECT_TIMEOUT,
    BLE_SEND_DATA_ERROR,
    BLE_READ_DATA_ERROR,
    BLE_SET_NOTIFICATION_ERROR,
    BLE_ERROR,
    BLUETOOTH_OFF,
    PERMISSION_NOT_GRANTED
}
