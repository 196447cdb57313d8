// Stand-in for the maker's chayns SDK (not available): the call that runs an action on a BLE lock; its result reports progress or the error.
package com.Renrivo.android.chayns.calls.action.general;

import com.google.gson.JsonElement;

/** Runs an action (open, close ...) on a BLE lock. */
public class BleLockActionCall {
    /** The lock, by id or name (neither: a search for several locks). */
    public String lockId;
    public String lockName;
    /** 0 both, 1 UAC, 2 sharing. */
    public int lockType;
    public boolean setUnlockKey;
    public boolean qa;
    /** Sent to the lock backend with the request. */
    public JsonElement requestBody;

    /** One progress report of the action. */
    public static class BleLockActionResult extends BleLockResult<BleLockActionResult.BleLockException> {
        /** The lock backend's authorization the action runs with. */
        private Object authResponse;

        public Object getAuthResponse() {
            return authResponse;
        }

        public void setAuthResponse(Object authResponse) {
            this.authResponse = authResponse;
        }

        public enum ProgressType {
            CONNECTED(0), SEARCHING(1), COMMAND_EXECUTED(2), FOUND(3), CONNECTING(4), ERROR(-1);

            private final int value;

            ProgressType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        /** The error of a failed action. */
        public static class BleLockException extends CallException {
            public BleLockException(int exceptionType, String message) {
                super(exceptionType, message);
            }
        }
    }
}
