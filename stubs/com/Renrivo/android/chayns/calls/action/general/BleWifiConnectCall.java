// Stand-in for the maker's chayns SDK (not available): the call that connects a BLE peripheral to a Wi-Fi network; its answer reports the outcome.
package com.Renrivo.android.chayns.calls.action.general;

/** Connects a BLE peripheral to a Wi-Fi network. */
public class BleWifiConnectCall {

    /** Outcome of the connect: a status code and, on failure, a message. */
    public static class BleConnectWifiCallResponse extends BlePeripheralResponse {
        public BleConnectWifiCallResponse(int status, String message) {
            super(status, message);
        }
    }
}
