// Stand-in for the maker's bluetooth library (com.Renrivo.android.bluetooth, not available): the event of a failed Bluetooth scan, connection or transfer.
package com.Renrivo.android.bluetooth.events

/** A Bluetooth action failed with the [error] code. */
class OnBluetoothErrorEvent(val error: Int)
