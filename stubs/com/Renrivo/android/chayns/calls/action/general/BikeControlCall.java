// Stand-in for the maker's chayns SDK (not available): the call that controls a sharing bike; its result carries the error of a failed control.
package com.Renrivo.android.chayns.calls.action.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/** Controls a sharing bike. */
public class BikeControlCall {
    public String bikeId;
    public int authType;
    public boolean qa;
    public boolean multiSearch;
    public JsonElement requestBody;
    /** The actions to run on the bike over BLE once the booking is validated: [{type, value}] (none: the check only). */
    public JsonArray actions;

    public static class BikeControlCallResult {
        /** The sharing backend's authorization for the bike, or null. */
        public Object authResponse;
        /** The bike's state after the actions ran over BLE (unlocked, lightMode, powerLevel), or null. */
        public Object bikeData;
        public BikeException bikeException;

        /** The error of a failed bike control. */
        public static class BikeException extends CallException {
            public BikeException(int exceptionType, String message) {
                super(exceptionType, message);
            }
        }
    }
}
