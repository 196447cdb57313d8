/*
 * Keeps at most one dialog. createWebDialog closes any open dialog first. It then builds a
 * ChaynsWebView inside a full-size overlay added to the activity's content view, subscribes to the
 * EventBus, and loads the dialog URL with the data as URL-encoded JSON after '#'. The dialog ends
 * in dismissWebViewDialog, reached from the page's close call, a tap on the overlay or the back
 * event. That method removes the views, destroys the web view, clears all state and unsubscribes
 * before it calls the callback. Page calls from the JavaScript thread and back events are posted
 * to mainHandler before they change anything.
 */
package com.Renrivo.android.slitte.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnBackPressedEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The app's web dialog (one at a time): a dialog page shown in a {@link ChaynsWebView} laid over
 * the activity's content. The page gets the dialog's data (title, message, buttons, list ...) as
 * JSON in the URL fragment and answers through the JavaScript object {@value #JS_INTERFACE_NAME}:
 * {@code close(resultJson)} closes the dialog and hands the result to the dialog's callback.
 * A dialog belongs to the tapp it was opened for; the activity hides it while another tapp is
 * shown and hands the back key to it ({@link OnBackPressedEvent}), which cancels it.
 */
public class WebDialog {

    private static final String TAG = WebDialog.class.getSimpleName();
    static final String JS_INTERFACE_NAME = "WebDialog";
    /** The result a dialog closed without an answer gives: no button (-1). */
    private static final String DEFAULT_RESULT = "{\"buttonType\":-1}";

    private static WebDialog instance;

    /**
     * Moves page and event calls onto the main thread, where views may be changed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    private String serverUrl;
    private FrameLayout overlay;
    private ChaynsWebView webViewDialog;
    /**
     * Cleared before it is called, so each dialog answers at most once.
     */
    private Callback<JsonObject> callback;
    /**
     * -1 means either no dialog, or a dialog opened without a tab.
     */
    private int currentTappId = -1;
    private boolean webDialogIsShown;
    /**
     * Tracks the EventBus subscription so it is registered once per dialog and unregistered on
     * close.
     */
    private boolean registered;

    /**
     * synchronized guards only the creation of the instance; the instance's methods take no lock.
     */
    public static synchronized WebDialog getInstance() {
        if (instance == null) {
            instance = new WebDialog();
        }
        return instance;
    }

    private WebDialog() {
    }

    public ChaynsWebView getWebViewDialog() {
        return webViewDialog;
    }

    /** True from {@link #createWebDialog} until the dialog is closed, also while it is hidden. */
    public boolean isWebDialogIsShown() {
        return webDialogIsShown;
    }

    /** The tapp the shown dialog belongs to, -1 for none. */
    public int getCurrentTappId() {
        return currentTappId;
    }

    /** Takes the dialog page's URL for the current site (its ##params## filled in). */
    public void setWebViewDialogServerUrl() {
        Context context = SlitteApp.Companion.getAppContext();
        String url = context != null ? context.getString(R.string.web_dialog_url) : null;
        // With no app context or resource text the URL stays null, and createWebDialog then logs
        // and returns.
        serverUrl = url != null ? SlitteURLHelper.replaceURLParams(url) : null;
    }

    /**
     * Shows a dialog page over the activity; a dialog still open is closed first (without
     * answer).
     *
     * @param activity             the activity to show it over
     * @param callback             gets the page's result (or the default result when cancelled)
     * @param fullscreen           the page fills the screen instead of a centered box
     * @param cancelOnTouchOutside a tap beside the box cancels the dialog
     * @param transparent          no dimmed background behind the box
     * @param tab                  the tapp the dialog belongs to, or null
     * @param dialogData           the dialog's content, sent to the page as JSON
     * @param url                  a dialog page to use instead of the site's, or null
     */
    public void createWebDialog(Activity activity, Callback<JsonObject> callback, boolean fullscreen,
                                boolean cancelOnTouchOutside, boolean transparent, Tab tab, Object dialogData,
                                String url) {
        if (activity == null) {
            return;
        }
        // The old dialog's callback is dropped unanswered, because resetWebDialogs passes
        // callCallback as false.
        resetWebDialogs();

        // A given url wins. Otherwise the site's URL is read on first need and cached in serverUrl
        // for later dialogs.
        if (url == null) {
            if (serverUrl == null) {
                setWebViewDialogServerUrl();
            }
            url = serverUrl;
        }
        if (url == null) {
            Log.w(TAG, "createWebDialog: no dialog page URL");
            return;
        }

        this.callback = callback;
        this.currentTappId = tab != null ? tab.getTappID() : -1;

        ChaynsWebView webView = new ChaynsWebView(activity, true);
        // Its client hides a new web view until a tapp placeholder fades out; a dialog has none.
        webView.setVisibility(View.VISIBLE);
        // Added before loading, so the page can call close as soon as its script runs.
        webView.addJavascriptInterface(new PageInterface(), JS_INTERFACE_NAME);
        webViewDialog = webView;

        overlay = new FrameLayout(activity);
        // An alpha of 0x80 out of 0xFF dims the content with roughly half-opaque black.
        overlay.setBackgroundColor(transparent ? Color.TRANSPARENT : Color.argb(0x80, 0, 0, 0));
        // The overlay is clickable even without a cancel listener, so taps beside the box do not
        // reach the views below.
        overlay.setClickable(true);
        if (cancelOnTouchOutside) {
            overlay.setOnClickListener(v -> {
                // The default answer comes first; the following dismiss then has no callback left
                // to answer a second time.
                returnDefaultValue();
                dismissWebViewDialog(null, false);
            });
        }
        FrameLayout.LayoutParams lp;
        if (fullscreen) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            // 24 dp in pixels; at a density of 2.0 that is a 48 px margin on each side.
            int margin = (int) (24 * activity.getResources().getDisplayMetrics().density);
            // A WRAP_CONTENT height with CENTER gravity lets the page's content height size the
            // box.
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            lp.setMargins(margin, margin, margin, margin);
        }
        overlay.addView(webView, lp);

        ViewGroup content = activity.findViewById(android.R.id.content);
        // android.R.id.content is the activity's content frame, so the overlay is drawn on top of
        // the whole screen content.
        content.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webDialogIsShown = true;
        if (!registered) {
            EventBus.getInstance().register(this);
            registered = true;
        }

        String json = gson.toJson(dialogData);
        String fragment;
        try {
            // URLEncoder writes a space as '+', which would stay '+' in a fragment, so it is
            // turned into %20. For example, {"title":"A B"} is sent as
            // %7B%22title%22%3A%22A%20B%22%7D.
            fragment = URLEncoder.encode(json, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not reached in practice.
            fragment = json;
        }
        Log.v(TAG, "createWebDialog", new LogData().add("url", url).add("tappId", currentTappId));
        webView.loadUrl(url + "#" + fragment);
    }

    /**
     * Closes the dialog.
     *
     * @param result       the page's answer
     * @param callCallback hand the answer to the dialog's callback
     */
    public void dismissWebViewDialog(JsonObject result, boolean callCallback) {
        // All state is cleared before the callback runs. A callback that opens another dialog
        // therefore starts from a clean state, and a second dismiss finds no callback.
        Callback<JsonObject> dialogCallback = callback;
        callback = null;
        // The parent check lets this run even after the overlay has been detached.
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        if (webViewDialog != null) {
            // The web view has already left the view tree with the overlay when it is destroyed
            // here.
            webViewDialog.destroy();
        }
        overlay = null;
        webViewDialog = null;
        webDialogIsShown = false;
        currentTappId = -1;
        if (registered) {
            try {
                // unregister throws IllegalArgumentException when the object is not subscribed;
                // that is ignored so closing goes on.
                EventBus.getInstance().unregister(this);
            } catch (IllegalArgumentException ignored) {
            }
            registered = false;
        }
        // With callCallback false, or after returnDefaultValue has taken the callback, the answer
        // is dropped.
        if (callCallback && dialogCallback != null) {
            dialogCallback.callback(result);
        }
    }

    /** Answers the open dialog's callback with the default result (no button); it stays open. */
    public void returnDefaultValue() {
        Callback<JsonObject> dialogCallback = callback;
        callback = null;
        if (dialogCallback != null) {
            // The default is parsed anew on each call, so every answer is a fresh JsonObject the
            // callback may change.
            dialogCallback.callback(JsonParser.parseString(DEFAULT_RESULT).getAsJsonObject());
        }
    }

    /** Closes any open dialog without an answer. */
    public void resetWebDialogs() {
        // All three are checked, so a partly built or hidden dialog is closed too.
        if (overlay != null || webViewDialog != null || webDialogIsShown) {
            dismissWebViewDialog(null, false);
        }
    }

    /** Shows or hides the open dialog (it stays open while hidden). */
    public void hideShowWebDialog(boolean show) {
        if (overlay != null) {
            // GONE hides the overlay and stops it taking taps while another tapp is shown; the web
            // view keeps its page.
            overlay.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** Back pressed while the dialog is open cancels it. */
    @Subscribe
    public void onBackPressedEvent(OnBackPressedEvent event) {
        // Delivered only while a dialog is open, since the subscription lasts from createWebDialog
        // to close. The work is posted because events may arrive off the main thread.
        mainHandler.post(() -> {
            returnDefaultValue();
            dismissWebViewDialog(null, false);
        });
    }

    /** What the dialog page calls. */
    private class PageInterface {
        @JavascriptInterface
        public void close(String resultJson) {
            // Null or unparsable text, or JSON that is not an object (getAsJsonObject then throws
            // an IllegalStateException, a RuntimeException), leaves result null. That null is
            // still passed to the callback.
            JsonObject result = null;
            try {
                if (resultJson != null) {
                    result = JsonParser.parseString(resultJson).getAsJsonObject();
                }
            } catch (RuntimeException e) {
                Log.w(TAG, e, "web dialog result is no JSON object");
            }
            final JsonObject dialogResult = result;
            // @JavascriptInterface methods run on a WebView background thread, so the close is
            // posted to the main thread.
            mainHandler.post(() -> dismissWebViewDialog(dialogResult, true));
        }
    }
}
