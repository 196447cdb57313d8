// Stand-in for the Facebook SDK (com.facebook.android:facebook-login; it needs the Facebook app or servers): an error of a Facebook login or request.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
