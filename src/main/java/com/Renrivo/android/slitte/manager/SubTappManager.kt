/*
 * Derives sub tapps from TabManager's current groups on every call and keeps only their id set, so
 * checkSubTapps can detect changes between calls.
 */
package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnSubTappChanged
import com.Renrivo.android.slitte.utils.events.EventBus

/**
 * Knows the sub tapps (tapps opened inside another tapp) of the site's tabs and tells the app
 * when they changed.
 */
class SubTappManager private constructor() {

    private var subTappIds: Set<Int> = emptySet()

    /** The sub tapp with this id, or null. */
    fun getSubTapp(tappId: Int): Tab? = subTapps().firstOrNull { it.tappID == tappId }

    /** Compares the sub tapps with the last check and posts OnSubTappChanged when they differ. */
    @Synchronized
    fun checkSubTapps() {
        // Compared as a set, so order and duplicate ids do not count as a change; the first
        // non-empty result after start always posts.
        val ids = subTapps().map { it.tappID }.toSet()
        if (ids != subTappIds) {
            subTappIds = ids
            EventBus.getInstance().post(OnSubTappChanged())
        }
    }

    /**
     * Works on the copy of the groups from getTabGroups; tabs without a sub tapp are dropped.
     */
    private fun subTapps(): List<Tab> =
        TabManager.getINSTANCE().tabGroups.flatMap { it.tabs }.mapNotNull { it.subTapp }

    companion object {
        private val INSTANCE = SubTappManager()

        @JvmStatic
        fun getINSTANCE(): SubTappManager = INSTANCE
    }
}
