package com.Renrivo.android.slitte.web

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.utils.callbacks.ICallback

import kotlin.jvm.internal.Ref

internal class ReloadCallback(private val tabTag: Ref.ObjectRef<Any?>) : ICallback {
    override fun callback() {
        // The referenced element must be a Tab, or the cast throws.
        SlitteApp.removeTappURLParam((tabTag.element as Tab).tappID)
    }
}
