/*
 * Serves a page's UI action calls through the activity that hosts the page's web view. Both calls
 * act only when that activity is a SlitteActivity: under any other host the screen start does
 * nothing and the rating call answers false.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.UIActionFactory
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.web.IChaynsWebView

/**
 * Factory of a page's UI action calls, built around the page's [IChaynsWebView]: the app's own
 * screens (SlitteActivity.ACTIVITIES) and the app's rating in the store.
 */
class ChaynsUIActionFactory(internal val webView: IChaynsWebView) : UIActionFactory {

    override fun startInternalActivity(activity: Int) {
        // The page names the screen by number, and the number is matched against the ACTIVITIES
        // values; an unknown number ends the call without starting anything.
        val screen = SlitteActivity.ACTIVITIES.values().firstOrNull { it.value == activity } ?: return
        (webView.activity as? SlitteActivity)?.startInternalActivity(screen)
    }

    override fun openAppRating(callback: Callback<Boolean>) {
        callback.callback((webView.activity as? SlitteActivity)?.openAppRating() == true)
    }

    companion object {
        val TAG: String = ChaynsUIActionFactory::class.java.name

        /** Request code of an internal URL view; its result (BUNDLE_RESULT_OBJECT) goes to the page's CLOSE_INTERNAL callback. */
        const val INTERNAL_URL_CLOSE_RESULT = 1004
    }
}
