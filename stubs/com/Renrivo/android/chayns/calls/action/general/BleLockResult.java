// Stand-in for the maker's chayns SDK (not available): one progress report of a BLE lock call (lock action, lock assembly): its progress type and, on failure, the error.
package com.Renrivo.android.chayns.calls.action.general;

/** A BLE lock call's progress report; E is the call's own error type. */
public class BleLockResult<E extends CallException> {
    private int progressType;
    private E lockException;

    public int getProgressType() {
        return progressType;
    }

    public void setProgressType(int progressType) {
        this.progressType = progressType;
    }

    public E getLockException() {
        return lockException;
    }

    public void setLockException(E lockException) {
        this.lockException = lockException;
    }
}
