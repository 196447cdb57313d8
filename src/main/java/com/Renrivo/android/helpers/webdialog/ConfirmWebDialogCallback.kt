/*
 * Receives the JSON result of a confirm web dialog and hands its buttonType to the supplied
 * listener. A null payload is ignored, and a payload that cannot be converted is only logged.
 */
package com.Renrivo.android.helpers.webdialog

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.webdialog.confirm.ConfirmDialog
import com.Renrivo.android.helpers.webdialog.confirm.OnConfirmDialogResultCallback
import com.google.gson.JsonObject
import com.renrivo.utilities.logger.Log

internal class ConfirmWebDialogCallback(private val callback: OnConfirmDialogResultCallback) :
    Callback<JsonObject?> {
    override fun callback(jsonObject: JsonObject?) {
        if (jsonObject == null) return
        try {
            // Serializing and then parsing maps the untyped JsonObject onto ConfirmDialog.Result;
            // a malformed payload throws here, so the listener is never called for it.
            val result = WebDialogUtil.gson.fromJson(
                WebDialogUtil.gson.toJson(jsonObject),
                ConfirmDialog.Result::class.java
            )
            callback.onResult(result.buttonType)
        } catch (e: Exception) {
            Log.w(WebDialogUtil.TAG, e, "web dialog confirm result execption")
        }
    }
}
