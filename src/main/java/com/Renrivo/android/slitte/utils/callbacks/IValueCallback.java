/*
 * A single method taking the result, so a lambda can serve as the callback.
 */
package com.Renrivo.android.slitte.utils.callbacks;

/**
 * Called once with the result of a step.
 */
public interface IValueCallback<T> {
    void callback(T value);
}
