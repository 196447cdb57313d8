/*
 * Keeps one app-wide holder for what the screen recording refers to, created lazily by a
 * synchronized getInstance. setCurrentChaynsLocationWebview records the page's opening bundle and
 * sets currentVisitedUrl from it.
 */
package com.Renrivo.android.slitte.web.call

import android.os.Bundle

/**
 * Holds what a screen recording of the site page refers to: the site page last opened (its
 * bundle) and the URL it shows now. One for the app.
 */
class ChaynsScreenRecordingFactory private constructor() {

    /** The URL the site page shows now. */
    var currentVisitedUrl: String? = null

    /** The bundle the site page was last opened with (INTENT_EXTRA_URL_EXTERN ...). */
    private var locationBundle: Bundle? = null

    /** A site page is opened: it shows the bundle's URL until it navigates on. */
    fun setCurrentChaynsLocationWebview(bundle: Bundle?) {
        locationBundle = bundle
        // A null bundle, or one without INTENT_EXTRA_URL_EXTERN, sets the URL to null.
        currentVisitedUrl = bundle?.getString("INTENT_EXTRA_URL_EXTERN")
    }

    companion object {
        private var instance: ChaynsScreenRecordingFactory? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): ChaynsScreenRecordingFactory {
            // Synchronized, so concurrent first calls still share one instance.
            return instance ?: ChaynsScreenRecordingFactory().also { instance = it }
        }
    }
}
