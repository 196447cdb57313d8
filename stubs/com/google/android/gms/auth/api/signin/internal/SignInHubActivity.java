// Stand-in for Google sign-in (com.google.android.gms:play-services-auth; it needs Play services and a Google account): the provider's sign-in screen, which answers at once with the answer set up in standin.SignInAnswers ("google").
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;

import standin.SignInAnswers;

/**
 * Finishes as soon as it is created, with RESULT_OK and the account of a successful answer, or
 * RESULT_CANCELED and the status of a cancelled or failed one. The id token is issued only when
 * the sign-in asked for one (a server client id); the e-mail only when asked for and the user id is an address.
 */
public class SignInHubActivity extends Activity {
    public static final String EXTRA_SERVER_CLIENT_ID = "googleSignInServerClientId";
    public static final String EXTRA_REQUEST_EMAIL = "googleSignInRequestEmail";
    public static final String EXTRA_STATUS_CODE = "googleSignInStatusCode";
    public static final String EXTRA_STATUS_MESSAGE = "googleSignInStatusMessage";
    public static final String EXTRA_ID = "googleSignInAccountId";
    public static final String EXTRA_ID_TOKEN = "googleSignInIdToken";
    public static final String EXTRA_EMAIL = "googleSignInEmail";
    public static final String EXTRA_DISPLAY_NAME = "googleSignInDisplayName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        SignInAnswers.Answer answer = SignInAnswers.get("google");
        Intent result = new Intent();
        switch (answer.kind) {
            case SUCCESS:
                result.putExtra(EXTRA_STATUS_CODE, 0);
                result.putExtra(EXTRA_ID, answer.userId);
                result.putExtra(EXTRA_DISPLAY_NAME, answer.userName);
                // The id token here is the answer's token as it stands; the real one is a signed
                // JWT issued for the server client id.
                if (request != null && request.getStringExtra(EXTRA_SERVER_CLIENT_ID) != null) {
                    result.putExtra(EXTRA_ID_TOKEN, answer.token);
                }
                // The e-mail here is the user id when it looks like an address; the real sign-in
                // returns the account's own e-mail.
                if (request != null && request.getBooleanExtra(EXTRA_REQUEST_EMAIL, false) && answer.userId != null && answer.userId.contains("@")) {
                    result.putExtra(EXTRA_EMAIL, answer.userId);
                }
                setResult(RESULT_OK, result);
                break;
            case ERROR:
                result.putExtra(EXTRA_STATUS_CODE, GoogleSignInStatusCodes.SIGN_IN_FAILED);
                result.putExtra(EXTRA_STATUS_MESSAGE, answer.error);
                setResult(RESULT_CANCELED, result);
                break;
            default:
                result.putExtra(EXTRA_STATUS_CODE, GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
                result.putExtra(EXTRA_STATUS_MESSAGE, "Sign-in cancelled");
                setResult(RESULT_CANCELED, result);
                break;
        }
        finish();
    }
}
