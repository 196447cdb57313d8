/*
 * Lists the outcomes of trying to start a characteristic action; OK means it started.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums

/**
 * Whether a characteristic action could be started.
 */
enum class BleActionResultType {
    OK,
    BLUETOOTH_IS_OFF,
    PERMISSION_NOT_GRANTED,
    NOT_CONNECTED,
    SERVICE_NOT_FOUND,
    CHARACTERISTIC_NOT_FOUND,
    ACTION_FAILED
}
