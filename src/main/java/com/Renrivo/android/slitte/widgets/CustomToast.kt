/*
 * Tracks, for the app's toasts, which activity is in front and which background color to use.
 * Activities report their resume, pause and destroy; setNewColor copies the toolbar color from
 * ColorManager.
 */
package com.Renrivo.android.slitte.widgets

import android.app.Activity
import com.Renrivo.android.colors.ColorManager
import java.lang.ref.WeakReference

/**
 * The state the app's toasts are drawn with: the activity in front (toasts belong to it) and the
 * site's toolbar color as their background.
 */
object CustomToast {

    /**
     * Held weakly, so this object does not keep a finished activity in memory.
     */
    private var currentActivity: WeakReference<Activity>? = null

    /** The background color of the toasts; 0 until the site's colors are known. */
    var backgroundColor: Int = 0
        private set

    /** The activity came to front: toasts belong to it. */
    @JvmStatic
    fun resumeToast(activity: Activity) {
        currentActivity = WeakReference(activity)
    }

    /** The activity went to the background: no activity holds the toasts. */
    @JvmStatic
    fun pauseToast(activity: Activity) {
        // Compared by identity: the late pause of an activity that is no longer current, for
        // example after another one resumed, leaves the newer one in place.
        if (currentActivity?.get() === activity) {
            currentActivity = null
        }
    }

    /** The activity ends: it is forgotten. */
    @JvmStatic
    fun destroyToast(activity: Activity) {
        pauseToast(activity)
    }

    /** The site's colors changed: toasts use the new toolbar color. */
    @JvmStatic
    fun setNewColor() {
        // The color is read only here, so later toolbar changes show after the next call.
        backgroundColor = ColorManager.getINSTANCE().toolbar
    }
}
