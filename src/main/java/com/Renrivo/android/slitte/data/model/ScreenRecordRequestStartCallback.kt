/*
 * A fun interface, so a Kotlin lambda can serve as the callback for the activity result.
 */
package com.Renrivo.android.slitte.data.model

import android.content.Intent

/**
 * Gets the result of the screen recording permission request (the activity result code and data).
 */
fun interface ScreenRecordRequestStartCallback {
    fun onResult(resultCode: Int, data: Intent?)
}
