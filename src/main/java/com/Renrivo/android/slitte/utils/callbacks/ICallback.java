/*
 * A single no-argument method, so a lambda can serve as the callback.
 */
package com.Renrivo.android.slitte.utils.callbacks;

/**
 * Called once when a step is done.
 */
public interface ICallback {
    void callback();
}
