/*
 * Shows a page's confirm dialog through WebDialogUtil on the web view's activity and returns the
 * chosen button's value to the page.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.DialogFactory
import com.Renrivo.android.helpers.webdialog.WebDialogUtil
import com.Renrivo.android.slitte.web.IChaynsWebView

/**
 * Factory of a page's dialog calls, built around the page's [IChaynsWebView]: a confirm dialog is shown as the app's
 * web dialog (WebDialogUtil) and the pressed button goes back to the page.
 */
class ChaynsDialogFactory(internal val webView: IChaynsWebView) : DialogFactory {

    override fun confirm(title: String?, message: String?, okText: String?, cancelText: String?, callback: Callback<Int>) {
        // Null texts become empty strings, so the dialog always receives four strings.
        WebDialogUtil.createConfirmWebDialog(webView.activity, title.orEmpty(), message.orEmpty(), okText.orEmpty(),
                cancelText.orEmpty()) { callback.callback(it) }
    }
}
