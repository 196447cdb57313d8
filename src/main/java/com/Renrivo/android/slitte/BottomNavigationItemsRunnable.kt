/*
 * Rebuilds the bottom navigation for a SlitteActivity when its tab list has changed, then
 * re-applies selection, badges and first-item icon padding on every run. A rebuild swaps in a new
 * CustomBottomNavigationView sized to the bar height and may add entries to bottomNavigationView's
 * menu. On the first start of the chayns app on Android N or later it also schedules delayed
 * steps: preloading tab fragments, reloading some of them later, then either a pending redirect or
 * opening the start tab. State is shared through activity fields and TabManager's currentTappId.
 */
package com.Renrivo.android.slitte

import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import com.Renrivo.android.chayns.api.models.LayoutOptions
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.utils.Preferences
import kotlin.math.roundToInt

internal class BottomNavigationItemsRunnable(private val activity: SlitteActivity) : Runnable {
    override fun run() {
        // The rebuild runs only when currentBottomTabs is null or empty, when checkArrayLists
        // reports false against bottomTabs, or when isNewConfig is set.
        if ((activity.currentBottomTabs?.size ?: 0) <= 0 ||
            !activity.checkArrayLists(activity.currentBottomTabs, activity.bottomTabs) || activity.isNewConfig
        ) {
            activity.currentBottomTabs = activity.bottomTabs
            if (SlitteActivity.isFirstStart) {
                if (SlitteApp.isChaynsApp() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Handler().postDelayed(Runnable {
                        // The flag is checked again after the 1000 ms delay and cleared at once,
                        // so only the first queued run performs the start-up sequence.
                        if (SlitteActivity.isFirstStart) {
                            SlitteActivity.isFirstStart = false
                            var currentPageId: Int = TabManager.getINSTANCE().currentTappId
                            // A tab id from the launching intent wins over TabManager's id and is
                            // set to null so it is used only once.
                            if (activity.intentTabId != null) {
                                currentPageId = activity.intentTabId!!
                                activity.intentTabId = null
                            }
                            var lastTabIndex = 4
                            val d3active = Preferences.getPreference(
                                SlitteApp.appContext,
                                "PREF_DAVID3_AVAILABLE",
                                false
                            )
                            if (d3active) {
                                lastTabIndex = 5
                            }
                            activity.currentBottomTabs?.let {
                                for ((index, tab) in it.withIndex()) {
                                    // Example: with PREF_DAVID3_AVAILABLE true, lastTabIndex is 5
                                    // and index 1 is skipped, giving indices 2..5; otherwise
                                    // indices 1..4 are used. Index 0 is never preloaded.
                                    if (index in 1..lastTabIndex && !(index == 1 && d3active)) {
                                        activity.navigationManager?.setFragmentNew(tab.tappID, false)
                                        activity.preLoadPagesStatus[tab.tappID] = false
                                    }
                                }
                            }
                            // After 8000 ms, and only if the first tapp's status is true, tabs
                            // that are in preLoadPageCheck and still marked false reload their
                            // URL, but only when their fragment is a NewURLFragment.
                            Handler().postDelayed({
                                if (activity.preLoadPagesStatus[SlitteActivity.firstTappId] == true) {
                                    activity.currentBottomTabs?.let {
                                        for ((index, tab) in it.withIndex()) {
                                            if (index in 1..lastTabIndex && !(index == 1 && d3active)) {
                                                if (activity.preLoadPageCheck.contains(tab.tappID) && activity.preLoadPagesStatus[tab.tappID] == false) {
                                                    (activity.navigationManager?.getFragmentById(tab.tappID) as? NewURLFragment)?.webView?.loadUrl(
                                                        tab.url
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }, 8000)
                            // A pending redirect runs on the main looper after 1000 ms instead of
                            // opening currentPageId; the other branch opens currentPageId after
                            // 300 ms.
                            if (activity.chaynsDeRedirectAction != null) {
                                Handler(Looper.getMainLooper()).postDelayed(
                                    activity.chaynsDeRedirectAction!!,
                                    1000
                                )
                            } else {
                                Handler().postDelayed({
                                    activity.navigationManager?.showHideChaynsLocationFragment(
                                        currentPageId,
                                        true
                                    )
                                    activity.navigationManager?.setFragmentNew(currentPageId, true)
                                    // The first tapp uses selectFirstTapp; any other id goes
                                    // through a TAPPID tap event.
                                    if (currentPageId == SlitteActivity.firstTappId) {
                                        activity.selectFirstTapp()
                                    } else {
                                        activity.onSelectTabEvent(
                                            OnSelectTapEvent(
                                                currentPageId,
                                                null,
                                                OnSelectTapEvent.TapEventType.TAPPID,
                                                false
                                            )
                                        )
                                    }
                                    TabManager.getINSTANCE().currentTappId = currentPageId
                                }, 300)
                            }
                        }
                    }, 1000)
                }
            }
            // The previous view's selection is cleared before the field points at the new view.
            if (activity.customBottomNavigationView != null) {
                activity.customBottomNavigationView?.clearSelection()
            }
            activity.customBottomNavigationView =
                CustomBottomNavigationView(activity, activity.currentBottomTabs)
            activity.setToolbarBackgroundColor(
                close = false,
                checkLocation = true,
                activity = activity
            )
            // Bar height is 56 dp (55.5 in the chayns app) minus one pixel expressed in dp,
            // rounded to two decimals, then scaled by the system density and truncated. At density
            // 2.0 that gives 55.5 dp and 111 px; at 3.0 it gives 55.67 dp and 167 px.
            val offset =
                (((if (SlitteApp.isChaynsApp()) 55.5 else 56.0) - (1 / activity.resources.displayMetrics.density)) * 100.0).roundToInt() / 100.0
            val res = (offset * Resources.getSystem().displayMetrics.density).toInt()
            val customBottomNavigationViewLayoutParams =
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, res)
            customBottomNavigationViewLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM)
            activity.rlBottomNavigationView?.addView(
                activity.customBottomNavigationView,
                customBottomNavigationViewLayoutParams
            )
            // If the view is null, maxItemCount is 0, so nothing is added.
            val maxItemCount = activity.bottomNavigationView?.maxItemCount ?: 0
            if (activity.bottomNavigationView?.menu != null && (activity.bottomNavigationView?.menu?.size()
                    ?: 0) < maxItemCount && (activity.bottomTabs?.size ?: 0) > 0
            ) {
                var i = 0
                for (tabEntry in activity.bottomTabs!!) {
                    // i counts only added entries and serves as their menu order; null tabs and
                    // EXCLUSIVE tabs are skipped.
                    if (i <= 3 && tabEntry != null && tabEntry.layoutOptions.viewMode != LayoutOptions.ViewModes.EXCLUSIVE) {
                        if (activity.bottomNavigationView!!.menu.size() < 1 && activity.bottomNavigationView?.menu?.findItem(
                                tabEntry.tappID
                            ) == null
                        ) {
                            activity.bottomNavigationView?.menu?.add(
                                Menu.NONE,
                                tabEntry.tappID,
                                i,
                                tabEntry.text
                            )?.setIcon(null)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT)
                            // The condensed title holds the tappID as text.
                            activity.bottomNavigationView?.menu?.findItem(tabEntry.tappID)
                                ?.setTitleCondensed(tabEntry.tappID.toString())
                            i++
                        }
                    }
                }
            }
        }
        // This runs on every call, with or without a rebuild: selection follows TabManager's
        // currentTappId.
        val currentTappId: Int = TabManager.getINSTANCE().currentTappId
        activity.setSelectedTabItem(currentTappId)
        activity.setBottomViewSelectedItem(0)
        activity.setBottomTabBadges()
        // This is −2.5 dp in pixels, truncated toward zero: −5 at density 2.0 and −7 at 3.0.
        val padding: Int = (-2.5f * Resources.getSystem().displayMetrics.density).toInt()
        activity.customBottomNavigationView?.getMenuItemAt(0)?.setIconPadding(padding)
    }
}
