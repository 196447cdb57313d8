/*
 * Forwards a non-null scan result to ChaynsCodesHelper.forwardChaynsCode, using the view's context
 * and its ChaynsCallsImpl.
 */
package com.Renrivo.android.slitte.web

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback

/**
 * Default QR_CODE callback of a tapp or codes web view: a scan result no page asked for is
 * forwarded as a chayns code to the codes API of the view's page.
 */
internal class QrCodeCallback(private val webView: BaseChaynsWebView) : IValueCallback<Any?> {
    override fun callback(result: Any?) {
        // Before a ChaynsCallsImpl is built around the view there is nowhere to send the result,
        // so it is dropped; a null result is dropped too.
        val calls = webView.calls ?: return
        if (result == null) {
            return
        }
        ChaynsCodesHelper.forwardChaynsCode(webView.context, calls, result)
    }
}
