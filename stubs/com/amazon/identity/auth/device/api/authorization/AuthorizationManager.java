// Stand-in for Login with Amazon (a jar download, not served by the registry; it needs Amazon servers): signs in with the answer of the stand-in provider (standin.SignInAnswers "amazon") and keeps the token until sign-out.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.UUID;

import standin.SignInAnswers;

/**
 * getToken answers with the token of the last successful sign-in, or with a result without token
 * when there is none. authorize answers to the listener registered on the request's context:
 * success (token, a new authorization code, the app's redirect address), cancel or error. All
 * answers come on the main thread.
 */
public final class AuthorizationManager {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Kept only in memory, so after a restart getToken finds no token here, unlike Login with
     * Amazon, which keeps the authorization on the device.
     */
    private static volatile AuthorizeResult cached;

    private AuthorizationManager() {
    }

    public static void getToken(Context context, Scope[] scopes, final Listener<AuthorizeResult, AuthError> listener) {
        final AuthorizeResult result = cached;
        MAIN.post(() -> listener.onSuccess(result != null ? result : new AuthorizeResult(null, null, null)));
    }

    /**
     * Ignores the request's scopes and shows no sign-in screen, unlike Login with Amazon.
     */
    public static void authorize(AuthorizeRequest request) {
        final AuthorizeListener listener = request.requestContext != null ? request.requestContext.getListener() : null;
        final String redirect = request.requestContext != null ? "amzn://" + request.requestContext.getPackageName() : null;
        final SignInAnswers.Answer answer = SignInAnswers.get("amazon");
        MAIN.post(() -> {
            if (answer.kind == SignInAnswers.Kind.SUCCESS) {
                AuthorizeResult result = new AuthorizeResult(answer.token, UUID.randomUUID().toString(), redirect);
                cached = result;
                if (listener != null) {
                    listener.onSuccess(result);
                }
            } else if (answer.kind == SignInAnswers.Kind.ERROR) {
                if (listener != null) {
                    listener.onError(new AuthError(answer.error));
                }
            } else if (listener != null) {
                listener.onCancel(new AuthCancellation("The user cancelled the operation."));
            }
        });
    }

    public static void signOut(Context context, final Listener<Void, AuthError> listener) {
        cached = null;
        MAIN.post(() -> listener.onSuccess(null));
    }
}
