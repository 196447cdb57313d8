// Stand-in for the Facebook SDK (com.facebook.android:facebook-login; it needs the Facebook app or servers): logs in with read or publish permissions, answered by the stand-in provider (standin.SignInAnswers "facebook").
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import standin.SignInAnswers;

/**
 * A login is answered on the main thread to the callback registered last: on success the token
 * for the answer's user becomes current, holding the permissions granted before plus
 * public_profile and the requested ones; cancel and error leave the current token as it is.
 */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private final Handler main = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * The manager is ignored here; in the SDK the callback is reached through it from the login
     * screen's result.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Accepts any permissions; the SDK throws a FacebookException when a read login is given a
     * publish permission.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    /**
     * The SDK throws here for a read permission; this stub takes any.
     */
    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private void logIn(final Activity activity, final Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        final SignInAnswers.Answer answer = SignInAnswers.get("facebook");
        main.post(() -> {
            if (answer.kind == SignInAnswers.Kind.SUCCESS) {
                AccessToken old = AccessToken.getCurrentAccessToken();
                Set<String> granted = new HashSet<>();
                if (old != null && answer.token != null && answer.token.equals(old.getToken())) {
                    granted.addAll(old.getPermissions());
                }
                granted.add("public_profile");
                if (permissions != null) {
                    granted.addAll(permissions);
                }
                AccessToken token = new AccessToken(answer.token, appId(activity), answer.userId, granted, null, null, null, null);
                AccessToken.setCurrentAccessToken(token);
                Profile.fetchProfileForCurrentAccessToken();
                if (target != null) {
                    // Nothing is ever reported denied here.
                    target.onSuccess(new LoginResult(token, permissions != null ? new HashSet<>(permissions) : new HashSet<>(), new HashSet<>()));
                }
            } else if (answer.kind == SignInAnswers.Kind.ERROR) {
                if (target != null) {
                    target.onError(new FacebookException(answer.error));
                }
            } else if (target != null) {
                target.onCancel();
            }
        });
    }

    private static String appId(Activity activity) {
        if (activity == null) {
            return null;
        }
        int id = activity.getResources().getIdentifier("facebook_app_id", "string", activity.getPackageName());
        return id != 0 ? activity.getString(id) : null;
    }
}
