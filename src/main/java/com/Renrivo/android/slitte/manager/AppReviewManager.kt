/*
 * Counts app starts in the preferences and, through requestReviewDialog, shows a dialog that leads
 * to the app's store page. The start counter and an asked flag decide whether the dialog appears.
 * The flag is set before the dialog is shown, so the question comes at most once unless forced.
 */
package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback

/**
 * Asks the user once to rate the app in the store, after it was started often enough.
 */
class AppReviewManager private constructor() {

    /** Counts one more start of the app. */
    fun incrementAppStart(context: Context) {
        // Starts from 0 when nothing is stored yet.
        val starts = Preferences.getPreference(context, PREF_APP_STARTS, 0)
        Preferences.setPreference(context, PREF_APP_STARTS, starts + 1)
    }

    /**
     * Shows the rating question when the app was started MIN_APP_STARTS times and the user was
     * not asked yet (force skips both conditions); the callback gets whether it was shown.
     */
    fun requestReviewDialog(activity: Activity, force: Boolean, callback: IValueCallback<Boolean>) {
        val asked = Preferences.getPreference(activity, PREF_REVIEW_ASKED, false)
        val starts = Preferences.getPreference(activity, PREF_APP_STARTS, 0)
        // With 9 starts the callback gets false. From the tenth start on, and only if the user was
        // not asked before, the dialog is shown.
        if (!force && (asked || starts < MIN_APP_STARTS)) {
            callback.callback(false)
            return
        }
        // Set even when forced, and before the user answers, so dismissing the dialog also counts
        // as asked.
        Preferences.setPreference(activity, PREF_REVIEW_ASKED, true)
        // The dialog is built on the UI thread, so callers on other threads can use this method.
        // The true result then arrives on the UI thread, while false comes on the caller's thread.
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.STR_APP_REVIEW_MESSAGE)
                .setPositiveButton(android.R.string.ok) { _, _ -> openStore(activity) }
                .setNegativeButton(R.string.cancel, null)
                .show()
            callback.callback(true)
        }
    }

    private fun openStore(activity: Activity) {
        // Tries the store app first. When no app handles that URI, the store's web page is opened
        // in a browser instead.
        val uri = Uri.parse("market://details?id=" + activity.packageName)
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)))
        }
    }

    companion object {
        private const val PREF_APP_STARTS = "PREF_APP_REVIEW_STARTS"
        private const val PREF_REVIEW_ASKED = "PREF_APP_REVIEW_ASKED"
        private const val MIN_APP_STARTS = 10
        private val INSTANCE = AppReviewManager()

        @JvmStatic
        fun getInstance(context: Context?): AppReviewManager = INSTANCE
    }
}
