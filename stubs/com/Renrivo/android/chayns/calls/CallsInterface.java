// Stand-in for the maker's chayns SDK (not available): the base of the JavaScript objects through which a page makes its calls.
package com.Renrivo.android.chayns.calls;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.ICallsWebview;

/**
 * Adds itself to the call wrapper's web view as window.&lt;name&gt;; the page calls
 * window.&lt;name&gt;.chaynsCall(json) and gets the answer through the call's callback function.
 */
public abstract class CallsInterface {
    private final All calls;
    private final ICallsWebview webview;

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    protected CallsInterface(All calls, ICallsWebview webview, String name) {
        this.calls = calls;
        this.webview = webview;
        WebView view = webview.getWebView();
        if (view != null) {
            view.addJavascriptInterface(this, name);
        }
    }

    /**
     * One call of the page (see {@link All#handleCall}).
     *
     * @return false when the call could not be read or has no handler
     */
    @JavascriptInterface
    public boolean chaynsCall(String json) {
        return calls != null && calls.handleCall(webview, json);
    }
}
