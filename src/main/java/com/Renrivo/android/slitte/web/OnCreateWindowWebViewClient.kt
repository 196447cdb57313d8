/*
 * Hands each page that this web view starts loading to a new WebActivity. It passes the URL, the
 * location name as title and the favicon, and starts the activity from the chayns web view's
 * activity, reached through the chrome client.
 */
package com.Renrivo.android.slitte.web

import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.WebActivity

class OnCreateWindowWebViewClient internal constructor(private val client: ChaynsWebView.ChaynsWebChromeClient) : WebViewClient() {
    
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        val title: String = SlitteApp.getAppContext()!!.getString(R.string.location_name)
        val i = Intent(client.webView.chaynsWebView.activity, WebActivity::class.java)
        i.putExtra("INTENT_EXTRA_URL_EXTERN", url)
        i.putExtra("INTENT_EXTRA_TITLE", title)
        // The favicon may be null when the page has none yet.
        i.putExtra("INTENT_EXTRA_ICON", favicon)
        client.webView.chaynsWebView.activity.startActivity(i)
    }
}
