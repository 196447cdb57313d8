// Stand-in for the Facebook SDK (com.facebook.android:facebook-login; it needs the Facebook app or servers): Graph requests for the friends list and a feed post, answered for the stand-in provider's user (no network).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import standin.SignInAnswers;

/**
 * Answers as the Graph API does for the user of the stand-in provider (standin.SignInAnswers
 * "facebook"), who has no friends known here: a token the provider did not issue gets error 190,
 * a request without its permission (user_friends, publish_actions) error 200. Callbacks run on the
 * main thread.
 */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final JSONObject graphObject;
    private final String permission;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, String permission, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.graphObject = graphObject;
        this.permission = permission;
        this.callback = callback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", null, "user_friends", response -> {
            JSONArray data = null;
            if (response.getJSONObject() != null) {
                data = response.getJSONObject().optJSONArray("data");
            }
            if (callback != null) {
                callback.onCompleted(data, response);
            }
        });
    }

    public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, Callback callback) {
        return new GraphRequest(accessToken, graphPath, graphObject, "publish_actions", callback);
    }

    /**
     * The parameters are stored but answer() never reads them, while the Graph API uses them (for
     * example a fields list).
     */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public void executeAsync() {
        // Built on the calling thread without any network; the SDK sends the request on a
        // background thread.
        final GraphResponse response = answer();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse answer() {
        SignInAnswers.Answer user = SignInAnswers.get("facebook");
        if (accessToken == null || user.kind != SignInAnswers.Kind.SUCCESS || user.token == null || !user.token.equals(accessToken.getToken())) {
            return new GraphResponse(null, new FacebookRequestError(190, "OAuthException", "Invalid OAuth access token."));
        }
        if (!accessToken.getPermissions().contains(permission)) {
            return new GraphResponse(null, new FacebookRequestError(200, "OAuthException", "(#200) Requires " + permission + " permission"));
        }
        try {
            JSONObject json = new JSONObject();
            // With no graph object the friends answer is given, an empty list and total_count 0,
            // where the Graph API lists the friends who use the app.
            if (graphObject == null) {
                json.put("data", new JSONArray());
                json.put("summary", new JSONObject().put("total_count", 0));
            } else {
                json.put("id", user.userId + "_" + UUID.randomUUID().toString().replace("-", ""));
            }
            return new GraphResponse(json, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(1, "JSONException", e.getMessage()));
        }
    }
}
