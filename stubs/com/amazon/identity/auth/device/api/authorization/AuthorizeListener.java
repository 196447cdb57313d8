// Stand-in for Login with Amazon (a jar download, not served by the registry; it needs Amazon servers): receives the outcome of an interactive sign-in, cancellation included.
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public abstract class AuthorizeListener implements Listener<AuthorizeResult, AuthError> {
    public abstract void onCancel(AuthCancellation cancellation);
}
