package com.Renrivo.android.slitte

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.hardware.SensorEventListener
import android.text.TextUtils
import android.util.Base64
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.Renrivo.android.chayns.api.models.Tapp
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renrivo.utilities.logger.Log
import org.json.JSONObject

class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged, OnTappScrollInterface, BaseFragmentActivity.IActivityResult,
    NLevelAdapter.IActivityInfo, IChaynsWebView.AdContainerListener, SensorEventListener, KeyboardHeightObserver {
    companion object {
        internal lateinit var TAG: String
        private var firstTappId = 0
    }

    /** @suppress */
    private var navigationManager: BaseNavigationManager? = null

    /** @suppress */
    internal var bottomTabs: ArrayList<Tab>? = null




    /** @suppress */
    private var pushUrl: String? = null

    /** @suppress */
    private var pushUrlParam: String? = null

    /** @suppress */
    private var pushTabId = 0

    /** @suppress */
    private var rlFragmentContainer: RelativeLayout? = null

    /** @suppress */
    internal var rlBottomNavigationView: RelativeLayout? = null

    /** @suppress */
    internal var bottomNavigationView: BottomNavigationView? = null

    /** @suppress */
    private var customBottomNavigationView: CustomBottomNavigationView? = null

    /** @suppress */
    private var defaultGroupId = 0

    /** @suppress */
    private var defaultIconStyle: SetBottomTappsCall.IconStyle? = SetBottomTappsCall.IconStyle.SOLID

    /** @suppress */
    private var animLeftMargin = 0

    /** @suppress */
    private var animTopMargin = 0

    /** @suppress */
    private var anim_2: Animation? = null
    private var locationColorMode = ColorManager.MODE.LIGHT

    /**
     * Remove SmartClientFragment if it is present
     */
    fun removeSmartClientFragment() {
        // The fragment is removed only when present, and the animation end runs on the UI thread
        // after removal.
        val fragment = navigationManager?.getFragmentById(smartClientTappId)
        if (fragment != null) {
            runOnUiThread {
                getNavigationManager()?.removeFragment(smartClientTappId)
                onLocationAnimationOutEnd()
            }
        }
    }

    /** @suppress */
    fun selectFirstTapp() {
        // firstTappId is held in the companion, so all instances share it.
        onSelectTabEvent(OnSelectTapEvent(firstTappId, null, OnSelectTapEvent.TapEventType.FIRSTTAPP, false))
    }

    /** @suppress */
    fun setBottomNavigationItems(tapps: ArrayList<Tapp>, selectedTapp: Int, iconStyle: SetBottomTappsCall.IconStyle?) {
        if (rlBottomNavigationView != null) {
            val layoutParams = rlFragmentContainer?.layoutParams as? RelativeLayout.LayoutParams
            var margin = 0
            // isEnableSlidingQrScanner returns a nullable value, so only an explicit true applies
            // the margin. Otherwise the margin is reset to 0.
            if (SlitteApp.isEnableSlidingQrScanner() == true) {
                margin = resources.getDimension(R.dimen.fragment_bottom_margin_infocenter).toInt()
            }

            layoutParams?.bottomMargin = margin
            if (layoutParams != null) {
                val finalLayoutParams = layoutParams
                runOnUiThread {
                    rlFragmentContainer?.setLayoutParams(finalLayoutParams)
                    rlBottomNavigationView?.visibility = View.VISIBLE
                }
            }
        }

        // With forced login and no logged-in user, the menu is only emptied. Tabs, preferences and
        // any pending push stay untouched, though the bar may already have been made visible
        // above.
        if (SettingsManager.getINSTANCE().isForceLogin && !LoginManager.getInstance()!!.isLoggedIn()) {
            bottomNavigationView?.menu?.clear()
            return
        }

        bottomTabs = ArrayList<Tab>()

        for (t in tapps) {
            bottomTabs?.add(Tab(t))
        }

        defaultIconStyle = iconStyle

        this.runOnUiThread(SetBottomNavigationItems2(this, iconStyle))

        saveBottomTappsPref(tapps, selectedTapp, iconStyle)

        // A pending push url replaces the normal selection. Its tab id and parameter go to the
        // location web view instead of selecting selectedTapp.
        if (!TextUtils.isEmpty(pushUrl)) {
            var headers: MutableMap<String?, String?> = HashMap()
            val token = LoginManager.getInstance()!!.webToken

            if (token != null) {
                try {
                    val auth_ticket = String.format("Bearer %s", token)
                    headers.put("Authorization", auth_ticket)


                    if (navigationManager?.getChaynsLocationFragment()?.getWebView() != null) {
                        // the url parameter is passed as a quoted javascript string literal
                        val code =
                            String.format("window.chayns.selectTapp({\"id\":%d}, %s)", pushTabId, JSONObject.quote(pushUrlParam.toString()))
                        navigationManager?.getChaynsLocationFragment()?.getWebView()?.evaluateJavascript(code, null)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, e, "setBottomNavigationItems: String.format")
                }
            }

            // The push is consumed once, even when there is no token or no web view.
            pushUrl = null
        } else {
            setSelectedTabItem(selectedTapp)
            TabManager.getINSTANCE().setCurrentTappId(selectedTapp)
        }

        // Both tasks go through runOnUiThread in order, so padding is adjusted after the items are
        // set.
        runOnUiThread { this.adjustBottomTabsPadding() }
    }

    /** @suppress */
    internal fun clearBottomViewSelection() {
        val topChildView = bottomNavigationView?.getChildAt(0) as? BottomNavigationMenuView
        val bnvMenuView = topChildView ?: return
        for (i in 0..<bnvMenuView.childCount) {
            val itemView = bnvMenuView.getChildAt(i)
            // This is a hard cast, so every child of the menu view must be an item view.
            val bottomNavigationItemView = itemView as BottomNavigationItemView
            val bg = bottomNavigationItemView.findViewById<View?>(R.id.bnv_menuitem_bg)

            if (bg != null) {
                // Any zoom animation is detached before the circle is hidden.
                bg.animation = null
                bg.visibility = View.GONE
            }
        }
    }

    /** @suppress */
    fun setBottomViewSelectedItem(pos: Int) {
        val topChildView = bottomNavigationView?.getChildAt(0) as? BottomNavigationMenuView
        val itemView = topChildView?.getChildAt(pos)
        // If pos is past the last item, getChildAt gives null and nothing is drawn.
        if (itemView == null) return

        val tabView = itemView as? BottomNavigationItemView ?: return

        val oldrl = tabView.findViewById<RelativeLayout?>(R.id.bnv_menuitem_rl)
        val context: Context = this
        val bg = View(context)

        val params = RelativeLayout.LayoutParams(
            resources.getDimension(R.dimen.bnv_menuitem_bg_width).toInt(),
            resources.getDimension(R.dimen.bnv_menuitem_bg_width).toInt()
        )

        // The zoom animation is loaded once and reused for every selection.
        if (anim_2 == null) {
            anim_2 = AnimationUtils.loadAnimation(context, R.anim.zoom_in)
        }

        anim_2?.setFillEnabled(true)

        // Removing the previous container keeps repeated selections from stacking circles. The new
        // container takes over the same id.
        if (oldrl != null) {
            tabView.removeView(oldrl)
        }

        val rl = RelativeLayout(context)
        rl.setId(R.id.bnv_menuitem_rl)

        // remember the touch position so the selection circle starts where the tab was touched
        tabView.setOnTouchListener { v, event ->
            if (event.action != MotionEvent.ACTION_DOWN) {
                return@setOnTouchListener false
            } else {
                val top = event.getY()
                val left = event.getX()

                val circleSize = resources.getDimension(R.dimen.bnv_menuitem_bg_width)
                val iconWidth = resources.getDimension(R.dimen.bottom_navigation_icon_width)
                // The touch offset from the icon is clamped to plus or minus half the icon width,
                // then shifted by half the circle size. For example, with an icon width of 24 and
                // a circle size of 40, a touch at x = 50 gives 26, clamped to 12, so the margin is
                // 32. A touch at x = 0 gives -24, clamped to -12, so the margin is 8.
                var animLeftMargin = (left - iconWidth).toInt()
                animLeftMargin = animLeftMargin.coerceAtLeast(-(iconWidth / 2).toInt())
                animLeftMargin = animLeftMargin.coerceAtMost((iconWidth / 2).toInt())

                this.animLeftMargin = animLeftMargin + (circleSize / 2).toInt()

                var animTopMargin = (top - iconWidth).toInt()
                animTopMargin = animTopMargin.coerceAtLeast(-(iconWidth / 2).toInt())
                animTopMargin = animTopMargin.coerceAtMost((iconWidth / 2).toInt())

                this.animTopMargin = animTopMargin + (circleSize / 2).toInt()
            }

            false
        }

        // A negative Z draws the circle behind the item's icon and label.
        rl.setZ(-10f)

        tabView.addView(rl, ViewGroup.LayoutParams(-1, -1))

        bg.setId(R.id.bnv_menuitem_bg)
        // These are the fields written by the touch listener, not the local values inside it.
        params.topMargin = this.animTopMargin
        params.leftMargin = this.animLeftMargin
        bg.setLayoutParams(params)

        val d = ContextCompat.getDrawable(context, R.drawable.circle_color)

        if (SlitteApp.isChaynsApp() && locationColorMode == ColorManager.MODE.DARK) {
            val tintColor = ContextCompat.getColor(context, R.color.custom_bootom_nav_bar_inactive_dark_mode)
            d?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                tintColor,
                BlendModeCompat.SRC_ATOP
            )
        }

        bg.setBackground(d)


        rl.addView(bg)

        bg.startAnimation(anim_2)
    }

    /** @suppress */
    private fun getMenuItemPosition(item: MenuItem?): Int {
        var i = 0
        // Menu items carry their tapp id as text in titleCondensed. The result is the index in
        // bottomTabs, or -1 when there are no tabs, the item is null or nothing matches.
        if ((if (bottomTabs == null) 0 else bottomTabs!!.size) > 0 && item != null) {
            for (tab in bottomTabs!!) {
                if (tab.getTappID() == item.titleCondensed.toString().toInt()) {
                    return i
                }
                i++
            }
        }
        return -1
    }

    /** @suppress */
    fun setBottomNavigationItemsV2() {
        // Only the chayns app uses these group-based tabs.
        if (!SlitteApp.isChaynsApp()) return

        bottomTabs = SlitteApp.getMyChaynsBottomNavigationTapps(defaultGroupId)

        createMoreTabsView()

        runOnUiThread(SetBottomNavigationItemsV21(this))
    }

    /** @suppress */
    internal fun setBottomMenuItemUrl(src: String, itemPos: Int) {
        if (URLUtil.isValidUrl(src)) {
            // The application context is used when available, which binds the load to the
            // application's lifecycle, not this activity's. Invalid urls are ignored.
            Glide.with(SlitteApp.getAppContext() ?: this).asBitmap().load(src).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                    changeBottomMenuItemIcon(itemPos, bitmap)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    TODO("Not yet implemented")
                }
            })
        }
    }

    /** @suppress */
    internal fun setBottomMenuItemBase64(src: String, itemPos: Int) {
        try {
            // Malformed Base64 throws and is caught, leaving the icon unchanged.
            val decodedString = Base64.decode(src, Base64.DEFAULT)
            val icon = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)

            changeBottomMenuItemIcon(itemPos, icon)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** @suppress */
    private fun changeBottomMenuItemIcon(itemPos: Int, icon: Bitmap) {
        val const = 0

        val bottomItemView = bottomNavigationView?.getChildAt(0) as? ViewGroup

        if (bottomItemView != null) {
            val tempItem = bottomItemView.getChildAt(itemPos) as? BottomNavigationItemView
            // The item's first child must be an ImageView; otherwise this is null.
            val tempItemView = tempItem?.getChildAt(const) as? ImageView
            val params1 = tempItemView?.getLayoutParams()
            var rlMenuItem = tempItem?.findViewById<View?>(R.id.rlMenuItem)

            if (rlMenuItem == null) {
                // The layout is inflated without attaching it to the item.
                rlMenuItem = LayoutInflater.from(this).inflate(R.layout.bottom_menuitem_layout, tempItem, false)
            }

            runOnUiThread(ChangeBottomMenuItemIcon1(tempItemView, rlMenuItem!!, params1, tempItem, icon))
        }
    }

    /** @suppress */
    internal fun resetBottomMenuItemIcon(itemPos: Int) {
        val const = 0

        val bottomItemView = bottomNavigationView?.getChildAt(0) as? ViewGroup

        if (bottomItemView != null) {
            val tempItem = bottomItemView.getChildAt(itemPos) as? BottomNavigationItemView
            val tempItemView = tempItem?.getChildAt(const) as? ImageView
            val rlMenuItem = tempItem?.findViewById<View?>(R.id.rlMenuItem)

            runOnUiThread(ResetBottomMenuItemIcon1(tempItemView, rlMenuItem))
        }
    }

    /** @suppress */
    fun changeBottomMenuItemIcon(tappId: Int, icon: String?) {
        var bottomTabItemTappId: Int
        var i: Int

        // In the chayns app, icons go to the custom view by tapp id instead of the menu.
        if (SlitteApp.isChaynsApp()) {
            customBottomNavigationView?.setTabIcon(tappId, icon)
            return
        }

        val size = bottomNavigationView?.menu?.size() ?: 0

        // This also covers a null navigation view.
        if (size < 1) return

        val menuSize = bottomNavigationView!!.menu.size()
        i = 0
        while (i < menuSize) {
            val bottomTabItem = bottomNavigationView!!.menu.getItem(i)
            try {
                // Parsing inside the try means an item with a non-numeric id is skipped, not
                // fatal.
                bottomTabItemTappId = bottomTabItem.titleCondensed.toString().toInt()

                if (bottomTabItemTappId == tappId) {
                    // The drawable is built on the calling thread and only assigned on the UI
                    // thread. Only the first matching item changes.
                    val d: Drawable = BitmapDrawable(this.resources, iconAsBitmap(icon, false, false, null))
                    runOnUiThread {
                        bottomTabItem.setIcon(d)
                        setBottomTabBadges()
                    }
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            i++
        }
    }
}
