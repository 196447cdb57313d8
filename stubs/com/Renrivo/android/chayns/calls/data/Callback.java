// Stand-in for the maker's chayns SDK (not available): the one-method answer callback handed to the app's factories.
package com.Renrivo.android.chayns.calls.data;

/**
 * Receives the answer of a call (or of a later event the page subscribed to).
 */
public interface Callback<T> {
    void callback(T value);
}
