// Stand-in for Otto (com.squareup:otto, not served by the registry): the thread rule a Bus checks on every call.
package com.squareup.otto;

/**
 * This stub offers only ANY; Otto also has MAIN, which throws when a bus is used off the main
 * thread.
 */
public interface ThreadEnforcer {
    void enforce(Bus bus);

    /** Allows calls from any thread. */
    ThreadEnforcer ANY = bus -> {
    };
}
