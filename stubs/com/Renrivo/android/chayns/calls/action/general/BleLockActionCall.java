// Stand-in for the maker's chayns SDK (not available): the call that runs an action on a BLE lock; its result reports progress or the error.
package com.Renrivo.android.chayns.calls.action.general;

/** Runs an action (open, close ...) on a BLE lock. */
public class BleLockActionCall {

    /** One progress report of the action. */
    public static class BleLockActionResult {
        private int progressType;
        private BleLockException lockException;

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
