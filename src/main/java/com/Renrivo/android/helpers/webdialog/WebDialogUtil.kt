/*
 * Builds a two-button confirm dialog and shows it through the shared WebDialog. The
 * ConfirmWebDialogCallback it passes in routes the user's choice back to the caller's listener.
 * The companion's tag and Gson instance are shared with that callback.
 */
package com.Renrivo.android.helpers.webdialog

import android.app.Activity
import com.Renrivo.android.helpers.webdialog.confirm.ConfirmButton
import com.Renrivo.android.helpers.webdialog.confirm.ConfirmDialog
import com.Renrivo.android.helpers.webdialog.confirm.OnConfirmDialogResultCallback
import com.Renrivo.android.slitte.web.WebDialog
import com.google.gson.Gson

class WebDialogUtil {
    companion object {
        internal val TAG = WebDialogUtil::class.java.simpleName

        /**
         * ConfirmWebDialogCallback uses this instance to convert the dialog's JSON result into a
         * ConfirmDialog.Result.
         */
        internal val gson = Gson()
        fun createConfirmWebDialog(
            activity: Activity,
            title: String,
            message: String,
            btnOkText: String,
            btnCancelText: String,
            callback: OnConfirmDialogResultCallback
        ) {
            val confirmDialog = ConfirmDialog(
                title,
                message,
                arrayOf(
                    // button type 1 = ok, 0 = cancel
                    ConfirmButton(btnOkText, 1),
                    ConfirmButton(btnCancelText, 0)
                )
            )
            // The ConfirmDialog built above is passed as the dialog payload, and the wrapped
            // callback receives the result.
            WebDialog.getInstance()
                .createWebDialog(
                    activity, ConfirmWebDialogCallback(callback),
                    false,
                    false,
                    false,
                    null,
                    confirmDialog,
                    null
                )
        }
    }

}
