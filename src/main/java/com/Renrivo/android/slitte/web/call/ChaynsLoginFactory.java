/*
 * Bridges login requests from a web view to the app-wide LoginManager singleton. Each call either
 * forwards straight to LoginManager or first stores the page's callback on the web view under a
 * ChaynsWebViewCallback key and then starts a flow whose result later comes back through that key.
 * Many operations act only when the web view's hosting activity is a specific type and otherwise
 * do nothing. Both logout paths first log diagnostic data about the current tab, site and person,
 * and catch any failure there so the logout itself still runs.
 */
package com.Renrivo.android.slitte.web.call;

import android.text.TextUtils;

import com.Renrivo.android.chayns.api.models.LocationSettings;
import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.LoginFactory;
import com.Renrivo.android.sdk.login.LoginTypes;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.TobitLoginActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.model.AccessToken;
import com.Renrivo.android.slitte.data.model.GlobalInformation;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogstashData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class ChaynsLoginFactory implements LoginFactory {
    private final static String TAG = ChaynsLoginFactory.class.getName();

    /**
     * The only state this class holds. It supplies the hosting activity, the Facebook callback
     * manager and permissions, and the registry where callbacks are stored by key.
     */
    private final IChaynsWebView webView;

    public ChaynsLoginFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public void renewTobitAccessToken() {
        LoginManager.Companion.getInstance().renewWebToken(true);
    }

    @Override
    public void silentFacebookConnect() {
        // The silent connect runs only when hosted by TobitLoginActivity; any other host makes
        // this a no-op. The null last argument means no callback is passed for the result.
        if (webView.getActivity() != null && webView.getActivity() instanceof TobitLoginActivity) {
            LoginManager.Companion.getInstance().silentFacebookConnect(webView.getActivity(), webView.getFacebookCallbackManager(), webView.getFBPermissions(), null);
        }
    }

    @Override
    public boolean isLoggedIn() {
        return LoginManager.Companion.getInstance().isLoggedIn();
    }

    @Override
    public boolean isFBLoggedIn() {
        return LoginManager.Companion.getInstance().isFBLoggedIn();
    }

    @Override
    public void requestPermissions(String extraParams, ArrayList<String> permissions, final Callback<Boolean> callback) {
        // The extra params are stored on the web view before the permission flow starts, and the
        // Callback is adapted to an IValueCallback through a method reference.
        webView.setTobitLoginExtraParams(extraParams);
        // The permission result comes back as OnRequestPermissionsChangedEvent to REQUEST_PERMISSION.
        webView.setCallback(ChaynsWebViewCallback.REQUEST_PERMISSION, (IValueCallback<Boolean>) callback::callback);
        LoginManager.Companion.getInstance().requestPermissions(webView.getActivity(), webView.getFacebookCallbackManager(), permissions);
    }

    @Override
    public void facebookLogin(String extraParams, ArrayList<String> permissions, final Callback<Object> callback) {
        // Unlike login, this overwrites the stored extra params even when extraParams is null.
        webView.setTobitLoginExtraParams(extraParams);
        webView.setCallback(ChaynsWebViewCallback.LOGIN, callback::callback);
        LoginManager.Companion.getInstance().login(webView.getActivity(), false, LoginTypes.Facebook, permissions);
    }

    @Override
    public void login(String extraParams, final Callback<Object> callback) {
        // A null extraParams leaves whatever params were stored earlier untouched.
        if(extraParams != null) {
            webView.setTobitLoginExtraParams(extraParams);
        }
        webView.setCallback(ChaynsWebViewCallback.LOGIN, callback::callback);
        // With force login enabled, no login is started here, but the callback stays registered
        // under LOGIN.
        if(!SettingsManager.getINSTANCE().isForceLogin()) {
            LoginManager.Companion.getInstance().login(webView.getActivity(), false);
        }
    }

    @Override
    public void logout() {

        // ############################################# LOG START
        try {

            LogstashData dataPayload = new LogstashData();

            // Tab and site details are collected only in the chayns app with a live
            // SlitteActivity. If the bottom navigation view is null, only the tab index is left
            // out.
            if (SlitteApp.Companion.isChaynsApp() && SlitteActivity.getInstance() != null) {
                if (SlitteActivity.getInstance().getCustomBottomNavigationView() != null) {
                    dataPayload.add("currentTabIndex", SlitteActivity.getInstance().getCustomBottomNavigationView().getCurrentTabIndex());
                }
                dataPayload.add("lastSavedSiteId", SlitteActivity.getInstance().getCurrentSiteId());
                dataPayload.add("isChaynsSiteViewCreated", SlitteActivity.getInstance().isChaynsSiteViewCreated());
            }

            // When no person id is known, an explicit null "PersonId" entry is logged so the
            // missing id is visible in the log.
            if (LoginManager.Companion.getInstance() != null && LoginManager.Companion.getInstance().getPersonID() != null) {
                dataPayload.setPersonId(LoginManager.Companion.getInstance().getPersonID());
            } else {
                dataPayload.add("PersonId", null);
            }

            Log.i(TAG, "logout", dataPayload);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "logout Log exception");
        }
        // ############################################# LOG END

        LoginManager.Companion.getInstance().logout(true);
    }

    @Override
    public void openTobitSession(String sessionId, String sessionKey, String sessionToken) {
        if(webView.getActivity() instanceof TobitLoginActivity) {
            LoginManager.Companion.getInstance().openTobitSession(webView.getActivity(), sessionId, sessionKey, sessionToken);
        }
    }

    @Override
    public void registerAccessTokenChange(final Callback<Object> callback) {
        // The incoming value is ignored and replaced. Outside the chayns app the callback gets an
        // AccessToken built from the current web token, or null when there is none. In the chayns
        // app it gets GlobalInformation for this web view's tab.
        webView.setCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE, value -> {
            if(!SlitteApp.Companion.isChaynsApp()) {
                if (LoginManager.Companion.getInstance() != null && LoginManager.Companion.getInstance().getWebToken() != null) {
                    callback.callback(new AccessToken(LoginManager.Companion.getInstance().getWebToken()));
                } else {
                    callback.callback(null);
                }
            }else {
                callback.callback(new GlobalInformation(webView.getTab()));
            }
        });
    }

    @Override
    public void unregisterAccessTokenChange() {
        // Removes the wrapper that registerAccessTokenChange stored under the same key.
        webView.removeCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE);
    }

    /**
     * Collects the same log data as logout, but passes false to LoginManager.logout and includes
     * the exception in the error log.
     */
    @Override
    public void logoutUser() {

        // ############################################# LOG START
        try {

            LogstashData dataPayload = new LogstashData();

            if(SlitteApp.Companion.isChaynsApp() && SlitteActivity.getInstance() != null) {
                if(SlitteActivity.getInstance().getCustomBottomNavigationView() != null) {
                    dataPayload.add("currentTabIndex", SlitteActivity.getInstance().getCustomBottomNavigationView().getCurrentTabIndex());
                }
                dataPayload.add("lastSavedSiteId", SlitteActivity.getInstance().getCurrentSiteId());
                dataPayload.add("isChaynsSiteViewCreated", SlitteActivity.getInstance().isChaynsSiteViewCreated());
            }

            if(LoginManager.Companion.getInstance() != null && LoginManager.Companion.getInstance().getPersonID() != null) {
                dataPayload.setPersonId(LoginManager.Companion.getInstance().getPersonID());
            }else {
                dataPayload.add("PersonId", null);
            }

            Log.i(TAG, "logoutUser", dataPayload);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e, "logoutUser Log exception");
        }
        // ############################################# LOG END

        LoginManager.Companion.getInstance().logout(false);
    }

    @Override
    public void openOPMTapp(ArrayList<String> values) {
        // The incoming values are ignored. A fixed OnSelectTapEvent of type TAPPID is posted on
        // the event bus instead.
        EventBus.getInstance().post(new OnSelectTapEvent(-2, null, OnSelectTapEvent.TapEventType.TAPPID, false));
    }

    @Override
    public void authProviderLogin(AuthProvidersLoginCall.AuthProvider provider, Callback<Object> callback, String[] extraPermissions, boolean silent) {
        // Runs only for TobitLoginActivity, SlitteActivity or WebActivity hosts; for any other
        // host, or a null activity, the callback is never called.
        if (webView.getActivity() != null && (webView.getActivity() instanceof TobitLoginActivity || webView.getActivity() instanceof SlitteActivity || webView.getActivity() instanceof WebActivity)) {
            ArrayList<String> fbPermissions = webView.getFBPermissions();

            // The permission list starts from the web view's Facebook permissions, or an empty
            // list when those are null.
            if (fbPermissions == null) {
                fbPermissions = new ArrayList<>();
            }

            // Explicit extra permissions take precedence. For example, {"email"} is appended,
            // while a null or empty array falls back to the location settings' Facebook
            // permissions, if any.
            if (extraPermissions != null && extraPermissions.length > 0) {
                fbPermissions.addAll(Arrays.asList(extraPermissions));
            } else {
                LocationSettings locationSettings = SettingsManager.getINSTANCE().getLocationSettings();
                if (locationSettings != null && locationSettings.getFbPermissions().size() > 0) {
                    fbPermissions.addAll(locationSettings.getFbPermissions());
                }
            }

            // Only a non-silent Facebook login in the chayns app goes through
            // silentFacebookConnect with the merged permissions. Every other case uses
            // authProviderLogin, which does not receive the merged list.
            if (!silent && SlitteApp.Companion.isChaynsApp() && provider == AuthProvidersLoginCall.AuthProvider.Facebook) {
                LoginManager.Companion.getInstance().silentFacebookConnect(webView.getActivity(), webView.getFacebookCallbackManager(), fbPermissions, callback);
            } else {
                LoginManager.Companion.getInstance().authProviderLogin(webView.getActivity(), silent, provider, callback);
            }
        }

    }

    @Override
    public void chaynsLocationBrowserLogin() {
        // Re-login is delegated to SlitteActivity; other hosts are ignored.
        if (webView.getActivity() instanceof SlitteActivity) {
            ((SlitteActivity) webView.getActivity()).reLoginOnChaynsLocation();
        }
    }


    @Override
    public void notifyAutoLoginResult(boolean isSuccess) {
        // requireNonNull throws if no SlitteActivity instance exists, and a null or empty site id
        // ends the method early.
        String siteId = Objects.requireNonNull(SlitteActivity.getInstance()).getCurrentSiteId();

        if (TextUtils.isEmpty(siteId)) {
            return;
        }

        // After a successful auto-login, one enabled push entry is added for the site. An existing
        // entry is left as is, and a failed login changes nothing.
        if (isSuccess && !MyChaynsPushManager.getINSTANCE().isMyChaynsPushExist(siteId)) {
            MyChaynsPushContents contents = new MyChaynsPushContents();
            contents.setEnabled(true);
            contents.setSiteId(siteId);
            MyChaynsPushManager.getINSTANCE().addMyChaynsPushContents(new MyChaynsPushData(contents),null);
        }
    }

    @Override
    public void openTobitSession(String sessionId) {
        // The single-argument variant has the same host restriction and passes only the session
        // id.
        if (webView.getActivity() instanceof TobitLoginActivity) {
            LoginManager.Companion.getInstance().openTobitSession(sessionId);
        }
    }

    @Override
    public void registerDavidServerChange(Callback<Object> callback) {
        // Only the chayns app forwards anything: the changed value when logged in, null otherwise.
        // Outside the chayns app the callback is never called.
        webView.setCallback(ChaynsWebViewCallback.DAVID_SERVER_CHANGE, value -> {
            if (SlitteApp.Companion.isChaynsApp()) {
                if (LoginManager.Companion.getInstance() != null && LoginManager.Companion.getInstance().isLoggedIn()) {
                    callback.callback(value);
                } else {
                    callback.callback(null);
                }
            }
        });
    }
}
