/*
 * Wraps the Facebook Android SDK for login, permission requests, profile data, the friend list and
 * feed check-ins. It reads the SDK's current AccessToken and Profile each time rather than keeping
 * its own copies. Every login path runs through loginWithPermissions, which registers a result
 * callback on the supplied CallbackManager and then starts the SDK login. That manager must be fed
 * the activity results for the callback to fire. requestFriends and checkIn first check the
 * token's granted permissions, log in for a missing one and call themselves again once that login
 * succeeds. Graph errors are sorted by handleResponse into a small enum that decides whether such
 * a permission login is started.
 */
package com.Renrivo.android.sdk.login.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.Renrivo.android.sdk.login.events.OnLoginDoneEvent;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewFacebookManager {

    /**
     * Preference keys from which initAccessToken moves a saved token and user ID into the SDK.
     */
    public static final String              PREFERENCES_FACEBOOK_ID           = "facebook_id";
    public static final String              PREFERENCES_FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
    /**
     * Created lazily by getINSTANCE and reset to null by clearInstance, after which the next
     * getINSTANCE builds a fresh instance with no tracker.
     */
    private static       NewFacebookManager INSTANCE;
    private static final String             USER_POSTS_PERMISSION_PREFIX      = "post";
    private static final String             MANAGE_PERMISSION_PREFIX          = "manage";
    private static final String             PUBLISH_PERMISSION_PREFIX         = "publish";
    private static final String             OTHER_PUBLISH_PERMISSION_MANAGMENT = "ads_management";
    private static final String             OTHER_PUBLISH_PERMISSION_CREATE    = "create_event";
    private static final String             OTHER_PUBLISH_PERMISSION_EVENT     = "rsvp_event";

    /**
     * Set by startTracking; stopTracking can only stop the tracker from the most recent call.
     */
    private AccessTokenTracker m_accessTokenTracker;

    /**
     * Getting the only instance of the class
     *
     * @return returns the instance of the FacebookManager
     */
    public static NewFacebookManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new NewFacebookManager();
        }
        return INSTANCE;
    }

    /**
     * Clears the instance
     */
    public void clearInstance() {
        // Only drops the static reference; the SDK's token and profile, and any tracker already
        // running, are left as they are.
        INSTANCE = null;
    }

    public boolean isLoggedIn() {
        // Logged in simply means the SDK holds a current access token, regardless of which
        // permissions it carries.
        return AccessToken.getCurrentAccessToken() != null;
    }

    public void initAccessToken(final Context _context, final int _appId) {
        // The stored token is only applied when the SDK has no current token, so a live SDK
        // session is never overwritten by it.
        if (AccessToken.getCurrentAccessToken() == null) {
            final String oldSDKToken = Preferences.getPreference(_context, PREFERENCES_FACEBOOK_ACCESS_TOKEN, null);
            if (oldSDKToken != null) {
                final String facebookId = Preferences.getPreference(_context, PREFERENCES_FACEBOOK_ID, null);

                @SuppressWarnings("deprecation")
                final AccessToken token = new AccessToken(oldSDKToken, _context.getString(_appId), facebookId, null, null, null, null, null);
                AccessToken.setCurrentAccessToken(token);
                // Fetching the profile lets getFirstName and the other profile getters return
                // values after the token has been applied.
                Profile.fetchProfileForCurrentAccessToken();

                // Removing both keys makes the move one-shot; later calls find no stored token and
                // do nothing.
                Preferences.removePreference(_context, PREFERENCES_FACEBOOK_ID);
                Preferences.removePreference(_context, PREFERENCES_FACEBOOK_ACCESS_TOKEN);
            }
        }
    }


    public void startTracking(final ICallback _callback) {
        this.m_accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(final AccessToken _oldAccessToken, final AccessToken _currentAccessToken) {
                // The callback fires only when one token replaces another, not on first login (old
                // token null) or on logout (new token null).
                if (_oldAccessToken != null && _currentAccessToken != null && _callback != null) {
                    _callback.callback();
                }
            }
        };
    }

    public void stopTracking() {
        if (this.m_accessTokenTracker != null) {
            this.m_accessTokenTracker.stopTracking();
        }
    }

    public String getFirstName() {
        // Each profile getter returns null while the SDK has no current profile, for example
        // before login or before a profile fetch completes.
        return Profile.getCurrentProfile() != null ? Profile.getCurrentProfile().getFirstName() : null;
    }

    public String getLastName() {
        return Profile.getCurrentProfile() != null ? Profile.getCurrentProfile().getLastName() : null;
    }

    public String getProfilePicture() {
        @SuppressWarnings("deprecation")
        final String profilePictureUrl = Profile.getCurrentProfile() != null ? Profile.getCurrentProfile().getProfilePictureUri(100, 100).toString() : null;
        return profilePictureUrl;
    }

    public String getID() {
        return Profile.getCurrentProfile() != null ? Profile.getCurrentProfile().getId() : null;
    }

    public String getName() {
        return Profile.getCurrentProfile() != null ? Profile.getCurrentProfile().getName() : null;
    }

    public String getAccessToken() {
        return AccessToken.getCurrentAccessToken() != null ? AccessToken.getCurrentAccessToken().getToken() : null;
    }

    public void login(final Activity _activity, final CallbackManager _callbackManager) {
        this.login(_activity, _callbackManager, null);
    }

    public void login(final Activity _activity, final CallbackManager _callbackManager, final IValueCallback<Boolean> _callback) {
        this.loginWithPermissions(_activity, _callbackManager, null, null, new IValueCallback<Boolean>() {
            @Override
            public void callback(Boolean _success) {
                // Every login outcome, success or failure, is posted as an OnLoginDoneEvent on the
                // event bus before the optional callback runs.
                EventBus.getInstance().post(new OnLoginDoneEvent(_success));
                if (_callback != null) {
                    _callback.callback(_success);
                }
            }
        });
    }

    private void loginWithPermissions(final Activity _activity, final CallbackManager _callbackManager, final List<String> _readPermissions, final List<String> _publishPermissions, final IValueCallback<Boolean> _callback) {
        // A new callback is registered on each call. When both lists are non-null, a successful
        // read login chains a second call with the publish list alone, so the caller's callback
        // runs once, after the publish step.
        LoginManager.getInstance().registerCallback(_callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult _loginResult) {
                if (_readPermissions != null && _publishPermissions != null) {
                    NewFacebookManager.this.loginWithPermissions(_activity, _callbackManager, null, _publishPermissions, _callback);
                } else {
                    if (_callback != null) {
                        _callback.callback(true);
                    }
                }
            }

            @Override
            public void onCancel() {
                // Cancel and error both report false, so callers cannot tell them apart.
                if (_callback != null) {
                    _callback.callback(false);
                }
            }

            @Override
            public void onError(FacebookException _error) {
                if (_callback != null) {
                    _callback.callback(false);
                }
            }
        });
        //Request the requested permissions
        if (_readPermissions != null && _readPermissions.size() > 0) {
            LoginManager.getInstance().logInWithReadPermissions(_activity, _readPermissions);
        } else if (_publishPermissions != null && _publishPermissions.size() > 0) {
            LoginManager.getInstance().logInWithPublishPermissions(_activity, _publishPermissions);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(_activity, null);
        }
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    public void requestPermissions(final Activity _activity, final CallbackManager _callbackManager, final ArrayList<String> _permissions, final IValueCallback<Boolean> _callback) {
        if (_permissions != null && _permissions.size() > 0) {
            List<String> readPermissionList = null;
            List<String> publishPermissionList = null;

            // Already-granted permissions are dropped and the rest are split by
            // isPublishPermission, each list staying null until it gets an entry. For example,
            // ["email", "publish_actions"] with neither granted gives read ["email"] and publish
            // ["publish_actions"].
            for (int i = 0; i < _permissions.size(); i++) {
                if (!this.isPermissionGranted(_permissions.get(i))) {
                    if (this.isPublishPermission(_permissions.get(i))) {
                        if (publishPermissionList == null) {
                            publishPermissionList = new ArrayList<>();
                        }
                        publishPermissionList.add(_permissions.get(i));
                    } else {
                        if (readPermissionList == null) {
                            readPermissionList = new ArrayList<>();
                        }
                        readPermissionList.add(_permissions.get(i));
                    }
                }
            }
            // One combined login covers both lists; its single result is handed straight to the
            // caller's callback.
            if (readPermissionList != null || publishPermissionList != null) {
                this.loginWithPermissions(_activity, _callbackManager, readPermissionList, publishPermissionList, new IValueCallback<Boolean>() {
                    @Override
                    public void callback(Boolean _success) {
                        if (_callback != null) {
                            _callback.callback(_success);
                        }
                    }
                });
            } else if (_callback != null) { //permissions already granted... call callback with true
                _callback.callback(true);
            }
        } else if (_callback != null) { //no permissions requested... call callback with true
            _callback.callback(true);
        }
    }

    public void requestFriends(final Activity _activity, final CallbackManager _callbackManager, final boolean _withMe, final IValueCallback<JSONArray> _callback) {
        // Without user_friends, the else branch logs in for it and calls requestFriends again on
        // success; a failed login hands null to the callback.
        if (this.isPermissionGranted("user_friends")) {
            final GraphRequest.GraphJSONArrayCallback requestCallback = new GraphRequest.GraphJSONArrayCallback() {
                @Override
                public void onCompleted(JSONArray _jsonArray, GraphResponse _graphResponse) {
                    FACEBOOK_ERROR error = NewFacebookManager.this.handleResponse(_graphResponse);
                    if (error == FACEBOOK_ERROR.OK) {
                        // With _withMe, the current user's id and name are appended as one more
                        // entry in the array; a missing profile leaves that key out, because
                        // JSONObject.put with a null value removes the key.
                        if (_withMe && _jsonArray != null) {
                            JSONObject jsonFriend = new JSONObject();

                            try {
                                jsonFriend.put("id", NewFacebookManager.this.getID());
                            } catch (JSONException _e) {
                                _e.printStackTrace();
                            }
                            try {
                                jsonFriend.put("name", NewFacebookManager.this.getName());
                            } catch (JSONException _e) {
                                _e.printStackTrace();
                            }
                            _jsonArray.put(jsonFriend);
                        }
                        if (_callback != null) {
                            _callback.callback(_jsonArray);
                        }
                    } else {
                        // Only errors that handleResponse maps to a non-OK value start a
                        // user_friends login here; unmapped error codes count as OK and the array
                        // is passed on as received.
                        NewFacebookManager.this.loginWithPermissions(_activity, _callbackManager, Arrays.asList("user_friends"), null, new IValueCallback<Boolean>() {
                            @Override
                            public void callback(Boolean _success) {
                                if (_success) {
                                    NewFacebookManager.this.requestFriends(null, null, _withMe, _callback);
                                } else if (_callback != null) {
                                    _callback.callback(null);
                                }
                            }
                        });
                    }
                }
            };
            final GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), requestCallback);

            Bundle parameters = new Bundle();
            // Asks the Graph API for up to 5000 friends in a single page through the limit
            // parameter.
            parameters.putInt("limit", 5000);
            request.setParameters(parameters);
            // Runs asynchronously, so the callback above fires later, after this method has
            // returned.
            request.executeAsync();
        } else {
            this.loginWithPermissions(_activity, _callbackManager, Arrays.asList("user_friends"), null, new IValueCallback<Boolean>() {
                @Override
                public void callback(Boolean _success) {
                    if (_success) {
                        NewFacebookManager.this.requestFriends(null, null, _withMe, _callback);
                    } else if (_callback != null) {
                        _callback.callback(null);
                    }
                }
            });
        }
    }

    /**
     * Posts a check-in at _placeID to the user's feed and needs publish_actions. When that
     * permission is missing or the post fails with a permission error, publish login runs and the
     * check-in is retried. Other post errors and a failed login never invoke the callback.
     */
    public void checkIn(final Activity _activity, final CallbackManager _callbackManager, final String _placeID, final ICallback _callback) {
        if (this.isPermissionGranted("publish_actions")) {
            JSONObject jsonParams = new JSONObject();

            try {
                // The place ID is sent as the "place" field of the posted JSON body.
                jsonParams.put("place", _placeID);
            } catch (JSONException _e) {
                _e.printStackTrace();
            }

            final GraphRequest request = GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "me/feed", jsonParams, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse _graphResponse) {
                    FACEBOOK_ERROR error = NewFacebookManager.this.handleResponse(_graphResponse);
                    if (error == FACEBOOK_ERROR.OK) {
                        if (_callback != null && (_graphResponse == null || _graphResponse.getError() == null)) {
                            _callback.callback();
                        }
                    } else {
                        NewFacebookManager.this.loginWithPermissions(_activity, _callbackManager, null, Arrays.asList("publish_actions"), new IValueCallback<Boolean>() {
                            @Override
                            public void callback(Boolean _success) {
                                if (_success) {
                                    NewFacebookManager.this.checkIn(null, null, _placeID, _callback);
                                }
                            }
                        });
                    }
                }
            });
            request.executeAsync();


        } else {
            this.loginWithPermissions(_activity, _callbackManager, null, Arrays.asList("publish_actions"), new IValueCallback<Boolean>() {
                @Override
                public void callback(Boolean _success) {
                    if (_success) {
                        NewFacebookManager.this.checkIn(null, null, _placeID, _callback);
                    }
                }
            });
        }
    }

    /**
     * False when logged out or when the token has no permission set; otherwise an exact,
     * case-sensitive lookup in the granted set.
     */
    public boolean isPermissionGranted(final String _permission) {
        boolean isPermissionGranted = false;
        if (this.isLoggedIn()) {
            final Set<String> grantedPermissions = AccessToken.getCurrentAccessToken().getPermissions();
            isPermissionGranted = grantedPermissions != null ? grantedPermissions.contains(_permission) : false;
        }
        return isPermissionGranted;
    }

    private boolean isPublishPermission(final String _permission) {
        // The "publish" prefix test is case-sensitive and "manage" matches anywhere in the name,
        // while the three named permissions are compared ignoring case; null counts as a read
        // permission. For example, "manage_pages" and "publish_actions" count as publish and
        // "email" as read.
        return _permission != null ? (_permission.startsWith(PUBLISH_PERMISSION_PREFIX) || _permission.equalsIgnoreCase(OTHER_PUBLISH_PERMISSION_MANAGMENT) || _permission.equalsIgnoreCase(OTHER_PUBLISH_PERMISSION_CREATE) || _permission.contains(MANAGE_PERMISSION_PREFIX) ||
                _permission.equalsIgnoreCase(OTHER_PUBLISH_PERMISSION_EVENT)) : false;
    }

    /**
     * Maps a Graph error code to FACEBOOK_ERROR: 10 and 200 give PERMISSION_NOT_GRANTED and 190
     * gives APP_NOT_GRANTED. A null response, a response without an error, or any other code gives
     * OK. Callers compare only against OK, so either non-OK value starts the permission login.
     */
    private FACEBOOK_ERROR handleResponse(GraphResponse _graphResponse) {
        FACEBOOK_ERROR err = FACEBOOK_ERROR.OK;

        if (_graphResponse != null && _graphResponse.getError() != null) {
            int errorCode = _graphResponse.getError().getErrorCode();


            switch (errorCode) {
                case 10:
                case 200:
                    err = FACEBOOK_ERROR.PERMISSION_NOT_GRANTED;
                    break;

                case 190:
                    err = FACEBOOK_ERROR.APP_NOT_GRANTED;
                    break;
            }
        }
        return err;
    }

    private enum FACEBOOK_ERROR {
        OK,
        ACCESSTOKEN_INVALID,
        PERMISSION_NOT_GRANTED,
        APP_NOT_GRANTED
    }
}
