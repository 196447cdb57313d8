// Stand-in for the maker's chayns SDK (not available): the call that sets the LAN configuration of a BLE peripheral; its answer reports the outcome.
package com.Renrivo.android.chayns.calls.action.general;

/** Sets DHCP or a fixed IP configuration on a BLE peripheral. */
public class SetLanConfigOnBlePeripheralCall {

    /** Outcome of the configuration: a status code and, on failure, a message. */
    public static class SetLanConfigOnBlePeripheralResponse extends BlePeripheralResponse {
        public SetLanConfigOnBlePeripheralResponse(int status, String message) {
            super(status, message);
        }
    }
}
