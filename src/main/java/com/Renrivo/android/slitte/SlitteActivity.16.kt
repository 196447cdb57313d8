package com.Renrivo.android.slitte

import android.content.Context
import android.hardware.SensorEventListener
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.webkit.URLUtil
import android.widget.ListView
import android.widget.TextView
import com.Renrivo.android.chayns.api.models.Tapp
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.components.MoreBottomTabs
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.data.model.TabGroup
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.nlevellist.NLevelItem
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import org.json.JSONObject
import java.util.ArrayList

class SlitteActivity : BaseFragmentActivity(),
        BaseNavigationManager.OnPageChanged, OnTappScrollInterface, BaseFragmentActivity.IActivityResult, NLevelAdapter.IActivityInfo,
        IChaynsWebView.AdContainerListener, SensorEventListener, KeyboardHeightObserver {

    //region Views
    internal var bottomNavigationView: BottomNavigationView? = null
    private var customBottomNavigationView: CustomBottomNavigationView? = null
    private var tabsListView: ListView? = null
    //endregion

    //region Variables

    private val rightLabelPadding: Int
    private val leftLabelPadding: Int

    internal var bottomTabs: ArrayList<Tab>? = null

    internal var isShowSlidingQRScanner = false
    internal var moreBottomTabs: MoreBottomTabs? = null

    private var navigationManager: BaseNavigationManager? = null

    private var alAllTabs: ArrayList<TabGroup>? = null
    private var inflater: LayoutInflater? = null
    private var nListViewAdapter: NLevelAdapter? = null
    private var defaultGroupId = 0
    //endregion

    private fun showMoreTabsView() {
        // The first call creates the view. Later calls show it only if it is hidden and has at
        // least one tab.
        if (moreBottomTabs == null) {
            createMoreTabsView()
        } else if ((if (moreBottomTabs != null) moreBottomTabs!!.visibility else -1) != View.VISIBLE && (if (moreBottomTabs != null && moreBottomTabs!!.moreTabsList != null) moreBottomTabs!!.moreTabsList.size else 0) > 0
        ) {
            moreBottomTabs!!.show()
        }
        // The sliding QR scanner is closed whenever the more view is requested, even if nothing
        // new was shown.
        if (isShowSlidingQRScanner) {
            closeSlidingQRScanner()
        }
    }

    fun hideMoreTabsView() {
        if (moreBottomTabs != null && moreBottomTabs!!.visibility == View.VISIBLE) {
            // The selection is cleared first so the more item no longer shows as selected once the
            // view is gone.
            customBottomNavigationView?.clearSelection()
            moreBottomTabs!!.hide()
            if (customBottomNavigationView == null) {
                return
            }
            val items = TabManager.getINSTANCE().currentTappId
            // After hiding the more view, the current tapp is reselected only when the chayns site
            // view is hidden, or when it is the david3 tapp.
            if (!isChaynsSiteViewVisible() || items == resources.getInteger(R.integer.david3_tappid)) {
                customBottomNavigationView?.selectTapp(items)
            }
        }
    }

    /**
     * All three values are stored as JSON strings in a private preference file. Each write is its
     * own asynchronous apply.
     */
    private fun saveBottomTappsPref(
            tabs: ArrayList<Tapp>,
            selectedTapp: Int,
            mode: SetBottomTappsCall.IconStyle?
    ) {
        val gson = Gson()
        val jsonTabs = gson.toJson(tabs)
        val jsonSelectedTapp = gson.toJson(selectedTapp)
        val jsonMode = gson.toJson(mode)
        val prefs = getSharedPreferences(BOTTOM_TAPPS, Context.MODE_PRIVATE)
        prefs.edit().putString(BOTTOM_TAPPS_LIST, jsonTabs).apply()
        prefs.edit().putString(BOTTOM_TAPPS_STYLE, jsonMode).apply()
        prefs.edit().putString(BOTTOM_SELECTED_TAPP, jsonSelectedTapp).apply()
    }

    /**
     * Only tapps that are already bottom tabs are updated, and only while the menu has items.
     */
    fun checkBottomNavTab(tab: Tab) {
        if (bottomTabs == null || !bottomTabs!!.contains(tab) ||
                (if (bottomNavigationView != null && bottomNavigationView!!.menu != null) bottomNavigationView!!.menu.size() else 0) <= 0
        ) {
            return
        }
        for (i in 0 until bottomNavigationView!!.menu.size()) {
            val item =
                    bottomNavigationView!!.menu.getItem(i)
            try {
                // The menu item's condensed title holds the tapp id as text. A non-numeric title
                // throws, gets logged below, and the loop goes on to the next item.
                val tapId = item.titleCondensed.toString().toInt()
                if (tapId == tab.tappID) {
                    val iconUrl = tab.iconUrl
                    val iconBase64 = tab.iconBase64
                    // A base64 icon wins over a URL icon. With neither, the item falls back to its
                    // reset icon. Both setters run 100 ms later on the calling thread's looper.
                    if (StaticMethods.isBase64(iconBase64)) {
                        Handler().postDelayed(
                                { setBottomMenuItemBase64(iconBase64, i) },
                                100
                        )
                    } else if (URLUtil.isValidUrl(iconUrl)) {
                        Handler().postDelayed(
                                { setBottomMenuItemUrl(iconUrl, i) },
                                100
                        )
                    } else {
                        resetBottomMenuItemIcon(i)
                    }
                    break
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    fun setBottomTabBadges() {
        runOnUiThread {
            if (SlitteApp.isChaynsApp && getCustomBottomNavigationView() != null) {
                getCustomBottomNavigationView()?.updateTabs()
                val tapps = SlitteApp.myChaynsMoreViewTapps
                if (tapps!!.size > 0) {
                    var totalBadgeItems = 0
                    // Starts at 1, so the first tapp in the list never counts towards the more
                    // item's badge. Integer.valueOf throws on any suffix text that is not a whole
                    // number.
                    for (j in 1 until tapps.size) {
                        val tab = tapps[j]
                        if (!TextUtils.isEmpty(
                                        tab.suffix?.text?.value
                                )
                        ) {
                            totalBadgeItems += Integer.valueOf(
                                    tab.suffix!!.text.value
                            )
                        }
                    }
                    getCustomBottomNavigationView()?.let {
                        it.moreItem?.setBadge(totalBadgeItems)
                    }
                }
                if (moreBottomTabs != null) {
                    moreBottomTabs!!.updateTabsList(tapps)
                }
            }
            if (bottomNavigationView?.menu == null) {
                return@runOnUiThread
            }
            for (i in 0 until bottomNavigationView!!.menu.size() - 1) {
                val bottomBar = bottomNavigationView!!.getChildAt(0) as BottomNavigationMenuView
                val bottomNavigationItem = bottomBar.getChildAt(i) as BottomNavigationItemView
                val item = bottomNavigationView!!.menu.getItem(i)
                // In the chayns app the item at index 4 gets no badge or label change here, and
                // the loop stops before the last menu item, so that item is never touched either.
                if (SlitteApp.isChaynsApp && i == 4 || item == null || item.titleCondensed == null) {
                    continue
                }
                val items = TabManager.getINSTANCE().getTapp(
                        item.titleCondensed.toString().toInt()
                )
                if (!TextUtils.isEmpty(items?.suffix?.text?.value)) {
                    if (items?.suffix?.type != null && items.suffix!!.type == 1) {
                        var rlBadge: View?
                        var badgeTextView: TextView? = null
                        rlBadge =
                                bottomNavigationItem.findViewById(R.id.rlBadge) // find an existing badge view first
                        if (rlBadge == null) {
                            // The badge is inflated without attaching, then added as the last
                            // child of the item view.
                            rlBadge = LayoutInflater.from(this).inflate(
                                    R.layout.badge_layout,
                                    bottomNavigationItem,
                                    false
                            )!!
                            bottomNavigationItem.addView(rlBadge)
                        }
                        if (rlBadge != null) {
                            badgeTextView =
                                    rlBadge.findViewById(R.id.badge
                                    )
                        }
                        if (badgeTextView != null) {
                            badgeTextView.text = items.suffix!!.text.value
                        }
                        badgeTextView?.visibility = View.VISIBLE
                    } else {
                        // only suffixes of type 1 show a badge, so remove an existing badge view
                        bottomNavigationItem.removeView(
                                bottomNavigationItem.findViewById(R.id.rlBadge)
                        )
                    }
                } else {
                    bottomNavigationItem.removeView(
                            bottomNavigationItem.findViewById(R.id.rlBadge)
                    )
                }
                // ellipsize the labels at their end and set their padding
                val largeLabel =
                        bottomNavigationItem.findViewById<View>(com.google.android.material.R.id.largeLabel) as TextView
                largeLabel.ellipsize = TextUtils.TruncateAt.END
                largeLabel.setPadding(leftLabelPadding, 0, rightLabelPadding, 0)
                largeLabel.requestLayout()
                val smallLabel =
                        bottomNavigationItem.findViewById<View>(com.google.android.material.R.id.smallLabel) as TextView
                smallLabel.ellipsize = TextUtils.TruncateAt.END
                smallLabel.setPadding(leftLabelPadding, 0, rightLabelPadding, 0)
                smallLabel.requestLayout()
            }
        }
    }

    fun selectTappJavascript(tabId: Int, params: String?) {
        if (navigationManager != null) {
            if (navigationManager?.chaynsLocationFragment != null) {
                // The params are quoted into a JavaScript string literal. A null params arrives as
                // the text "null", because toString is called first.
                navigationManager?.chaynsLocationFragment?.webView?.evaluateJavascript(
                        "window.chayns.selectTapp({\"id\":" + tabId + "}, " + JSONObject.quote(params.toString()) + ")",
                        null
                )
            }
        }
    }

    internal fun checkArrayLists(list1: ArrayList<Tab>?, list2: ArrayList<Tab>?): Boolean {
        // Two null lists count as equal. One null list never equals a non-null one.
        if (list1 == null && list2 == null) {
            return true
        } else if (list1 == null && list2 != null) {
            return false
        } else if (list1 != null && list2 == null) {
            return false
        }
        if (list1!!.size != list2!!.size) {
            return false
        }
        // Order is ignored. Each entry of list1 only needs a JSON-equal entry somewhere in list2,
        // and the lists must have the same size.
        for (object1 in list1) {
            var contains = false
            for (object2 in list2) {
                if (Gson().toJson(object2) == Gson().toJson(object1)) {
                    contains = true
                }
            }
            if (!contains) {
                return false
            }
        }
        return true
    }

    fun selectTapp(tab: Tab?, params: String?) {
        if (tab == null) {
            return
        }
        // The current tapp id is set even when no bottom tab matches or none exist.
        TabManager.getINSTANCE().currentTappId = tab.tappID
        if ((if (bottomTabs != null) bottomTabs!!.size else 0) <= 0) {
            return
        }
        for (tabItem in bottomTabs!!) {
            if (tabItem.tappID == tab.tappID) {
                setSelectedTabItem(tab.tappID)
                return
            }
        }
        if (bottomNavigationView == null) {
            return
        }
        // If the menu still has room, the tapp is appended as a new bottom tab. Otherwise it
        // overwrites the last bottom tab, in the list and in the view.
        if (bottomNavigationView!!.maxItemCount > bottomNavigationView!!.menu.size()) {
            bottomTabs!!.add(tab)
            addNewBottomTab(tab)
        } else {
            bottomTabs!![bottomTabs!!.size - 1] = tab
            replaceLastBottomTab(tab)
        }
    }

    /**
     * Returns the first bottom tab with a matching id, or null when there is none or the list is
     * empty.
     */
    fun getBottomTabById(tabId: Int): Tab? {
        if (bottomTabs != null && bottomTabs!!.size > 0) {
            for (tab in bottomTabs!!) {
                if (tab != null && tab.tappID == tabId) {
                    return tab
                }
            }
        }
        return null
    }

    private fun adjustBottomTabsPadding() {
        if ((bottomNavigationView?.menu?.size() ?: 0) <= 0) {
            return
        }
        for (i in 0 until bottomNavigationView!!.menu.size()) {
            val bottomBar = bottomNavigationView!!.getChildAt(0) as BottomNavigationMenuView
            val bottomNavigationItem = bottomBar.getChildAt(i) as BottomNavigationItemView?
            val item = bottomNavigationView!!.menu.getItem(i)
            // Same skip rule as in setBottomTabBadges, but this loop also covers the last menu
            // item.
            if (SlitteApp.isChaynsApp && i == 4 || bottomNavigationItem == null || item == null || item.titleCondensed == null) {
                continue
            }
            val largeLabel =
                    bottomNavigationItem.findViewById<View>(com.google.android.material.R.id.largeLabel) as TextView
            largeLabel.ellipsize = TextUtils.TruncateAt.END
            largeLabel.setPadding(leftLabelPadding, 0, rightLabelPadding, 0)
            largeLabel.requestLayout()
            val smallLabel =
                    bottomNavigationItem.findViewById<View>(com.google.android.material.R.id.smallLabel) as TextView
            smallLabel.ellipsize = TextUtils.TruncateAt.END
            smallLabel.setPadding(leftLabelPadding, 0, rightLabelPadding, 0)
            smallLabel.requestLayout()
        }
    }

    fun loadTabs(init: Boolean) {
        val temp: MutableList<NLevelItem> = ArrayList()
        alAllTabs = TabManager.getINSTANCE().tabGroups
        nListViewAdapter = TabManager.getINSTANCE().tabsToListView(
                this,
                alAllTabs,
                tabsListView, // our listview
                temp,
                inflater,
                init
        )
        val targetGroupId = resources.getInteger(R.integer.general_group_tappid)
        // If the general group has no tapp, firstTappId keeps its previous value, which starts at
        // -1. It sits in the companion, so its value is shared across activity instances.
        if (TabManager.getINSTANCE().findFirstTappInGroup(targetGroupId) != null) {
            val firstTappInGroup: Tab = TabManager.getINSTANCE().findFirstTappInGroup(targetGroupId)
            firstTappId = firstTappInGroup.tappID
        }
        defaultGroupId = targetGroupId
    }

    companion object {
        private var instance: SlitteActivity? = null

        //region BottomTab string variables
        private lateinit var BOTTOM_TAPPS: String //tapp list shared preference file
        private lateinit var BOTTOM_TAPPS_LIST: String
        private lateinit var BOTTOM_TAPPS_STYLE: String
        private lateinit var BOTTOM_SELECTED_TAPP: String
        //endregion

        private var firstTappId = -1
    }
}
