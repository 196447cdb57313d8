/*
 * Single callback for a finished read, write or notification setup; actionType uses the BleUtil
 * codes and status is the raw GATT status.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

/**
 * Gets the end of a characteristic action (0 read, 1 write, 2 set notification) and its GATT status.
 */
interface CharacteristicActionCallback {
    fun onCharacteristicAction(actionType: Int, bluetoothGatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic, status: Int)
}
