/*
 * When invoked, drops the stored URL parameter for the given tab's tapp ID.
 */
package com.Renrivo.android.slitte.web

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.utils.callbacks.ICallback

internal class ReloadCallback(private val tabTag: Tab) : ICallback {
    override fun callback() {
        SlitteApp.removeTappURLParam(tabTag.tappID)
    }
}
