// Stand-in for Login with Amazon (a jar download, not served by the registry; it needs Amazon servers): receives the outcome of a call.
package com.amazon.identity.auth.device.api;

public interface Listener<T, U extends Throwable> {
    void onSuccess(T result);

    void onError(U error);
}
