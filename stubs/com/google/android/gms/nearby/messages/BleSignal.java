// Stand-in for Nearby Messages (com.google.android.gms:play-services-nearby, not served; it needs Play services and a BLE radio): the radio signal of a beacon.
package com.google.android.gms.nearby.messages;

/**
 * No methods here, unlike the library's BleSignal, which reports RSSI and transmit power.
 */
public interface BleSignal {
}
