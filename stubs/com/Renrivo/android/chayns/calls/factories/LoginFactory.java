// Stand-in for the maker's chayns SDK (not available): what the app implements to answer the page's login calls; the router calls it.
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

/** Login, logout, sessions and access-token events for the page. */
public interface LoginFactory {
    void renewTobitAccessToken();

    void silentFacebookConnect();

    boolean isLoggedIn();

    boolean isFBLoggedIn();

    void requestPermissions(String extraParams, ArrayList<String> permissions, Callback<Boolean> callback);

    void facebookLogin(String extraParams, ArrayList<String> permissions, Callback<Object> callback);

    void login(String extraParams, Callback<Object> callback);

    void logout();

    void openTobitSession(String sessionId, String sessionKey, String sessionToken);

    void registerAccessTokenChange(Callback<Object> callback);

    void unregisterAccessTokenChange();

    void logoutUser();

    void openOPMTapp(ArrayList<String> values);

    void authProviderLogin(AuthProvidersLoginCall.AuthProvider provider, Callback<Object> callback, String[] extraPermissions, boolean silent);

    void chaynsLocationBrowserLogin();

    void notifyAutoLoginResult(boolean isSuccess);

    void openTobitSession(String sessionId);

    void registerDavidServerChange(Callback<Object> callback);
}
