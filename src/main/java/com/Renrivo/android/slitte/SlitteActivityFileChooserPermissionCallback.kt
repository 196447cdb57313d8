/*
 * Receives the result of the photo permission request made for a web page's file chooser. When the
 * permission is granted, it starts SlitteActivity's content selection with the page's callback and
 * chooser parameters. When the result is a denial or null, it answers the callback with null at
 * once.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback

/**
 * Opens the file chooser of a page once the photo permission is granted; without it the page's
 * callback gets null, so the page can ask again.
 */
internal class SlitteActivityFileChooserPermissionCallback(
    private val slitteActivity: SlitteActivity,
    private val activity: Activity,
    private val filePathCallback: ValueCallback<Array<Uri>>?,
    private val fileChooserParams: WebChromeClient.FileChooserParams
) : IValueCallback<Boolean> {
    override fun callback(granted: Boolean?) {
        // The page's callback also takes null (cancelled), which its declared type hides.
        @Suppress("UNCHECKED_CAST")
        val callback = filePathCallback as ValueCallback<Array<Uri>?>?
        if (granted == true) {
            // activity only asked for the permission; the chooser result comes back to the
            // SlitteActivity, which started it.
            slitteActivity.startSelectContentActivity(callback, fileChooserParams)
        } else {
            // The page's pending file request waits until its callback gets a value, so it is
            // answered even on denial.
            callback?.onReceiveValue(null)
        }
    }
}
