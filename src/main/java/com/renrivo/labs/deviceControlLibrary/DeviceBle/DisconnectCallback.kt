/*
 * Single-method callback for the end of a connection.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle

/**
 * Called once when the device is disconnected.
 */
interface DisconnectCallback {
    fun onDisconnected()
}
