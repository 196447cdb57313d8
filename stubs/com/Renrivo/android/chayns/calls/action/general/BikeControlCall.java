// Stand-in for the maker's chayns SDK (not available): the call that controls a sharing bike; its result carries the error of a failed control.
package com.Renrivo.android.chayns.calls.action.general;

/** Controls a sharing bike. */
public class BikeControlCall {

    public static class BikeControlCallResult {

        /** The error of a failed bike control: numeric type and message (sent to the page). */
        public static class BikeException {
            private final int exceptionType;
            private final String message;

            public BikeException(int exceptionType, String message) {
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
    }
}
