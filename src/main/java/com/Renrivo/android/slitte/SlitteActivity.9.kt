package com.Renrivo.android.slitte

import android.content.Intent
import android.hardware.SensorEventListener
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.WebDialog
import com.Renrivo.android.utils.thread.TaskExecutor
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.util.Locale

class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged,
    OnTappScrollInterface, BaseFragmentActivity.IActivityResult,
    NLevelAdapter.IActivityInfo, IChaynsWebView.AdContainerListener,
    SensorEventListener, KeyboardHeightObserver {

    private var navigationManager: BaseNavigationManager? = null
    private var rlFragmentContainer: RelativeLayout? = null
    var bottomNavigationView: BottomNavigationView? = null
    var bottomTabs: ArrayList<Tab>? = null
    private var slidingQRScannerLayout: SlidingUpPanelLayout? = null
    private var mapCover: View? = null
    private lateinit var qrScannerTapps: ArrayList<Int>
    private var isSlidingQRScannerRegistered = false

    private fun ensureLogin() {
        val loginIntent = Intent(this, StartLoginActivity::class.java)
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        // Assigning flags replaces every flag set on this intent so far.
        loginIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            // Cleared on every call, so a reset-password value only survives when the restore link
            // below supplies all three query parameters again.
            Preferences.setPreference(SlitteApp.appContext, "PREF_RESET_PASSWORD_PARAM", null)
            if (!TextUtils.isEmpty(intent?.action)) {
                // Safe to assert because the empty-or-null check above has just passed.
                when (intent.action!!) {
                    "INTENT_ACTION_CHAYNS_PROTOCOL" -> {
                        val uri = intent.data
                        if (uri != null) {
                            // password restore links are handed over to the browser
                            if (uri.toString().contains("restore", true)) {
                                // Both preferences are written before the browser takes over,
                                // because this activity finishes right after.
                                setAuthorityPreference(uri)
                                checkQueryParams(uri)
                                val browserIntent = Intent(Intent.ACTION_VIEW, uri)
                                browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                // Limits the view intent to the package held in
                                // SlitteApp.defaultBrowser.
                                browserIntent.setPackage(SlitteApp.defaultBrowser)
                                startActivity(browserIntent)
                                // Finishing and removing the task is delayed by 100 ms. The return
                                // also skips the forced-login check below.
                                Handler().postDelayed({ finishAndRemoveTask() }, 100L)
                                return
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A failure while handling the link is only printed, and the forced-login check still
            // runs.
            e.printStackTrace()
        }
        // Only when login is forced and nobody is logged in. Non-chayns apps open
        // ForceLoginActivity and keep this activity. Chayns apps with a live TobitLoginActivity
        // bring StartLoginActivity forward. Otherwise the login activity starts and this one
        // finishes.
        if (SettingsManager.getINSTANCE().isForceLogin) {
            if (!LoginManager.instance!!.isLoggedIn()) {
                if (!SlitteApp.isChaynsApp) {
                    startActivity(Intent(this, ForceLoginActivity::class.java))
                    return
                }
                if (SlitteApp.isChaynsApp && TobitLoginActivity.instance != null) {
                    val startLoginIntent = Intent(this, StartLoginActivity::class.java)
                    startLoginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(startLoginIntent)
                    return
                }
                startActivity(loginIntent)
                finish()
            }
        }
    }

    private fun setAuthorityPreference(uri: Uri) {
        // Lowercasing with Locale.ROOT keeps the comparisons independent of the device language. A
        // URI without an authority stores nothing.
        val authority = uri.authority?.toLowerCase(Locale.ROOT) ?: return
        when {
            authority == "chayns.cc" ->
                Preferences.setPreference(SlitteApp.appContext, "PREF_CC_LINK_PARAM", uri.toString())
            authority == "stadtquiz.de" ->
                Preferences.setPreference(SlitteApp.appContext, "PREF_STADTQUIZ_LINK_PARAM", uri.toString())
            // A substring match, so any host containing ".stadtquiz.de" qualifies, not only
            // subdomains.
            authority.contains(".stadtquiz.de") ->
                Preferences.setPreference(SlitteApp.appContext, "PREF_STADTQUIZ_LINK_PARAM", uri.toString())
            authority.contains("wmw-quiz.de") ->
                Preferences.setPreference(SlitteApp.appContext, "PREF_STADTQUIZ_LINK_PARAM", uri.toString())
        }
    }

    private fun checkQueryParams(uri: Uri) {
        // Reset parameters are never stored in the chayns app, and nothing is stored if code,
        // restore or email is missing.
        if (SlitteApp.isChaynsApp) return
        val code = uri.getQueryParameter("code") ?: return
        val restore = uri.getQueryParameter("restore") ?: return
        val email = uri.getQueryParameter("email") ?: return
        Preferences.setPreference(
            SlitteApp.appContext,
            "PREF_RESET_PASSWORD_PARAM",
            String.format("&code=%s&restore=%s&email=%s", code, restore, email)
        )
    }

    private fun versionCheck() {
        Log.v(TAG, "versionCheck")
        // The version check runs off the calling thread.
        TaskExecutor.executeAsynchronous {
            SlitteApp.checkVersion()
        }
    }

    private fun setupBottomNavigationView() {
        bottomNavigationView = findViewById(R.id.bottom_navigation)
        bottomNavigationView?.elevation = 3.0f
        bottomNavigationView?.setOnNavigationItemReselectedListener(object : BottomNavigationView.OnNavigationItemReselectedListener {
            override fun onNavigationItemReselected(menuItem: MenuItem) {
                Log.v(TAG, "setOnNavigationItemReselectedListener", LogData().add("onNavigationItemReselected", menuItem.title))
                val previousTabItem = bottomNavigationView?.menu?.findItem(TabManager.getINSTANCE().currentTappId)
                var tappItem: Tab? = null

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    SlitteApp.setStatusBarColor(
                        getInstance(),
                        if (SlitteApp.isChaynsApp) SlitteApp.chaynsAppStatusbarColor else ColorManager.getINSTANCE().tappBackground
                    )
                    SlitteApp.setStatusBarTextColor(
                        getInstance(),
                        SlitteApp.isChaynsApp && (SlitteApp.isDarkModeOn(getInstance()) || getLocationColorMode() == ColorManager.MODE.DARK) || !SlitteApp.isChaynsApp && ColorManager.getINSTANCE().mode == ColorManager.MODE.DARK
                    )
                }
                if (menuItem.titleCondensed != null) {
                    // titleCondensed carries the tab id as text. A non-numeric value throws
                    // NumberFormatException.
                    val tabId = menuItem.titleCondensed.toString().toInt()
                    tappItem = getBottomTabById(tabId)
                }
                //checks, if clicked item exists
                if (tappItem == null) return

                //this action happens if the same tapp in bottom navigation is clicked twice:
                //1st click opens tapp, 2nd click reloads
                if (previousTabItem != null) {
                    forceReloadTapp()
                }
            }
        })
        bottomNavigationView?.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                var tappItem: Tab? = null
                var tappID = 0
                val position = getMenuItemPosition(menuItem)
                val previousTabItem = bottomNavigationView?.menu?.findItem(TabManager.getINSTANCE().currentTappId)
                val menu = bottomNavigationView?.menu

                hideMoreTabsView()

                // Exclusive checkable, so at most one item in group 0 can be checked at once.
                menu?.setGroupCheckable(0, true, true)
                adjustBottomTabsPadding()

                if (menuItem.titleCondensed != null) {
                    tappID = menuItem.titleCondensed.toString().toInt()
                    bottomTabs?.let {
                        // Guards against a position of -1 or one past the known bottom tabs.
                        if (position < it.size && position > -1) {
                            tappItem = bottomTabs?.get(position)
                        }
                    }
                }

                when (menuItem.itemId) {
                    // Item id 5 never becomes selected.
                    5 -> {
                        //this item is not selectable, the previous tab stays checked
                        menuItem.isChecked = false
                        previousTabItem?.isChecked = true
                        return false
                    }
                    else -> {
                        //nothing happens if the tapp isn't available
                        if (tappItem == null) return false

                        // The item is checked here by hand, which is why both branches return
                        // false and the view does not apply its own selection.
                        menuItem.isChecked = true
                        //load new tapp and hide or show the web dialog
                        val tappUrlParam = SlitteApp.getTappURLParam(tappID)
                        selectTappJavascript(tappItem!!.tappID, tappUrlParam)
                        // Any value other than false counts as shown. Switching to a different
                        // tapp hides the dialog, and reselecting its own tapp shows it.
                        if (WebDialog.getInstance().isWebDialogIsShown != false) {
                            if (WebDialog.getInstance().currentTappId != tappID)
                                WebDialog.getInstance().hideShowWebDialog(false)
                            else
                                WebDialog.getInstance().hideShowWebDialog(true)
                        }
                        return false
                    }
                }
            }
        })
        handleScreenShotIntent(intent)
    }

    /**
     * if sliding qr scanner is enabled it will be collapsed; otherwise it will be hidden
     */
    private fun setupSlidingQrScannerLayout() {
        // A null setting counts as disabled.
        if (SlitteApp.isEnableSlidingQrScanner == true) {
            slidingQRScannerLayout?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        } else {
            slidingQRScannerLayout?.panelState = SlidingUpPanelLayout.PanelState.HIDDEN
        }
        slidingQRScannerLayout?.setTouchEnabled(true)
    }

    private fun initMapCover() {
        mapCover?.visibility = View.GONE
        // Returning false lets the touch reach the views below after the cover hides itself.
        mapCover?.setOnTouchListener { _, _ ->
            mapCover?.visibility = View.GONE
            false
        }
    }

    fun registerSlidingQRScanner(bundle: Bundle?) {
        // Registers once. The flag is only set when the layout exists, so an early call can be
        // retried later.
        if (!isSlidingQRScannerRegistered) {
            val layout = slidingQRScannerLayout
            if (layout != null) {
                isSlidingQRScannerRegistered = true
                layout.qrScannerDialog?.setSettings(bundle)
                if (SlitteApp.isEnableSlidingQrScanner == true) {
                    showSlidingQRScanner()
                } else {
                    hideSlidingQRScanner()
                }

                val currentTappId = TabManager.getINSTANCE().currentTappId
                // Keeps each tapp id at most once. qrScannerTapps must be initialised before this
                // runs.
                if (!qrScannerTapps.contains(currentTappId)) {
                    qrScannerTapps.add(currentTappId)
                }
            }
        }
    }

    private fun checkReloadTapp() {
        // Does nothing unless the intent asks for a reload and the current fragment is a
        // NewURLFragment with a web view.
        if (!intent.getBooleanExtra("INTENT_ACTION_RELOAD_TAPP", false)) return

        val currentTappId = TabManager.getINSTANCE().currentTappId
        val currentFragment = navigationManager!!.currentFragment
        if (currentFragment !is NewURLFragment) return

        val webView = currentFragment.webView
        if (webView != null) {
            webView.reload()
            webView.onResume()
            webView.resumeTimers()
            webView.chaynsWebView.tappVisibilityChanged("onFocus")
            setSelectedTabItem(currentTappId)
        }
    }

    private fun initLocationApp() {

        val darkMode =
            ColorManager.getINSTANCE().mode == ColorManager.MODE.DARK
        val params = Bundle()
        // For example, site_id1 "1234" and site_id2 "5678" give "1234-5678".
        val siteId = String.format("%s-%s", SlitteApp.appContext?.resources?.getString(R.string.site_id1) ?: "", SlitteApp.appContext?.resources?.getString(R.string.site_id2) ?: "")
        // Show bottom menu if it exists
        if ((getBottomTappsPref()?.size ?: 0) > 0) {
            setBottomNavigationItems(
                getBottomTappsPref()!!,
                getSelectedTappPref(),
                getTappsStylePref()
            )
        }


        // Set Statusbar - COLOR
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SlitteApp.setStatusBarColor(this, ColorManager.getINSTANCE().tappBackground)
        }

        // Set Statusbar - TEXT COLOR
        SlitteApp.setStatusBarTextColor(this, darkMode)


        params.putString("INTENT_EXTRA_TITLE", null)
        params.putBoolean("INTENT_NOPUSHNOTIFICATION", true)
        params.putBoolean("INTENT_LOGIN", true)
        //Deactivate animation
        params.putBoolean("BUNDLE_SHOW_ANIMATION_IN", false)
        params.putBoolean("BUNDLE_SHOW_ANIMATION_OUT", false)
        params.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true)

        params.putString("INTENT_SITEID", siteId)
        params.putString("INTENT_EXTRA_URL_EXTERN", "https://chayns.net/$siteId")


        //Fetch layoutparams, cast to relativelayout and set top margin to statusbar height
        val layoutParams = rlFragmentContainer?.layoutParams
        // When the container is not laid out in a RelativeLayout, neither the margin nor the site
        // view is set up.
        val relativeLayoutParams: RelativeLayout.LayoutParams? =
            if (layoutParams is RelativeLayout.LayoutParams) layoutParams else null


        relativeLayoutParams?.let { layoutParams ->
            runOnUiThread {
                layoutParams.topMargin = SlitteApp.statusBarHeight
                rlFragmentContainer?.layoutParams = layoutParams
            }
            createChaynsSiteView(params)
        }
    }



    companion object {
        @JvmField
        val TAG: String = SlitteActivity::class.java.simpleName
        private var instance: SlitteActivity? = null
    }
}
