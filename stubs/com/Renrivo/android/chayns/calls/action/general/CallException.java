// Stand-in for the maker's chayns SDK (not available): the error a device call (BLE lock, lock assembly, bike, heater) sends to the page.
package com.Renrivo.android.chayns.calls.action.general;

/** The error of a failed device call: its numeric type and a message (sent to the page). */
public class CallException {
    private final int exceptionType;
    private final String message;

    public CallException(int exceptionType, String message) {
        this.exceptionType = exceptionType;
        this.message = message;
    }

    public int getExceptionType() {
        return exceptionType;
    }

    public String getMessage() {
        return message;
    }
}
