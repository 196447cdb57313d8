package com.Renrivo.android.slitte

import android.content.Intent
import android.hardware.SensorEventListener
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Handler
import com.Renrivo.android.chayns.calls.action.general.PageChangeListenerCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.sdk.login.LoginTypes
import com.Renrivo.android.slitte.events.OnNFCReceivedFromSystemIntentEvent
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.WebDialog
import java.util.ArrayList
import java.util.Locale

class SlitteActivity : BaseFragmentActivity(), BaseNavigationManager.OnPageChanged, OnTappScrollInterface, BaseFragmentActivity.IActivityResult, NLevelAdapter.IActivityInfo, IChaynsWebView.AdContainerListener, SensorEventListener, KeyboardHeightObserver {

    private var chaynsSiteBundle: Bundle? = null

    companion object {
        private var instance: SlitteActivity? = null

        private var firstTappId: Int = 0

        internal var UIHandler: Handler? = null
    }


    private var pageChangeListenerCallback: Callback<PageChangeListenerCall.PageChangeListenerResponse>? =
        null
    private var pageListenerTypes: ArrayList<Int>? = null
    private var pageChangeListenerResponse: PageChangeListenerCall.PageChangeListenerResponse? =
        null
    private var pushUrl: String? = null
    private var pushUrlParam: String? = null
    private var pushTabId = 0

    private var navigationManager: BaseNavigationManager? = null
    private var processIntentAsync: Boolean = false

    // region Actions

    //####################### Handler Actions #######################

    private fun handleOnResumeAction(intent: Intent?, action: String?) {
        if (intent != null && action != null) {
            when (action) {
                NfcAdapter.ACTION_TAG_DISCOVERED, NfcAdapter.ACTION_TECH_DISCOVERED, NfcAdapter.ACTION_NDEF_DISCOVERED -> handleNfcDiscovered(
                    intent
                )
                "INTENT_ACTION_CHAYNS_PROTOCOL" -> handleChaynsProtocol(intent)
                "INTENT_ACTION_DYNAMIC_LINK_PROTOCOL" -> handleDynamicLinkProtocol(intent)
                "INTENT_ACTION_OPEN_EMAIL" -> handleOpenEmail(intent)
                "com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver.INTENT_ACTION_BEACON_NOTI" -> handleBeaconNotification(intent)
                "com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION" -> handleSplashIntentNotification(intent)
            }
        }
    }

    /**
     * Handle Protocol Actions
     *
     * @param intent Intent
     */
    private fun handleChaynsProtocol(intent: Intent) {
        val data = intent.data
        if (data != null) {
            val dataString = data.authority
            if (dataString != null) {
                when (dataString.lowercase(Locale.ROOT)) {
                    "selecttapp" -> {
                        if (processIntentAsync) animateMainLayout()

                        handleSelectTappIntent(data)
                    }
                    "selectlocation" -> {
                        if (processIntentAsync) animateMainLayout()

                        handleSelectLocationIntent(intent, data)
                    }
                    "login" -> {
                        if (processIntentAsync) animateMainLayout()

                        handleLoginIntent(data)
                    }
                    "enforcelogin" -> {
                        if (processIntentAsync) animateMainLayout()

                        LoginManager.instance!!.handelAuthProviderToken(data)
                        setIntent(null)
                    }
                    "chayns.cc" -> {
                        if (processIntentAsync) animateMainLayout()

                        handleSelectCCIntent(data)
                        setIntent(null)
                    }
                    "chayns.de" -> {
                        if (processIntentAsync) animateMainLayout()

                        handleChaynsDeRedirectIntent(data)
                        setIntent(null)
                    }
                    "wmw-quiz.de", "stadtquiz.de" -> {
                        if (processIntentAsync) animateMainLayout()

                        handleQuizIntent(data)
                        setIntent(null)
                    }
                    else -> {
                        if (processIntentAsync) animateMainLayout()
                        setIntent(null)
                    }
                }

                if (dataString.lowercase(Locale.ROOT).contains(".stadtquiz.de")
                ) {
                    handleQuizIntent(data)
                    setIntent(null)
                }
                if (Preferences.getPreference(
                        SlitteApp.appContext,
                        "PREF_RESET_PASSWORD_PARAM",
                        null
                    ) != null
                ) {
                    Preferences.setPreference(
                        SlitteApp.appContext,
                        "PREF_RESET_PASSWORD_PARAM",
                        null
                    )
                    val onSelectTapEvent = OnSelectTapEvent(-2,
                        "?accordion=accessEMail", OnSelectTapEvent.TapEventType.TAPPID, false)
                    onSelectTabEvent(onSelectTapEvent)
                }
            }
        }
    }

    /**
     * Handle Dynamic Link Actions
     *
     * @param intent Intent
     */
    private fun handleDynamicLinkProtocol(intent: Intent) {
        val data = intent.data
        if (data != null) {
            val dataString = data.authority ?: ""
            when (dataString) {
                "chayns.cc" -> {
                    handleSelectCCIntent(data)
                    setIntent(null)
                }
                "wmw-quiz.de" -> {
                    handleQuizIntent(data)
                    setIntent(null)
                }
                "stadtquiz.de" -> {
                    handleQuizIntent(data)
                    setIntent(null)
                }
                else -> {
                    if (dataString.lowercase(Locale.ROOT).contains(".stadtquiz.de")
                    ) {
                        handleQuizIntent(data)
                        setIntent(null)
                    } else {
                        val intentSplit = data.path
                        if (intentSplit != null) {
                            val linkType = arrayOf(
                                "/selecttapp",
                                "/selectlocation",
                                "/login",
                                "/enforcelogin",
                                "/default"
                            )
                            var typeIndex = 0
                            while (typeIndex < linkType.size && !intentSplit.lowercase(Locale.ROOT)
                                    .startsWith(linkType[typeIndex])
                            ) {
                                typeIndex++
                            }
                            // unknown paths fall back to the last entry ("/default")
                            when (linkType[if (typeIndex < linkType.size) typeIndex else linkType.size - 1]) {
                                "/enforcelogin" -> {
                                    LoginManager.instance!!.handelAuthProviderToken(data)
                                    setIntent(null)
                                }
                                "/selecttapp" -> handleSelectTappIntent(data)
                                "/selectlocation" -> handleSelectLocationIntent(intent, data)
                                "/login" -> handleLoginIntent(data)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle 'Bluetooth' Notification Actions
     *
     * @param intent Intent
     */
    private fun handleBeaconNotification(intent: Intent) {
        val beaconAction =
            intent.getIntExtra("INTENT_EXTRA_BEACON_NOTI_ACTION", 0)
        if (beaconAction > 0) {
            val tabId =
                intent.getStringExtra("INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM")
            onSelectTabEvent(OnSelectTapEvent(tabId, null))
            setIntent(null)
        }
    }

    /**
     * Handle 'NFC' Discovered Actions
     *
     * @param intent Intent
     */
    private fun handleNfcDiscovered(intent: Intent) {
        UIHandler?.postDelayed(object : Runnable {
            override fun run() {
                onNFCReceivedFromService(OnNFCReceivedFromSystemIntentEvent(intent))
            }
        }, 200)
    }

    /**
     * Handle Splash Intent Notification Actions
     *
     * @param intent Intent
     */
    private fun handleSplashIntentNotification(intent: Intent) {
        if (WebDialog.getInstance() != null) {
            WebDialog.getInstance().dismissWebViewDialog(null, false)
        }
        var type: String? = null
        if (intent.hasExtra("emailBundle")) {
            handleOpenEmail(intent)
            animateMainLayout()
            return
        }

        if (intent.hasExtra("type")) {
            type = intent.getStringExtra("type")
        }

        if (intent.hasExtra("id") && intent.hasExtra("type")) {
            if (type != null && type.contains("rss-")) {
                val rssFeedIdString = type.replace("rss-", "")
                showHideChaynsSiteView(false)

                UIHandler?.postDelayed(SplashRssRunnable(rssFeedIdString), 200)

                animateMainLayout()
                setIntent(null)
                return
            }

            if (intent.hasExtra("chaynsSite")) {
                chaynsSiteBundle = intent.getBundleExtra("chaynsSite")
            }

            if (chaynsSiteBundle != null) {
                if (TabManager.getINSTANCE().currentTappId != firstTappId) {
                    selectFirstTapp()
                }
                chaynsSiteBundle?.putBoolean("BUNDLE_SHOW_ANIMATION_IN", false)
                if (processIntentAsync) processIntentAsync = false

                Handler().postDelayed({
                    createChaynsSiteView(chaynsSiteBundle)
                    chaynsSiteBundle = null
                    setIntent(null)
                }, 200)
                return
            }
        }

        val pref_last_selected_tapp_id = intent.getIntExtra("PREF_LAST_SELECTED_TAPP", 0)
        if (intent.hasExtra("tappId")) {
            var tappId = -1

            try {
                tappId = intent
                    .getStringExtra("tappId")?.toInt() ?: -1
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (tappId >= 0 && tappId != pref_last_selected_tapp_id) {
                chaynsSiteBundle = null
                if (intent.hasExtra("chaynsSite")) {
                    chaynsSiteBundle = intent.getBundleExtra("chaynsSite")
                }

                if (chaynsSiteBundle != null) {
                    if (TabManager.getINSTANCE().currentTappId != firstTappId) {
                        selectFirstTapp()
                    }
                    chaynsSiteBundle?.putBoolean(
                        "BUNDLE_SHOW_ANIMATION_IN",
                        false
                    )

                    if (processIntentAsync) processIntentAsync = false

                    Handler().postDelayed({
                        animateMainLayout()
                        createChaynsSiteView(
                            chaynsSiteBundle
                        )
                        chaynsSiteBundle = null
                        setIntent(null)
                    }, 200)
                    return
                } else {
                    animateMainLayout()

                    if (SlitteApp.isChaynsApp) {
                        UIHandler?.postDelayed(
                            SplashTappRunnable(tappId),
                            200
                        )
                    } else {
                        pushUrl = null
                        pushUrlParam = null

                        var pushAction: String? = null
                        if (intent.hasExtra("INTENT_EXTRA_PUSH_ACTION")) pushAction =
                            intent.getStringExtra("INTENT_EXTRA_PUSH_ACTION")

                        if (intent.hasExtra("INTENT_EXTRA_URL_EXTERN")) {
                            pushUrl =
                                intent.getStringExtra("INTENT_EXTRA_URL_EXTERN")
                            pushTabId = tappId
                            if (pushUrl != null && pushUrl!!.contains("?")) {
                                pushUrlParam =
                                    pushUrl!!.substring(pushUrl!!.indexOf("?") + 1)
                            }
                        }

                        val pageChangeListenerCallObject =
                            PageChangeListenerCall.PageChangeCallbackObject(
                                null, tappId,
                                pushUrlParam,
                                resources
                                    .getInteger(R.integer.locationid), pushAction, pushUrl,
                                null
                            )
                        pageChangeListenerResponse =
                            PageChangeListenerCall.PageChangeListenerResponse(
                                PageChangeListenerCall.ChangeType.PUSH_NOTIFICATION.value,
                                "pushNotification",
                                pageChangeListenerCallObject
                            )

                        val countOfListener = if (pageListenerTypes != null) pageListenerTypes!!.size else 0
                        if (countOfListener > 0 && pageListenerTypes != null && pageListenerTypes!!.contains(
                                PageChangeListenerCall.ChangeType.PUSH_NOTIFICATION.value
                            )
                        ) {
                            if (pageChangeListenerCallback != null) pageChangeListenerCallback!!.callback(
                                pageChangeListenerResponse
                            )
                            pageChangeListenerResponse = null
                        }
                    }
                    setIntent(null)
                    return
                }
            } else {
                setIntent(null)
                return
            }
        }

        if (intent.hasExtra("type")) {
            animateMainLayout()

            if ("ShowTapp".equals(type, ignoreCase = true)) {
                val tappIdString = intent.getStringExtra("tappname")
                val newTappId: Int
                if (tappIdString != null) {
                    newTappId = tappIdString.toIntOrNull() ?: -1
                } else {
                    return
                }

                if (newTappId == pref_last_selected_tapp_id) {
                    return
                }

                if (navigationManager != null && navigationManager!!.isShowLocation) {
                    showHideChaynsSiteView(false)
                }

                if (newTappId > 0) {
                    UIHandler?.postDelayed(
                        SplashTappIdRunnable(newTappId),
                        200
                    )
                } else {
                    UIHandler?.postDelayed(
                        SplashTappNameRunnable(tappIdString),
                        200
                    )
                }

                setIntent(null)

                return
            }
        }
    }

    /**
     * Handle Login Actions with an access token
     *
     * @param data Uri
     */
    private fun handleLoginIntent(data: Uri) {
        val accessToken = data.getQueryParameter("accessToken")
        if (accessToken != null) {
            LoginManager.instance!!
                .openTobitSession(LoginTypes.None, accessToken)
            intent.replaceExtras(Bundle())
            intent.action = ""
            intent.data = null
            intent.flags = 0
        }
    }

    private inner class SplashRssRunnable(private val rssIdString: String) : Runnable {

        override fun run() {
            TabManager.getINSTANCE().selectRssTappWithoutNavigation(
                rssIdString
            )
            createChaynsSiteView(chaynsSiteBundle)
            chaynsSiteBundle = null
        }
    }

    private inner class SplashTappRunnable(private val tappId: Int) : Runnable {

        override fun run() {
            selectTapp(tappId)

            chaynsSiteBundle = Bundle()
            createChaynsSiteView(chaynsSiteBundle)
            animateMainLayout()
            chaynsSiteBundle = null
        }
    }

    private inner class SplashTappIdRunnable(private val tappId: Int) : Runnable {

        override fun run() {
            animateMainLayout()

            TabManager.getINSTANCE()
                .selectTappWithoutNavigation(tappId, null)
            navigationManager!!
                .replaceFragmentById(navigationManager!!.mainContainerViewId)

            TabManager.getINSTANCE().setLastShownTabByContainerViewId(
                navigationManager!!
                    .mainContainerViewId,
                true
            )
            startPushNotification()
        }
    }

    private inner class SplashTappNameRunnable(private val tappnameString: String?) :
        Runnable {

        override fun run() {
            val tapps =
                TabManager.getINSTANCE().getTappsByName(tappnameString)

            if (tapps.isEmpty()) {
                getPageTapps(tappnameString)
                return
            }

            val tapp = tapps[0]
            TabManager.getINSTANCE().selectTappWithoutNavigation(tapp!!.tappId, null)
            navigationManager!!.replaceFragmentById(navigationManager!!.mainContainerViewId)
        }
    }

    // endregion
}
