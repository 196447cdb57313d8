// Stand-in for the maker's chayns SDK (not available): the call that sets the LAN configuration of a BLE peripheral; its answer reports the outcome.
package com.Renrivo.android.chayns.calls.action.general;

/** Sets DHCP or a fixed IP configuration on a BLE peripheral. */
public class SetLanConfigOnBlePeripheralCall {

    /** Outcome of the configuration: a status code and, on failure, a message. */
    public static class SetLanConfigOnBlePeripheralResponse {
        private final int status;
        private final String message;

        public SetLanConfigOnBlePeripheralResponse(int status, String message) {
            this.status = status;
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }
    }
}
