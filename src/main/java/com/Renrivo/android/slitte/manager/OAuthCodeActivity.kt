/*
 * Shares one code-catching flow among the provider login activities. A WebView loads the URL from
 * the subclass's extra, and handleUrl inspects every navigation and every finished page. report
 * hands the first outcome to postResult and closes the activity. The reported flag makes sure the
 * outcome fires once, even when several callbacks see the ending URL.
 */
package com.Renrivo.android.slitte.manager

import android.annotation.SuppressLint
import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Base of the web logins of Apple, Instagram and PayPal: opens the provider's authorize page from
 * the intent extra and, once the redirect carries a code (or an error), reports it and closes.
 * Leaving with back reports a cancelled login.
 */
abstract class OAuthCodeActivity : Activity() {

    /** Name of the String extra holding the authorize URL. */
    protected abstract val urlExtra: String

    /** Posts the provider's logged-in event. */
    protected abstract fun postResult(accessCode: String?, canceled: Boolean)

    /**
     * Guards report, because back, both WebView callbacks and a missing URL can each try to end
     * the activity.
     */
    private var reported = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return handleUrl(request.url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                handleUrl(Uri.parse(url))
            }
        }
        setContentView(webView)
        val url = intent.getStringExtra(urlExtra)
        if (url == null) {
            // Without a URL the login counts as cancelled and the activity finishes at once.
            report(null, true)
            return
        }
        webView.loadUrl(url)
    }

    /** True when the URL ended the login (a code or an error came back). */
    private fun handleUrl(uri: Uri): Boolean {
        // Opaque URIs such as mailto: have no query, and getQueryParameter throws on them, so they
        // are left to the WebView.
        if (uri.isOpaque) {
            return false
        }
        val code = uri.getQueryParameter("code")
        if (!code.isNullOrEmpty()) {
            report(code, false)
            // Returning true stops the WebView from loading the redirect target.
            return true
        }
        if (!uri.getQueryParameter("error").isNullOrEmpty()) {
            report(null, true)
            return true
        }
        return false
    }

    private fun report(code: String?, canceled: Boolean) {
        if (reported) {
            return
        }
        reported = true
        postResult(code, canceled)
        finish()
    }

    override fun onBackPressed() {
        // Does not call super, so back closes the activity only through report, which calls
        // finish.
        report(null, true)
    }
}
