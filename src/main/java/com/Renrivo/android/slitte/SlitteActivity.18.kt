package com.Renrivo.android.slitte

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.hardware.SensorEventListener
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.github.penfeizhou.animation.apng.APNGDrawable
import com.github.penfeizhou.animation.loader.AssetStreamLoader
import com.google.android.material.bottomnavigation.BottomNavigationView

class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged, OnTappScrollInterface,
    BaseFragmentActivity.IActivityResult, NLevelAdapter.IActivityInfo, IChaynsWebView.AdContainerListener, SensorEventListener,
    KeyboardHeightObserver {

    private var bottomNavigationView: BottomNavigationView? = null

    private var defaultGroupId = 0
    private var showNoSitesView = false
    private var checkTutorial = false
    private var currentItem: MenuItem? = null

    /**
     * Returns the last item whose titleCondensed equals the tab's tappID, or null. The scan stops
     * at the first item whose titleCondensed is not all digits, so later items are never checked.
     */
    private fun isItemInBottomTabs(t: Tab?): MenuItem? {
        var ret: MenuItem? = null
        if (t != null && bottomNavigationView != null) {
            val menu = bottomNavigationView?.menu
            val size = menu?.size() ?: 0
            for (i in 0 until size) {
                val item = menu?.getItem(i)
                if (item != null && item.titleCondensed != null) {
                    try {
                        val itemId = item.titleCondensed.toString()
                        // TextUtils.isDigitsOnly is true for an empty string, so toInt can still
                        // throw here, as it does for digit strings beyond Int range; such items
                        // are logged and skipped.
                        if (TextUtils.isDigitsOnly(itemId)) {
                            if (itemId.toInt() == t.tappID) {
                                ret = item
                            }
                        } else {
                            break
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        return ret
    }

    private fun addNewBottomTab(tab: Tab) {
        val style: Iconify.FAIconStyle?
        if (tab.iconStyle != null) {
            // The style is non-null only when the tab declares one.
            style = Iconify.FAIconStyle.fromInt(defaultIconStyle!!.value)
        } else {
            style = null
        }
        val b = iconAsBitmap(tab.icon, false, false, style)
        val replacement: Drawable = BitmapDrawable(resources, b)

        runOnUI {
            if (bottomNavigationView != null) {
                val menu = bottomNavigationView!!.menu
                if (menu != null) {
                    val id = tab.tappID
                    // Using the current size as the order appends the new item after all existing
                    // ones.
                    val order = bottomNavigationView?.menu?.size() ?: 0
                    menu.add(0, id, order, tab.text)?.setIcon(replacement)?.showAsAction =
                        MenuItem.SHOW_AS_ACTION_WITH_TEXT
                }
            }

            val item = bottomNavigationView?.menu?.findItem(tab.tappID)
            if (tab.subTapp != null) {
                // titleCondensed holds the sub-tapp id when there is one, so id lookups over
                // titleCondensed match the sub-tapp, while findItem above uses the item id
                // (tab.tappID).
                item?.titleCondensed = tab.subTapp.tappID.toString()
            } else {
                item?.titleCondensed = tab.tappID.toString()
            }
            item?.isChecked = true

            adjustBottomTabsPadding()
        }
    }

    /**
     * Overwrites the last bottom item in place; the menu must already hold at least one item.
     */
    private fun replaceLastBottomTab(tab: Tab) {
        if (bottomNavigationView?.menu != null) {
            val lastMenuItem = bottomNavigationView!!.menu.getItem(bottomNavigationView!!.menu.size() - 1)
            val style: Iconify.FAIconStyle?
            if (tab.iconStyle != null) {
                style = Iconify.FAIconStyle.fromInt(defaultIconStyle!!.value)
            } else {
                style = null
            }

            val b = iconAsBitmap(tab.icon, false, false, style)
            val replacement: Drawable = BitmapDrawable(resources, b)
            val itemSrc = tab.iconUrl
            val itemBase64 = if (tab.iconBase64 != null) tab.iconBase64 else tab.icon

            runOnUI {
                // Icon source priority: base64 data (iconBase64, else icon), then a valid iconUrl,
                // then the locally rendered icon.
                if (StaticMethods.isBase64(itemBase64)) {
                    setBottomMenuItemBase64(itemBase64, bottomNavigationView!!.menu.size() - 1)
                } else if (URLUtil.isValidUrl(itemSrc)) {
                    setBottomMenuItemUrl(itemSrc, bottomNavigationView!!.menu.size() - 1)
                } else {
                    lastMenuItem.setIcon(replacement)
                    resetBottomMenuItemIcon(bottomNavigationView!!.menu.size() - 1)
                }
                lastMenuItem.setTitle(tab.text)

                if (tab.subTapp != null) {
                    lastMenuItem.titleCondensed = tab.subTapp.tappID.toString()
                } else {
                    lastMenuItem.titleCondensed = tab.tappID.toString()
                }

                // Re-enables exclusive checking in group 0, which setSelectedTabPosition turns off
                // when no item is found.
                bottomNavigationView?.menu?.setGroupCheckable(0, true, true)
                lastMenuItem.isChecked = true
                bottomNavigationView?.invalidate()

                adjustBottomTabsPadding()
            }
        }
    }

    fun setSelectedTabPosition(pos: Int) {
        if (SlitteApp.isChaynsApp) {
            if (customBottomNavigationView != null) {
                customBottomNavigationView?.selectionIndex = pos
            }
        } else {
            val size = bottomNavigationView?.menu?.size() ?: 0
            // Positions past the end are ignored and leave the current selection unchanged.
            if (pos >= size) return

            currentItem = bottomNavigationView?.menu?.getItem(pos)
            if (currentItem != null) {
                runOnUiThread {
                    bottomNavigationView?.menu?.setGroupCheckable(0, true, true)
                    currentItem?.isChecked = true
                }
            } else {
                runOnUiThread { bottomNavigationView?.menu?.setGroupCheckable(0, false, true) }
            }
        }
    }

    fun setSelectedTabItem(tabId: Int) {
        // The current tapp id is stored before any early return, so it is updated even when no
        // bottom item matches.
        TabManager.getINSTANCE().currentTappId = tabId

        val menu = bottomNavigationView?.menu
        val size = menu?.size() ?: 0

        if (SlitteApp.isChaynsApp) {
            // In the chayns app, selecting the first tapp while the location fragment exists shows
            // the no-sites view only when checkTutorial is set, and never changes the bottom
            // selection.
            if (navigationManager?.isChaynsLocationFragmentCreated == true && tabId == firstTappId) {
                showNoSitesView = checkTutorial
                if (showNoSitesView) {
                    setShowNoSitesView(value = true, apply = true)
                }
                return
            }
        }

        currentItem = null
        var pos = -1
        for (i in 0 until size) {
            val item = menu?.getItem(i)
            if (item != null && item.titleCondensed != null) {
                try {
                    val itemId = item.titleCondensed.toString()
                    if (TextUtils.isDigitsOnly(itemId)) {
                        // A tabId equal to defaultGroupId (0 unless changed) selects the first
                        // item with a numeric titleCondensed. Unlike isItemInBottomTabs,
                        // non-numeric items are skipped rather than ending the scan.
                        if (itemId.toInt() == tabId || tabId == defaultGroupId) {
                            currentItem = item
                            pos = i
                            break
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        if (pos > -1) setSelectedTabPosition(pos)
    }

    var chaynsAPNGAnimationStarted: Boolean = false
    private var chaynsLogoApng: APNGDrawable? = null

    fun animateChaynsAPNG(startAnim: Boolean) {
        // The original icon is captured first so it can be restored when the single APNG run ends.
        val iconChaynsLogo = customBottomNavigationView!!.getMenuItemAt(0)!!.icon
        val loader = AssetStreamLoader(this, "once_blue.png")
        chaynsLogoApng = APNGDrawable(loader)
        // Plays the animation once; onAnimationEnd then puts the original icon back.
        chaynsLogoApng!!.loopLimit = 1
        chaynsLogoApng!!.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationStart(drawable: Drawable) {
                chaynsAPNGAnimationStarted = true
                customBottomNavigationView?.getMenuItemAt(0)?.iconPadding = 0
                super.onAnimationStart(drawable)
            }

            override fun onAnimationEnd(drawable: Drawable) {
                chaynsLogoApng!!.clearAnimationCallbacks()
                customBottomNavigationView?.getMenuItemAt(0)?.icon = iconChaynsLogo
                customBottomNavigationView?.getMenuItemAt(0)?.iconPadding = 0
                chaynsAPNGAnimationStarted = false
                super.onAnimationEnd(drawable)
            }
        })

        // A new drawable is built on every call; when an animation is already running or startAnim
        // is false, only that new drawable is reset.
        if (startAnim && !chaynsAPNGAnimationStarted) {
            if (customBottomNavigationView != null) {
                customBottomNavigationView?.getMenuItemAt(0)?.icon = chaynsLogoApng
            }
        } else {
            runOnUiThread {
                chaynsLogoApng!!.reset()
                customBottomNavigationView?.getMenuItemAt(0)?.iconPadding = 0
            }
        }
    }

    //region header text anim
    var headerSelectedTabId: Int? = null
    private var tvHeaderContainer: LinearLayout? = null
    private var tvHeader: TextView? = null
    private var headerLogo: ImageView? = null

    private fun setHeaderText(text: String, selectedTapp: Int) {
        // Only a change of selected tapp updates the header, so repeated calls for the same tapp
        // keep the old text.
        if (headerSelectedTabId == null || headerSelectedTabId != selectedTapp) {
            headerSelectedTabId = selectedTapp

            if (tvHeader == null) {
                tvHeader = findViewById(R.id.tvHeader)
            }
            if (headerLogo == null) {
                headerLogo = findViewById(R.id.headerLogo)
            }

            runOnUI {
                // The tapp id is kept in contentDescription; checkHeaderTextVisibility reads it
                // back and parses it with toInt.
                tvHeader?.contentDescription = selectedTapp.toString()
                tvHeader?.text = text

                checkHeaderTextVisibility()
            }
        }
    }

    private fun checkHeaderTextVisibility() {
        val tappId: Int? = if ((tvHeader == null) || (tvHeader?.contentDescription == null)
            || tvHeader?.contentDescription?.toString() == null
        ) TabManager.getINSTANCE()?.currentTappId else tvHeader?.contentDescription?.toString()?.toInt()

        // Fades in only when the header is currently hidden.
        if ((tvHeader?.visibility ?: View.VISIBLE) != View.VISIBLE) {
            tvHeader?.visibility = View.VISIBLE
            val anim: Animation = AlphaAnimation(0f, 1f)
            anim.duration = (resources.getInteger(R.integer.header_crossfade_duration)).toLong()
            tvHeader?.startAnimation(anim)
        }

        // The first tapp gets end-aligned small text; any other or unknown tapp gets start-aligned
        // big text.
        if ((tappId == null) || (tappId != firstTappId)) {
            tvHeaderContainer?.gravity = Gravity.START
            tvHeader?.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.text_header_size_big)
            )
        } else {
            tvHeaderContainer?.gravity = Gravity.END
            tvHeader?.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.text_header_size_small)
            )
        }
    }
    //endregion
}
