package com.Renrivo.android.slitte.events

/**
 * Posted when the user switched Bluetooth on from the app's system dialog.
 */
class OnBluetoothEnabledCallback
