/*
 * Passes the activity's externalUrl, its additionParam and the outer runnable's bundle to
 * loadLocationUrl. When the navigation manager or the location fragment is missing, nothing loads.
 */
package com.Renrivo.android.slitte

/**
 * Loads the new location into the site view, after the old page was blanked.
 */
internal class ShowLocationRunnable(private val outer: LocationFragmentRunnable) : Runnable {
    override fun run() {
        val activity = outer.slitteActivity
        // A null externalUrl is passed as an empty string.
        activity.navigationManager?.chaynsLocationFragment?.loadLocationUrl(activity.externalUrl
                ?: "", activity.additionParam, outer.bundle)
    }
}
