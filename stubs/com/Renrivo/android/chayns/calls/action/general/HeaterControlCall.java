// Stand-in for the maker's chayns SDK (not available): the call that controls a heater: its parameters (read from the page's JSON) and its error type.
package com.Renrivo.android.chayns.calls.action.general;

import com.google.gson.JsonElement;

/** Controls a heater device; the fields are the call's parameters. */
public class HeaterControlCall {
    public String deviceId;
    public int authType;
    public boolean qa;
    public boolean multiSearch;
    public JsonElement requestBody;

    public static class HeaterControlResult {
        /** The heater backend's authorization, or null. */
        public Object authResponse;
        public HeaterException heaterException;

        /** The error of a failed heater control. */
        public static class HeaterException extends CallException {
            public HeaterException(int exceptionType, String message) {
                super(exceptionType, message);
            }
        }
    }
}
