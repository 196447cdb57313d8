/*
 * One-method callback; the step's owner calls it once it knows the outcome.
 */
package com.Renrivo.android.slitte.data.model;

/**
 * Gets whether a step (e.g. a permission request) was granted.
 */
public interface ICallback {
    void callback(boolean granted);
}
