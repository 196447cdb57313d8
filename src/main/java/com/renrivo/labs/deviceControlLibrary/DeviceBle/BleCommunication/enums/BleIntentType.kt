/*
 * Lists a device's connection events; ProgressType.parse passes on all but ON_SERVICES_DISCOVERED.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums

/**
 * The connection events the BLE layer reports for a device.
 */
enum class BleIntentType {
    ON_SCAN_STARTED,
    ON_DEVICE_FOUND,
    ON_CONNECTING,
    ON_CONNECTED,
    ON_SERVICES_DISCOVERED,
    ON_DISCONNECTED
}
