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
    public static class BleLockActionResult {
        private int progressType;
        private BleLockException lockException;
        /** The lock backend's authorization the action runs with. */
        private Object authResponse;

        public Object getAuthResponse() {
            return authResponse;
        }

        public void setAuthResponse(Object authResponse) {
            this.authResponse = authResponse;
        }

        public int getProgressType() {
            return progressType;
        }

        public void setProgressType(int progressType) {
            this.progressType = progressType;
        }

        public BleLockException getLockException() {
            return lockException;
        }

        public void setLockException(BleLockException lockException) {
            this.lockException = lockException;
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

        /** The error of a failed action: its numeric type and a message (sent to the page). */
        public static class BleLockException {
            private final int exceptionType;
            private final String message;

            public BleLockException(int exceptionType, String message) {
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
