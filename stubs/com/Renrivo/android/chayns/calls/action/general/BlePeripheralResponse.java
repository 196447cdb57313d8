// Stand-in for the maker's chayns SDK (not available): the outcome of a BLE peripheral set-up call (Wi-Fi connect, LAN configuration) sent to the page.
package com.Renrivo.android.chayns.calls.action.general;

/** Outcome of a BLE peripheral set-up: a status code and, on failure, a message. */
public class BlePeripheralResponse {
    private final int status;
    private final String message;

    public BlePeripheralResponse(int status, String message) {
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
