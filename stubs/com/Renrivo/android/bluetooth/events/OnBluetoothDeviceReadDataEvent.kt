// Stand-in for the maker's bluetooth library (com.Renrivo.android.bluetooth, not available): the event of data read from a connected Bluetooth device.
package com.Renrivo.android.bluetooth.events

/** [data] was read from the connected device. */
class OnBluetoothDeviceReadDataEvent(val data: String)
