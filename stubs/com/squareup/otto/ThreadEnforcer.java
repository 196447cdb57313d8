// Stand-in for Otto (com.squareup:otto, not served by the registry): the thread rule a Bus checks on every call.
package com.squareup.otto;

import android.os.Looper;

public interface ThreadEnforcer {
    void enforce(Bus bus);

    /** Allows calls from any thread. */
    ThreadEnforcer ANY = bus -> {
    };

    /** Allows calls from the main thread only. */
    ThreadEnforcer MAIN = bus -> {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Event bus " + bus + " accessed from non-main thread " + Looper.myLooper());
        }
    };
}
