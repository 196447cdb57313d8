/*
 * Callback whose invocation does nothing, for callers that require one.
 */
package com.Renrivo.android.slitte.web

import com.Renrivo.android.slitte.utils.callbacks.ICallback

internal object NoOpCallback : ICallback {
    override fun callback() {}
}
