package com.Renrivo.android.slitte

import android.hardware.SensorEventListener
import android.net.http.SslError
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.data.model.TabGroup
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.manager.AppCacheManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SubTappManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.web.ChaynsCodesWebView
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.net.URL

class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged, OnTappScrollInterface, BaseFragmentActivity.IActivityResult,
        NLevelAdapter.IActivityInfo, IChaynsWebView.AdContainerListener, SensorEventListener, KeyboardHeightObserver {

    // region UI

    var bottomNavigationView: BottomNavigationView? = null
        private set
    private var customBottomNavigationView: CustomBottomNavigationView? = null
    var bottomTabs: ArrayList<Tab>? = null
        private set
    private var userMode : Globals.eUserModes? = Globals.eUserModes.User
    var externalUrl:String? = null

    inner class MyWebViewClient : WebViewClient() {

        var didLocationWebViewError: Boolean = false
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {

            try {

                val cName = error.getCertificate().getIssuedTo().getCName()
                val isDevServer = error.getCertificate().getIssuedTo().cName.equals("*.chayns.net", ignoreCase = true)
                if (isDevServer) {
                    handler.proceed()
                    return
                }

                // Entries that do not match the certificate are removed from the map
                val iterator = LoginManager.serversMap.entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    val url = URL(entry.value)
                    if (cName.equals(url.authority, ignoreCase = true) || cName.equals(url.host, ignoreCase = true)) {
                        handler.proceed()
                        return
                    }
                    iterator.remove()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            handler.cancel()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (externalUrl == null || view.url != request.getUrl().toString()) {
                if (request.method != "GET") {
                    return
                }

                if (request.url.lastPathSegment == null) {
                    return
                }

                // Only errors of .html pages are handled here
                if (request.url.lastPathSegment == null || !request.url.lastPathSegment!!.contains(".") || request.url.lastPathSegment!!.substring(request.url.lastPathSegment!!.indexOf(".")) != ".html") {
                    return
                }
            }

            val data = LogData()
            data.add("request_uri", request.url.toString())
            data.add("error", error.description.toString())
            Log.d(TAG, "onReceivedError", data)
            didLocationWebViewError = true
            var navigationManager: BaseNavigationManager? = this@SlitteActivity.getNavigationManager()
            if (navigationManager != null) {
                val chaynsLocationFragment = navigationManager!!.getChaynsLocationFragment()
                if (chaynsLocationFragment != null) {
                    chaynsLocationFragment!!.showErrorPage()
                }
            }
        }
    }

    // endregion

    private class TabsChangedTask internal constructor(var _event: OnTabsChangedEvent?) : AsyncTask<Void, Void, ArrayList<TabGroup>?>() {

        override fun doInBackground(vararg params: Void): ArrayList<TabGroup>? {

            SubTappManager.getINSTANCE().checkSubTapps()
            AppCacheManager.getINSTANCE().checkCache()

            val tabGroups = TabManager.getINSTANCE().tabGroups
            return if (tabGroups == null || tabGroups.size == 0) {
                null
            } else tabGroups

        }

        override fun onPostExecute(tabs: ArrayList<TabGroup>?) {

            val activity = SlitteActivity.instance ?: return
            if ((tabs?.size ?: 0) == 0) {
                return
            }

            val oldTab = activity.getCurrentTabName()

            // region Create tab structure
            activity.loadTabs(false)
            // endregion

            // Select the first tapp when no bottom tabs are shown
            if (SlitteApp.isChaynsApp()) {

                val customBottomNavigationView = activity.getCustomBottomNavigationView()
                val length = customBottomNavigationView?.bottomTabs?.size ?: 0

                if (length <= 0) {
                    activity.onSelectTabEvent(OnSelectTapEvent(firstTappId, null, OnSelectTapEvent.TapEventType.FIRSTTAPP, false))
                }
            } else {
                if (activity.bottomNavigationView!!.getMenu().size() <= 0) {
                    activity.onSelectTabEvent(OnSelectTapEvent(firstTappId, null, OnSelectTapEvent.TapEventType.FIRSTTAPP, false))
                }
            }

            // region User & Admin Mode
            run {
                val currentTab = TabManager.getINSTANCE().currentTappId
                if (currentTab <= 0 && currentTab != -2) {
                    val context = instance
                    if (context == null || context.resources == null || currentTab != context.resources.getInteger(R.integer.david3_tappid)) {
                        activity.onSelectTabEvent(OnSelectTapEvent(firstTappId, null, OnSelectTapEvent.TapEventType.FIRSTTAPP, false))
                    }
                }

                if (activity.userMode == Globals.eUserModes.Admin && !SlitteApp.isInUACGroup(1)) {
                    activity.toggleUserMode()
                }
            }
            // endregion User & Admin Mode
            if (_event != null && _event!!.isOnlyLeftMenuChange()) {
                activity.onSelectTabEvent(OnSelectTapEvent(oldTab, null, OnSelectTapEvent.TapEventType.UNKNOWN))
                return
            }

            UIHandler?.postDelayed({
                activity.hideWaitCursor()
                if (activity.getActivityPaused()) return@postDelayed


                var tag: String? = activity.getCurrentTabName()

                val isNotificationIntent = activity.intent?.action == "com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION"
                if (isNotificationIntent) {

                    if (_event != null && _event!!.tappName != null) {
                        tag = _event!!.tappName
                    }
                    activity.onSelectTabEvent(OnSelectTapEvent(tag, null, _event != null && _event!!.forceCloseDrawer()))
                }
            }, 200)
        }
    }

    companion object {


        @JvmField
        public var UIHandler:Handler? = null

        @JvmStatic
        fun runOnUI(runnable: Runnable) {
            if (UIHandler == null) {
                UIHandler = Handler(Looper.getMainLooper())
            }
            UIHandler?.post(runnable)
        }

        @JvmField
        val TAG = SlitteActivity::class.java.simpleName

        @JvmStatic
        var chaynsCodesWebView: ChaynsCodesWebView? = null
        private var shouldFinishOnNextDuplicateCreate: Boolean = false

        @JvmStatic
        var firstTappId: Int = 0

        @JvmStatic
        var instance: SlitteActivity? = null
            private set

        @JvmStatic
        val isFirstTabSelected : Boolean
        get() = TabManager.getINSTANCE().currentTappId.equals(firstTappId)

        @JvmStatic
        fun finishOnNextDuplicateCreate() {
            this.shouldFinishOnNextDuplicateCreate = true
        }

        var BOTTOM_TAPPS: String
        var BOTTOM_TAPPS_LIST: String
        var BOTTOM_TAPPS_STYLE: String
        var BOTTOM_SELECTED_TAPP: String

        init {
            firstTappId  = SlitteApp.resources.getInteger(R.integer.firstTappId)
            BOTTOM_TAPPS  = TAG + "bottomtappids"
            BOTTOM_TAPPS_LIST  = TAG + "bottomtappidslist"
            BOTTOM_TAPPS_STYLE  = TAG + "bottomtappidsstyle"
            BOTTOM_SELECTED_TAPP  = TAG + "selectedtappid"
        }
    }
}
