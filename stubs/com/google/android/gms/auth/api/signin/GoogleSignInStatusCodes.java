// Stand-in for Google sign-in (com.google.android.gms:play-services-auth; it needs Play services and a Google account): the status codes of a sign-in that did not succeed.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {
    public static final int SIGN_IN_FAILED = 12500;
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInStatusCodes() {
    }
}
