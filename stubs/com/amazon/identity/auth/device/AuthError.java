// Stand-in for Login with Amazon (a jar download, not served by the registry; it needs Amazon servers): an error of an authorization call.
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
    public AuthError(String message) {
        super(message);
    }
}
