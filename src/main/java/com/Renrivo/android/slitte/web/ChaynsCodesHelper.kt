/*
 * Injects the two API scripts into a page and passes scan results to the page's codes API. Both
 * work by building a small JavaScript string and running it with evaluateJavascript on the view's
 * UI thread. The script URLs come from string resources, with their URL parameters filled in by
 * SlitteURLHelper. Forwarding has an effect only after prepareCodesAPI has run and the scripts
 * have loaded, because the forwarding script does nothing while chaynsCodes is undefined.
 */
package com.Renrivo.android.slitte.web

import android.content.Context

import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.slitte.R
import com.google.gson.Gson
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

/**
 * The chayns codes API in a page: [prepareCodesAPI] adds the chayns API script and the codes API
 * script to the page, [forwardChaynsCode] hands a scanned code to that codes API, which resolves
 * the code and answers with chayns calls (open a site, a tapp, an action ...).
 */
object ChaynsCodesHelper {

    private val TAG = ChaynsCodesHelper::class.java.simpleName

    /** Name of the page function of the codes API that takes a scanned code. */
    private const val JS_FORWARD_CODE = "chaynsCodes.forwardCode"

    /**
     * One Gson instance serves every call; it turns URLs and results into JSON literals, which are
     * also valid JavaScript.
     */
    private val gson = Gson()

    @JvmStatic
    fun getChaynsAPIURL(context: Context): String =
            SlitteURLHelper.replaceURLParams(context.getString(R.string.chayns_api_url))

    @JvmStatic
    fun getChaynsCodesAPIUrl(context: Context): String =
            SlitteURLHelper.replaceURLParams(context.getString(R.string.chayns_codes_api_url))

    /**
     * Adds both scripts to the page of the web view; a script the page already has is not added
     * twice, so this may run after every page load.
     */
    @JvmStatic
    fun prepareCodesAPI(context: Context, webView: IChaynsWebView) {
        // Each URL is inserted as a JSON string, so quotes inside it cannot end the literal.
        // Setting async to false keeps dynamically added scripts in insertion order, so the codes
        // API script runs after the API script before it.
        val script = "(function() {" +
                "function add(src) {" +
                "if (document.querySelector('script[src=\"' + src + '\"]')) return;" +
                "var s = document.createElement('script'); s.src = src; s.async = false;" +
                "(document.head || document.documentElement).appendChild(s);" +
                "}" +
                "add(" + gson.toJson(getChaynsAPIURL(context)) + ");" +
                "add(" + gson.toJson(getChaynsCodesAPIUrl(context)) + ");" +
                "})()"
        // post runs the evaluation on the view's UI thread, as evaluateJavascript requires, even
        // when this is called from another thread.
        webView.webView.post { webView.webView.evaluateJavascript(script, null) }
    }

    /**
     * Hands a scan result (the scan response, a code action result or a plain text) as JSON to
     * the codes API of the page of [webView].
     */
    @JvmStatic
    fun forwardChaynsCode(context: Context, webView: IChaynsWebView, result: Any) {
        // A String result becomes a quoted JSON string and an object becomes its fields. For
        // example, the text ABC gives the script chaynsCodes.forwardCode("ABC").
        val json = gson.toJson(result)
        Log.v(TAG, "forwardChaynsCode", LogData().add("result", json))
        // The typeof guard turns the call into a no-op, instead of a ReferenceError, on a page
        // where the codes API has not loaded yet.
        val script = "if (typeof chaynsCodes !== 'undefined') { $JS_FORWARD_CODE($json); }"
        webView.webView.post { webView.webView.evaluateJavascript(script, null) }
    }
}
