// Stand-in for the maker's chayns SDK (not available): the call that sets up a new Vians BLE lock; its result reports progress, keys or the error.
package com.Renrivo.android.chayns.calls.action.general;

/** Assembles (registers and pairs) a Vians lock. */
public class AssembleViansLockCall {
    public String callingCode;
    public String lockId;
    public String lockName;

    /** One progress report of the assembly. */
    public static class AssembleViansLockResult {
        private int progressType;
        private BleLockException lockException;
        private String unlockKey;
        private String authKey;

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

        public String getUnlockKey() {
            return unlockKey;
        }

        public void setUnlockKey(String unlockKey) {
            this.unlockKey = unlockKey;
        }

        public String getAuthKey() {
            return authKey;
        }

        public void setAuthKey(String authKey) {
            this.authKey = authKey;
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

        /** The error of a failed assembly: its numeric type and a message (sent to the page). */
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
