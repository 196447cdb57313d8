// Stand-in for the Facebook SDK (com.facebook.android:facebook-login; it needs the Facebook app or servers): the error of a Graph request, with Facebook's error code.
package com.facebook;

public final class FacebookRequestError {
    private final int errorCode;

    /**
     * The type and the message are dropped here; the SDK keeps them.
     */
    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
