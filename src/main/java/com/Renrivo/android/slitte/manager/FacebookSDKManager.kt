/*
 * Thin wrapper around the Facebook SDK's static state. Every get returns a new manager, but the
 * SDK is started only once per process because isInitialized is checked first. Stetho is reached
 * by reflection, so the build compiles without it.
 */
package com.Renrivo.android.slitte.manager

import android.content.Context
import com.facebook.FacebookSdk
import com.renrivo.utilities.logger.Log

/**
 * Starts the Facebook SDK once for the app and tells whether it runs; also starts the Stetho
 * debug bridge when that library is part of the build.
 */
class FacebookSDKManager private constructor(private val context: Context?) {

    fun sdkInitialize() {
        // A null context skips the start silently, and passing the application context avoids
        // keeping an activity.
        if (context != null && !FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context.applicationContext)
        }
    }

    fun isInitialized(): Boolean = FacebookSdk.isInitialized()

    /** Stetho is a debug-only library; without it on the class path nothing happens. */
    fun stethoInitializeWithDefaults() {
        if (context == null) {
            return
        }
        try {
            // Looks up the static initializeWithDefaults(Context) by reflection and invokes it
            // with a null receiver.
            Class.forName("com.facebook.stetho.Stetho")
                .getMethod("initializeWithDefaults", Context::class.java)
                .invoke(null, context.applicationContext)
        } catch (e: ClassNotFoundException) {
            Log.d(TAG, "Stetho is not part of this build")
        }
    }

    companion object {
        private const val TAG = "FacebookSDKManager"

        @JvmStatic
        fun get(context: Context?): FacebookSDKManager = FacebookSDKManager(context)
    }
}
