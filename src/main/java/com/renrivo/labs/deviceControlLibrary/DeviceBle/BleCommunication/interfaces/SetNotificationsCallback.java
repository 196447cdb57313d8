/*
 * Reports each notification setup in list order. Only onSetNotificationsFinished must be
 * implemented, since the default per-item method ignores every call but the last.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.renrivo.labs.deviceControlLibrary.BleHandler;

/**
 * Gets the end of each notification that was switched on (in list order) and, after the last one,
 * whether all of them were.
 */
public interface SetNotificationsCallback {

    /**
     * Called after the notification at index was set; the last call ends the list and calls
     * {@link #onSetNotificationsFinished(boolean)}.
     */
    default void onSetNotification(int index, boolean last, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (last) {
            // The result reflects the last item's status, as judged by BleHandler.isSuccessStatus.
            onSetNotificationsFinished(BleHandler.isSuccessStatus(status));
        }
    }

    void onSetNotificationsFinished(boolean successful);
}
