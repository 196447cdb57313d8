// Stand-in for the maker's bluetooth library (com.Renrivo.android.bluetooth, not available): the event of a Bluetooth device found by a scan.
package com.Renrivo.android.bluetooth.events

import org.json.JSONObject

/** A scan found [device]. */
class OnBluetoothDeviceFoundEvent(val device: FoundDevice) {

    /** A found device: its name, address and signal strength. */
    class FoundDevice(val name: String?, val address: String, val rssi: Int) {

        /** The device as the page gets it: {"name", "address", "rssi"}. */
        fun toJSON(): JSONObject = JSONObject()
            .put("name", name ?: JSONObject.NULL)
            .put("address", address)
            .put("rssi", rssi)
    }
}
