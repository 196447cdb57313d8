/*
 * Holds the page-side state of one web view. This state is the callbacks the page registered,
 * keyed by ChaynsWebViewCallback, its error listeners, and the options its calls set (watchdog,
 * upload, NFC, GPS, login and Facebook data). Building an instance links it both ways: the
 * constructor stores the view and sets itself as the view's calls. Most methods read or write one
 * field or forward to the view. checkAccessTokenChange compares the LoginManager's current web
 * token with the one remembered at build time or at the last change. Scan results are routed to
 * whichever concrete web view type it wraps.
 */
package com.Renrivo.android.slitte.web;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.BluetoothManagerOld;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.widgets.CounterFab;
import com.facebook.CallbackManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The page side of one chayns web view ({@link IChaynsWebView}): built by each web view around
 * itself and handed to the call factories and, as {@link com.Renrivo.android.chayns.calls.data.ICallsWebview},
 * to the calls interfaces, which register the page's JavaScript objects on {@link #getWebView()}
 * and route each call to the factories. It stores the callbacks the page registered and the state
 * its calls set.
 */
public class ChaynsCallsImpl implements IChaynsWebView {

    private final BaseChaynsWebView webView;
    private final Activity activity;
    private final Tab tab;
    /**
     * May be null; hideFabButton checks for that.
     */
    private final CounterFab fabButton;
    private final IChaynsWebView.CallBridge callBridge;

    /** Guarded by itself: events fire callbacks from other threads than the calls register them. */
    private final Map<ChaynsWebViewCallback, IValueCallback<?>> callbacks = new EnumMap<>(ChaynsWebViewCallback.class);
    /**
     * getErrorListener returns this map as is, so callers add and remove listeners on this same
     * map; no lock is taken for it here.
     */
    private final Map<String, Callback<AddErrorListenerCall.AddErrorListenerCallResponse>> errorListener = new HashMap<>();

    /**
     * The fields below start at the Java defaults of null, false or 0 until a setter writes them.
     */
    private WatchDogOptions watchDogOptions;
    private boolean choosePicture;
    private String fileUploadServerUrl;
    private UploadImageCall.Options imageOptions;
    private String nfcSilentDisconnectCallback;
    private int nfcRecognitionInterval;
    private boolean nfcRecognitionVibrate;
    private boolean gpsScanning;
    private String tobitLoginExtraParams;
    private CallbackManager facebookCallbackManager;
    private ArrayList<String> fbPermissions;
    /** The web token the page was last told of (or had when the view was built). */
    private String lastWebToken;

    public ChaynsCallsImpl(BaseChaynsWebView webView, Activity activity, Tab tab, CounterFab fabButton,
                           IChaynsWebView.CallBridge callBridge) {
        this.webView = webView;
        this.activity = activity;
        this.tab = tab;
        this.fabButton = fabButton;
        this.callBridge = callBridge;
        // The token is taken at build time, so a token already present then is not reported as a
        // change by checkAccessTokenChange.
        this.lastWebToken = currentWebToken();
        // This runs last in the constructor, so every field is set by the time the view can reach
        // this object through sendQRScannerResult.
        webView.setCalls(this);
    }

    private static String currentWebToken() {
        // With no LoginManager instance the token is null, and checkAccessTokenChange compares
        // that like any other value.
        LoginManager loginManager = LoginManager.Companion.getInstance();
        return loginManager != null ? loginManager.getWebToken() : null;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public Tab getTab() {
        return tab;
    }

    @Override
    public void setCallback(ChaynsWebViewCallback type, IValueCallback<?> callback) {
        // Every access to callbacks goes through this monitor, because the EnumMap itself is not
        // synchronized.
        synchronized (callbacks) {
            // A later call for the same slot replaces the earlier callback. A null callback is
            // stored too, and then hasCallback and getCallback treat the slot as empty.
            callbacks.put(type, callback);
        }
    }

    @Override
    public boolean hasCallback(ChaynsWebViewCallback type) {
        synchronized (callbacks) {
            return callbacks.get(type) != null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public IValueCallback<Object> getCallback(ChaynsWebViewCallback type) {
        synchronized (callbacks) {
            // This is an unchecked cast. The stored callback keeps the value type it was
            // registered with, but callers pass it an Object, so a value of another type fails
            // only when the callback uses it.
            return (IValueCallback<Object>) callbacks.get(type);
        }
    }

    @Override
    public void removeCallback(ChaynsWebViewCallback type) {
        synchronized (callbacks) {
            callbacks.remove(type);
        }
    }

    @Override
    public void removeCallbacks() {
        synchronized (callbacks) {
            callbacks.clear();
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        webView.setBackgroundColor(color);
    }

    @Override
    public int getOverScrollMode() {
        return webView.getOverScrollMode();
    }

    @Override
    public void setOverScrollMode(int mode) {
        webView.setOverScrollMode(mode);
    }

    /** A game page keeps the screen on while it runs. */
    @Override
    public void enabledFTLGame(boolean enabled) {
        webView.setKeepScreenOn(enabled);
    }

    @Override
    public void enableBluetoothScan(boolean enabled) {
        // Forwards to the single BluetoothManagerOld instance, so the scan is not tied to this
        // view.
        if (enabled) {
            BluetoothManagerOld.getInstance().startScan();
        } else {
            BluetoothManagerOld.getInstance().stopScan();
        }
    }

    @Override
    public WatchDogOptions getWatchDogOptions() {
        return watchDogOptions;
    }

    @Override
    public void setWatchDog(WatchDogOptions options) {
        watchDogOptions = options;
    }

    @Override
    public boolean checkAccessTokenChange() {
        String webToken = currentWebToken();
        // Objects.equals treats two null tokens as equal, so a user who stays logged out is no
        // change. Example: token "A" at build and "B" now; lastWebToken becomes "B", the callback
        // gets "B" and the method returns true. The next call sees "B" again and returns false.
        if (Objects.equals(webToken, lastWebToken)) {
            return false;
        }
        // The new token is remembered before the callback check. A change that arrives while the
        // page has no callback is therefore not reported later, when one is registered; the method
        // returns false in that case.
        lastWebToken = webToken;
        IValueCallback<Object> callback = getCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE);
        if (callback == null) {
            return false;
        }
        // getCallback has already released the lock, so the callback runs unlocked on the caller's
        // thread.
        callback.callback(webToken);
        return true;
    }

    @Override
    public boolean isChoosePicture() {
        return choosePicture;
    }

    @Override
    public void setIsChoosePicture(boolean choosePicture) {
        this.choosePicture = choosePicture;
    }

    @Override
    public String getFileUploadServerUrl() {
        return fileUploadServerUrl;
    }

    @Override
    public void setFileUploadServerUrl(String url) {
        fileUploadServerUrl = url;
    }

    @Override
    public UploadImageCall.Options getImageOptions() {
        return imageOptions;
    }

    @Override
    public String getNFCSilentDisconnectCallback() {
        return nfcSilentDisconnectCallback;
    }

    @Override
    public void setNFCSilentDisconnectCallback(String callback) {
        nfcSilentDisconnectCallback = callback;
    }

    @Override
    public int getNfcRecognitionInterval() {
        return nfcRecognitionInterval;
    }

    @Override
    public boolean getNfcRecognitionVibrate() {
        return nfcRecognitionVibrate;
    }

    @Override
    public boolean isGPSScanning() {
        return gpsScanning;
    }

    @Override
    public void stopLiveGeoLocation() {
        // Only clears the flag that isGPSScanning reports.
        gpsScanning = false;
    }

    @Override
    public Map<String, Callback<AddErrorListenerCall.AddErrorListenerCallResponse>> getErrorListener() {
        return errorListener;
    }

    @Override
    public void hideFabButton() {
        // A view built without a floating action button has a null fabButton, and then this does
        // nothing.
        if (fabButton != null) {
            fabButton.setVisibility(View.GONE);
        }
    }

    /**
     * Each state goes to the page's ON_TAPP_VISIBILITY_CHANGED callback in turn; without a state
     * the tapp is being left ({@link ChaynsWebView#JS_PARAMS_ON_LEAVE}).
     */
    @Override
    public void tappVisibilityChanged(String... states) {
        // Nothing is sent when the page has registered no visibility callback.
        IValueCallback<Object> callback = getCallback(ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED);
        if (callback == null) {
            return;
        }
        // A null or empty array means the tapp is being left. For example, tappVisibilityChanged()
        // sends JS_PARAMS_ON_LEAVE once, while tappVisibilityChanged("onLoad", "onFocus") calls
        // back twice in that order.
        if (states == null || states.length == 0) {
            callback.callback(ChaynsWebView.JS_PARAMS_ON_LEAVE);
            return;
        }
        for (String state : states) {
            callback.callback(state);
        }
    }

    @Override
    public void setTobitLoginExtraParams(String extraParams) {
        tobitLoginExtraParams = extraParams;
    }

    @Override
    public CallbackManager getFacebookCallbackManager() {
        // The manager is created on first use and then kept, so every login flow of this page
        // shares one manager.
        if (facebookCallbackManager == null) {
            facebookCallbackManager = CallbackManager.Factory.create();
        }
        return facebookCallbackManager;
    }

    @Override
    public ArrayList<String> getFBPermissions() {
        return fbPermissions;
    }

    @Override
    public void setFBPermissions(ArrayList<String> permissions) {
        fbPermissions = permissions;
    }

    @Override
    public void sendQRScannerResult(String result) {
        // Same as passing a null location.
        sendQRScannerResult(result, null);
    }

    /** The view of this page delivers the result the way it does for its own scans. */
    @Override
    public void sendQRScannerResult(String result, RequestGeoLocationCall.GeoLocation location) {
        // Only these three view types have fireQRCodeResult; for any other BaseChaynsWebView
        // subclass the result goes nowhere.
        if (webView instanceof ChaynsWebView) {
            ((ChaynsWebView) webView).fireQRCodeResult(result, location);
        } else if (webView instanceof ChaynsLocationWebView) {
            ((ChaynsLocationWebView) webView).fireQRCodeResult(result, location);
        } else if (webView instanceof ChaynsCodesWebView) {
            ((ChaynsCodesWebView) webView).fireQRCodeResult(result, location);
        }
    }
}
