// Stand-in for Twitter Kit (com.twitter.sdk.android:twitter-core, not served and discontinued): signs a user in, answered by the stand-in provider (standin.SignInAnswers "twitter").
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import standin.SignInAnswers;

/**
 * The answer reaches the callback on the main thread. Success makes a session with the answer's
 * token (its secret is derived from the token, as a stand-in has no OAuth server to issue one)
 * and makes it the active session; cancel fails with the kit's cancel message.
 */
public class TwitterAuthClient {
    static final String CANCELED = "Authorization failed, request was canceled.";

    public int getRequestCode() {
        return TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE;
    }

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null.");
        }
        final SignInAnswers.Answer answer = SignInAnswers.get("twitter");
        // This stub answers at once without any screen, but Twitter Kit opens the Twitter app or a
        // web page and answers through onActivityResult.
        new Handler(Looper.getMainLooper()).post(() -> {
            switch (answer.kind) {
                case SUCCESS:
                    long userId;
                    try {
                        userId = Long.parseLong(answer.userId);
                    } catch (NumberFormatException | NullPointerException e) {
                        userId = answer.userId != null ? answer.userId.hashCode() & 0x7fffffffL : 0L;
                    }
                    TwitterSession session = new TwitterSession(
                            new TwitterAuthToken(answer.token, Integer.toHexString(answer.token != null ? answer.token.hashCode() : 0)),
                            userId, answer.userName);
                    TwitterCore.getInstance().getSessionManager().setActiveSession(session);
                    callback.success(new Result<>(session, null));
                    break;
                case ERROR:
                    callback.failure(new TwitterException("Authorize failed. " + answer.error));
                    break;
                default:
                    callback.failure(new TwitterException(CANCELED));
                    break;
            }
        });
    }

    /** The stand-in answers without a screen, so no activity result is its own. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
