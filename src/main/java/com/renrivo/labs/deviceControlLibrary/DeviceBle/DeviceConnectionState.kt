/*
 * Three connection states: disconnected, connecting and connected.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle

/**
 * Whether the app is connected to a device.
 */
enum class DeviceConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
