package com.renrivo.labs.deviceControlLibrary.DeviceCmd

import android.bluetooth.BluetoothGattDescriptor
import android.os.ParcelUuid

/**
 * A characteristic whose notifications are switched on, and the descriptor value that does it.
 */
class SetNotificationData @JvmOverloads constructor(
    val serviceUuid: ParcelUuid?,
    val characteristicUuid: ParcelUuid,
    val notificationEnabledData: ByteArray = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
)
