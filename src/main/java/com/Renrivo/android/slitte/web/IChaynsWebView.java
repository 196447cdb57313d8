/*
 * The interface the call handlers use to reach a page's host and state without knowing the
 * concrete view. It extends ICallsWebview, whose getWebView ChaynsCallsImpl answers with the
 * wrapped web view. The callback methods form a small registry keyed by ChaynsWebViewCallback:
 * setting replaces, getting returns null for an empty slot, and removeCallbacks empties every
 * slot. The nested CallBridge and AdContainerListener let hosts report where the floating action
 * button must go, and WatchDogOptions is an immutable value.
 */
package com.Renrivo.android.slitte.web;

import android.app.Activity;

import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.ICallsWebview;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.facebook.CallbackManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * The per-page side of a chayns web view that the call factories and the app work with: the
 * hosting activity and tab, the registry of callbacks a page has registered (one per
 * {@link ChaynsWebViewCallback} slot), and the page state those calls set (watchdog, picture
 * upload, NFC options, Facebook permissions ...). Implemented by {@link ChaynsCallsImpl}.
 */
public interface IChaynsWebView extends ICallsWebview {

    Activity getActivity();

    Tab getTab();

    /** Registers (or replaces) the page's callback for the slot. */
    void setCallback(ChaynsWebViewCallback type, IValueCallback<?> callback);

    /**
     * True only for a slot that holds a non-null callback.
     */
    boolean hasCallback(ChaynsWebViewCallback type);

    /** The page's callback for the slot, or null when none is registered. */
    IValueCallback<Object> getCallback(ChaynsWebViewCallback type);

    /**
     * Removing an empty slot does nothing.
     */
    void removeCallback(ChaynsWebViewCallback type);

    /** Drops every registered callback, e.g. when a new page starts. */
    void removeCallbacks();

    void setBackgroundColor(int color);

    int getOverScrollMode();

    void setOverScrollMode(int mode);

    void enabledFTLGame(boolean enabled);

    void enableBluetoothScan(boolean enabled);

    /**
     * Null until setWatchDog has been called.
     */
    WatchDogOptions getWatchDogOptions();

    void setWatchDog(WatchDogOptions options);

    /**
     * Fires the ACCESS_TOKEN_CHANGE callback when the user's web token differs from the one the
     * page last got.
     *
     * @return true when the page was told of a change (so it needs no reload)
     */
    boolean checkAccessTokenChange();

    boolean isChoosePicture();

    void setIsChoosePicture(boolean choosePicture);

    String getFileUploadServerUrl();

    void setFileUploadServerUrl(String url);

    UploadImageCall.Options getImageOptions();

    String getNFCSilentDisconnectCallback();

    void setNFCSilentDisconnectCallback(String callback);

    int getNfcRecognitionInterval();

    boolean getNfcRecognitionVibrate();

    boolean isGPSScanning();

    /**
     * Clears the flag that isGPSScanning reports.
     */
    void stopLiveGeoLocation();

    /** Error listeners of the page: a console error containing the key is reported to the value. */
    Map<String, Callback<AddErrorListenerCall.AddErrorListenerCallResponse>> getErrorListener();

    void hideFabButton();

    /** Tells the page that its tapp was shown or left ("onLoad", "onFocus", "onLeave"). */
    void tappVisibilityChanged(String... states);

    void setTobitLoginExtraParams(String extraParams);

    /**
     * Created on the first call; every later call returns that same instance.
     */
    CallbackManager getFacebookCallbackManager();

    ArrayList<String> getFBPermissions();

    void setFBPermissions(ArrayList<String> permissions);

    /** Hands a scan result (text, or null when the scan gave none) to the page. */
    void sendQRScannerResult(String result);

    /**
     * The location may be null, which is what the one-argument form passes.
     */
    void sendQRScannerResult(String result, RequestGeoLocationCall.GeoLocation location);

    /** The fragment hosting a web view: tells how far the floating action button must be lifted. */
    interface CallBridge {
        int getFABMargin();
    }

    /** The activity hosting web views: moves the floating action button when an ad container changes. */
    interface AdContainerListener {
        void recalculateFABMargin();
    }

    /** Options of a page's watchdog; an ongoing watchdog survives a new page start. */
    final class WatchDogOptions {
        /**
         * The field is final and has no setter, so an options object never changes; a page
         * switches ongoing by passing a new instance to setWatchDog.
         */
        private final boolean ongoing;

        public WatchDogOptions(boolean ongoing) {
            this.ongoing = ongoing;
        }

        public boolean isOngoing() {
            return ongoing;
        }
    }
}
