package com.Renrivo.android.helpers

import com.Renrivo.android.slitte.SlitteApp

/**
 * Network checks that need no context of their own.
 */
object NetworkUtils {

    /** Whether the device has a network connection now. */
    @JvmStatic
    fun isNetworkAvailable(): Boolean = StaticMethods.hasNetworkConnection(SlitteApp.appContext)
}
