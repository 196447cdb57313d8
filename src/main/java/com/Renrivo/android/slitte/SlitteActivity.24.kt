package com.Renrivo.android.slitte

import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.hardware.SensorEventListener
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.IconTextView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse
import com.Renrivo.android.chayns.calls.data.DavidServerResponse
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.events.OnAppleLoggedInEvent
import com.Renrivo.android.slitte.events.OnDavidServerChangedEvent
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.events.OnSubTappChanged
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.manager.FontManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import com.squareup.otto.Subscribe
import com.renrivo.utilities.logger.Log
import java.util.HashMap

class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged, OnTappScrollInterface, BaseFragmentActivity.IActivityResult, NLevelAdapter.IActivityInfo, IChaynsWebView.AdContainerListener, SensorEventListener, KeyboardHeightObserver {

    private var activityPaused = false

    private var footer: View? = null

    private var navigationManager: BaseNavigationManager? = null

    private var tabsListView: ListView? = null

    private var tappsChanged = false

    private var userMode = Globals.eUserModes.User

    @Subscribe
    fun onAppleLoginDone(_event: OnAppleLoggedInEvent) {
        val loginResponse = AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Apple, null)
        loginResponse.authorizationCode = _event.accessCode
        loginResponse.redirectURI = "https://auth.login-service.example/v2/redirect/apple"

        // A null canceled flag counts as a successful login, since only an explicit true marks it
        // Canceled.
        if (_event.canceled == true) {
            loginResponse.loginState = AuthProvidersLoginCall.LoginStates.Canceled.value
        }
        else {
            loginResponse.loginState = AuthProvidersLoginCall.LoginStates.Successful.value
        }

        LoginManager.instance!!.login(loginResponse)
    }

    @Subscribe
    fun onSubTappChangedEvent(_event: OnSubTappChanged?) {
        // A sub-tapp change goes through the same path as a tabs change, including the paused
        // check below.
        onTabsChangedEvent(OnTabsChangedEvent(true))
    }

    @Subscribe
    fun onTabsChangedEvent(_event: OnTabsChangedEvent?) {
        Log.v(TAG, "onTabsChangedEvent")

        // While paused, no task runs; the change is only remembered in tappsChanged.
        if (activityPaused) {
            tappsChanged = true
            return
        }

        // The tabs refresh runs only in the chayns app, on the shared thread pool rather than the
        // serial AsyncTask executor.
        if (SlitteApp.isChaynsApp) {
            val task = TabsChangedTask(_event)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        }
    }

    @Subscribe
    fun onDavidServerChangedEvent(event: OnDavidServerChangedEvent?) {
        if (event != null) {
            // Only the first tapp is told about the new server, and only if it is a NewURLFragment
            // whose web view has registered a DAVID_SERVER_CHANGE callback.
            val fragment = navigationManager?.getFragmentById(firstTappId)
            if (fragment is NewURLFragment) {
                val chaynsWebView = fragment.webView.chaynsWebView
                if (chaynsWebView.hasCallback(ChaynsWebViewCallback.DAVID_SERVER_CHANGE)) {
                    chaynsWebView.getCallback(ChaynsWebViewCallback.DAVID_SERVER_CHANGE).callback(DavidServerResponse(SlitteApp.defaultServer))
                }
            }
        }
    }

    private fun toggleAdminMode(_on: Boolean = true) {
        Log.v(TAG, "toggleAdminMode")

        // With no groups loaded there is nothing to switch, so the user mode stays as it is.
        if (SlitteApp.uACGroups == null) {
            return
        }

        var on = _on
        var success = false

        // Only group 1 entries whose state differs from the requested one are flipped; because
        // isActive != on, !isActive equals on, so on keeps its value.
        for (i in 0..SlitteApp.uACGroups!!.size - 1) {
            if (SlitteApp.uACGroups!![i].groupID == 1 && SlitteApp.uACGroups!![i].isActive != on) {
                on = !SlitteApp.uACGroups!![i].isActive
                SlitteApp.uACGroups!![i].isActive = on
                success = true
            }
        }

        // The user mode and NFC change only if at least one group 1 entry actually changed.
        if (success) {
            userMode = Globals.eUserModes.Admin
            disableNFC()
        }
    }

    private fun toggleUserMode() {
        Log.v(TAG, "toggleUserMode")

        // With a null group list the user mode stays unchanged; otherwise it becomes User even
        // when no group 1 entry exists.
        if (SlitteApp.uACGroups != null) {
            for (i in 0..SlitteApp.uACGroups!!.size - 1) {
                if (SlitteApp.uACGroups!![i].groupID == 1) SlitteApp.uACGroups!![i].isActive = false
            }

            userMode = Globals.eUserModes.User
            disableNFC()
        }
    }

    fun pullToRefresh(_on: Boolean, webviewType: ChaynsUIFactory.WebviewType?, tappId: Int) {
        navigationManager?.pullToRefresh(_on, webviewType, tappId)
    }

    // returns whether or not PTR is enabled
    fun isPTREnabled(webviewType: ChaynsUIFactory.WebviewType): Boolean {
        // Only the main web view can report pull-to-refresh as enabled; a missing navigation
        // manager also yields false.
        if (webviewType == ChaynsUIFactory.WebviewType.MAIN_WEBVIEW) {
            return navigationManager?.isPTREnabled ?: false
        }

        return false
    }

    /**
     * Reuse webviews to rerender the content by loading the current url again
     */
    fun reLoginOnChaynsLocation() {
        val webViewChaynsSite = navigationManager?.getChaynsLocationFragment()?.webView
        if (webViewChaynsSite != null) {
            if (navigationManager?.isShowLocation == true) {
                // add headers to request
                val additionalHTTPHeaders = HashMap<String, String>()
                // The Authorization header is added only when a web token exists, while the
                // version header is always sent.
                if (LoginManager.instance!!.webToken != null) {
                    additionalHTTPHeaders["Authorization"] = "Bearer " + LoginManager.instance!!.webToken
                }
                additionalHTTPHeaders["X-mychanys"] = "" + StaticMethods.getVersionCode(SlitteApp.appContext)


                webViewChaynsSite.let {
                    // The reload is posted to the UI thread, because this method may be called
                    // from another thread and the web view must be touched there.
                    this@SlitteActivity.runOnUiThread({ it.loadUrl(it.getUrl(), additionalHTTPHeaders, currentSiteId, false) })
                }
            }
        }
    }

    fun forceReRenderWebview() {
        val fragment = navigationManager?.currentFragment
        if (fragment is NewURLFragment) {
            fragment.forceRerenderWebview()
        }
    }

    private fun updateFooter() {
        var params: ViewGroup.LayoutParams?

        if (footer == null) {
            // The footer is inflated once; later calls only refresh its colors, texts, visibility
            // and listeners.
            val footerView = LayoutInflater.from(SlitteApp.appContext).inflate(R.layout.left_menu_footer, null, false)
            footer = footerView

            if (ColorManager.getINSTANCE() != null) {
                val footerBackgroundColor = ColorManager.getINSTANCE().menuFooterBackground
                val containerHeaderView = footer?.findViewById<View>(R.id.rlLeftMenuItemContainer)
                containerHeaderView?.setBackgroundColor(footerBackgroundColor)
            }

            val tappIcon = footer?.findViewById<IconTextView>(R.id.itvTappIcon)
            if (tappIcon != null) {
                tappIcon.setText(Iconify.IconValue.fa_cog.formattedName())
                tappIcon.setTextColor(ColorManager.getINSTANCE().menuInActiveIcon)
            }

            // The footer is attached only when it is first created, so it is never added if the
            // list does not exist yet at that point.
            if (tabsListView != null) {
                tabsListView?.addFooterView(footer)
            }
        }

        var footerTextColor = ColorManager.getINSTANCE().menuGroupArrow

        // In high text contrast mode outside the chayns app, the text is white in dark theme and
        // black in every other theme.
        if (!SlitteApp.isChaynsApp && SlitteApp.isHighTextContrastEnabled) {
            // text is basically always black, except the theme mode is set to Dark
            footerTextColor = if (SettingsManager.getINSTANCE().themeMode == ColorManager.MODE.DARK) Color.WHITE else Color.BLACK
        }

        val devider = footer?.findViewById<View>(R.id.vSectionDivider)
        params = devider?.layoutParams as? RelativeLayout.LayoutParams
        devider?.layoutParams = params

        val settings = footer?.findViewById<TextView>(R.id.tvSettings)
        settings?.setText(R.string.settings)
        settings?.setTextColor(footerTextColor)
        settings?.setTypeface(FontManager.NORMAL)
        settings?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val prefs = Intent(this@SlitteActivity, SlittePreferenceActivity::class.java)
                startActivity(prefs)
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
            }
        })

        val logout = footer?.findViewById<TextView>(R.id.tvLogin)
        // The logout entry is hidden when no user is logged in.
        if (!LoginManager.instance!!.isLoggedIn) {
            logout?.visibility = View.GONE
        }
        else {
            logout?.visibility = View.VISIBLE
            logout?.setText(R.string.slittepro_logout)
            logout?.setOnClickListener { LoginManager.instance!!.logout() }
        }
        logout?.setTextColor(footerTextColor)
        logout?.setTypeface(FontManager.NORMAL)

        val itemContainer = footer?.findViewById<View>(R.id.rlLeftMenuItemContainer)
        itemContainer?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val prefs = Intent(this@SlitteActivity, SlittePreferenceActivity::class.java)
                startActivity(prefs)
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
            }
        })

        val menuDivider = footer?.findViewById<View>(R.id.vLeftMenuDivider2)
        menuDivider?.visibility = View.VISIBLE

        val imprintContainer = footer?.findViewById<View>(R.id.rlFooterImprintContainer)
        imprintContainer?.visibility = View.VISIBLE
        imprintContainer?.background = null

        val imprint = footer?.findViewById<TextView>(R.id.tvImprint)
        imprint?.setTypeface(FontManager.NORMAL)
        // The imprint link shows only when imprint data exists with a positive tapp id.
        if (SettingsManager.getINSTANCE().imprint != null && SettingsManager.getINSTANCE().imprint.imprintTappId > 0) {
            imprint?.visibility = View.VISIBLE
            imprint?.setTextColor(footerTextColor)
            imprint?.setOnClickListener {
                // The imprint data is read again at click time, so the link opens the current tapp
                // id.
                val imprintData = SettingsManager.getINSTANCE().imprint
                instance?.onSelectTabEvent(OnSelectTapEvent(imprintData.imprintTappId, imprintData.imprintParam, OnSelectTapEvent.TapEventType.TAPPID, false, true))
            }
        }
        else {
            imprint?.visibility = View.GONE
        }

        val privacy = footer?.findViewById<TextView>(R.id.tvPrivacy)
        privacy?.setTypeface(FontManager.NORMAL)
        // The privacy link uses the same imprint data but needs its own positive privacyTappId.
        if (SettingsManager.getINSTANCE().imprint != null && SettingsManager.getINSTANCE().imprint.privacyTappId > 0) {
            privacy?.visibility = View.VISIBLE
            privacy?.setTextColor(footerTextColor)
            privacy?.setOnClickListener(View.OnClickListener { view ->
                val imprint = SettingsManager.getINSTANCE().imprint
                onSelectTabEvent(OnSelectTapEvent(imprint.privacyTappId, imprint.privacyParam, OnSelectTapEvent.TapEventType.TAPPID, false, true))
            })
        }
        else {
            privacy?.visibility = View.GONE
        }

        // filler that pushes the footer to the bottom when the list is shorter than the screen
        var footerPlaceholder = footer?.findViewById<View>(R.id.vFooterPlaceholder)
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        // Example: a screen height of 1920, a list height of 1200 and a child height of 150 give
        // 1920 - (1200 + 2*150) = 420 px of filler.
        var height = (size.y - (TabManager.getINSTANCE().totalListHeight + 2 * resources.getDimension(R.dimen.menu_child_height))).toInt()
        params = footerPlaceholder?.layoutParams

        // When the list fills the screen or more, the height is zero or negative and the
        // placeholder keeps its previous height.
        if (height > 0 && params != null) {
            // there are only few tapps, so the filler takes the remaining space
            params.height = height
            footerPlaceholder?.layoutParams = params
        }
    }

}
