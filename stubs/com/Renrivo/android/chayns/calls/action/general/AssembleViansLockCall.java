// Stand-in for the maker's chayns SDK (not available): the call that sets up a new Vians BLE lock; its result reports progress, keys or the error.
package com.Renrivo.android.chayns.calls.action.general;

/** Assembles (registers and pairs) a Vians lock. */
public class AssembleViansLockCall {
    public String callingCode;
    public String lockId;
    public String lockName;

    /** One progress report of the assembly. */
    public static class AssembleViansLockResult extends BleLockResult<AssembleViansLockResult.BleLockException> {
        private String unlockKey;
        private String authKey;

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

        /** The error of a failed assembly. */
        public static class BleLockException extends CallException {
            public BleLockException(int exceptionType, String message) {
                super(exceptionType, message);
            }
        }
    }
}
