/*
 * Keeps the analytics switch and the tracking id list as process-wide state. setTrackingIds
 * replaces the whole list under its lock, and a null list leaves it empty.
 */
package com.Renrivo.android.slitte.utils.analytics

/**
 * Holds whether the site's analytics tracking is on and the site's tracking ids.
 */
object AnalyticsHelper {

    @JvmStatic
    var isAnalyticsEnabled = false
        private set

    @JvmStatic
    val trackingIds: MutableList<String> = ArrayList()

    @JvmStatic
    fun setEnableAnalytics(enable: Boolean) {
        isAnalyticsEnabled = enable
    }

    @JvmStatic
    fun setTrackingIds(ids: List<String>?) {
        synchronized(trackingIds) {
            trackingIds.clear()
            if (ids != null) trackingIds.addAll(ids)
        }
    }
}
