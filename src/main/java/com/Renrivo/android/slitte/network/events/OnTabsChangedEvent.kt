/*
 * Carries two flags fixed at construction and one settable tapp name to the code that handles a
 * tabs change; through @JvmOverloads, Java callers may pass only the first flag, which leaves
 * closeDrawer false.
 */
package com.Renrivo.android.slitte.network.events

/**
 * Posted when the tabs changed, so the tab structure is rebuilt.
 *
 * @param onlyLeftMenuChange only the left menu changed: the current tapp stays selected
 * @param closeDrawer the navigation drawer is closed when the tapp is selected again
 */
class OnTabsChangedEvent @JvmOverloads constructor(
    private val onlyLeftMenuChange: Boolean,
    private val closeDrawer: Boolean = false
) {
    /** The name of the tapp to select after the change (from a notification), null for the current one. */
    var tappName: String? = null

    fun isOnlyLeftMenuChange(): Boolean = onlyLeftMenuChange

    fun forceCloseDrawer(): Boolean = closeDrawer
}
