package com.Renrivo.android.slitte

import android.animation.ValueAnimator
import android.content.Intent
import android.hardware.SensorEventListener
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.ImageView
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager
import com.Renrivo.android.slitte.manager.MyChaynsPushManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.manager.startIntercomApp
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.net.URLEncoder

class SlitteActivity : BaseFragmentActivity(),
    BaseNavigationManager.OnPageChanged, OnTappScrollInterface,
    BaseFragmentActivity.IActivityResult, NLevelAdapter.IActivityInfo,
    IChaynsWebView.AdContainerListener, SensorEventListener,
    KeyboardHeightObserver {

    private var processIntentAsync: Boolean = false
    var intentTabId: Int? = null
    var startedWithIntent: Boolean = false
    var chaynsDeRedirectAction: Runnable? = null

    private var queryBuilder: String? = null
    var externalUrl: String? = null
    var centerIcon: ImageView? = null

    private var chaynsSiteBundle: Bundle? = null
    private var isFirstOnResume: Boolean = true
    private var defaultGroupId: Int = 0
    private var navigationManager: BaseNavigationManager? = null

    private fun handleSelectLocationIntent(intent: Intent, data: Uri) {
        var siteId: String?
        var url: String?
        var tappId: String?
        var mainColor: String? = null
        var colorMode = 0
        val additionalParams = mutableListOf<Triple<String, String, Boolean>>()
        url = data.getQueryParameter("targetUri")
        if (intent.hasExtra("CHAYNS_INTENT_EXTRA_TARGETURI")) {
            url = intent.getStringExtra("CHAYNS_INTENT_EXTRA_TARGETURI")
        }
        if (url != null) {
            url = Uri.decode(url)
        }

        siteId = data.getQueryParameter("siteId")
        if (intent.hasExtra("CHAYNS_INTENT_EXTRA_SITEID")) {
            siteId = intent.getStringExtra("CHAYNS_INTENT_EXTRA_SITEID")
        }

        tappId = data.getQueryParameter("tapp")
        if (data.getQueryParameter("tappId") != null) {
            tappId = data.getQueryParameter("tappId")
        }

        if (intent.hasExtra("CHAYNS_INTENT_EXTRA_TAPPID")) {
            tappId = intent.getStringExtra("CHAYNS_INTENT_EXTRA_TAPPID")
        }


        var tappAction = data.getQueryParameter("tappAction")
        if (intent.hasExtra("CHAYNS_INTENT_EXTRA_TAPPACTION")) {
            tappAction = intent.getStringExtra("CHAYNS_INTENT_EXTRA_TAPPACTION")
        }

        if (siteId != null) {
            if (url == null) {
                url = "https://chayns.net/$siteId"
                if (tappId != null) {
                    url += "/tapp/index/$tappId"
                }
            }

            val pushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(siteId)
            pushData?.let { data ->
                mainColor = data.color
                colorMode = data.colorMode
                if (mainColor?.contains("#") != true) {
                    mainColor = "#$mainColor"
                }
            }
        }

        if (url == null) {
            return
        }

        if (tappAction != null) {
            additionalParams.add(Triple("tappAction", tappAction, false))
        }
        var params = getQueryFromChaynsProtocol(data, additionalParams)
        var bundle: Bundle? = null
        if (intent.hasExtra("location_settings")) {
            bundle = intent.getBundleExtra("location_settings")
        }

        bundle?.let {

        } ?: run {
            val extras = Bundle()
            extras.putString("INTENT_EXTRA_URL_EXTERN", url)
            extras.putString("INTENT_EXTRA_TITLE", null)
            extras.putString("INTENT_MAIN_COLOR", mainColor)
            extras.putString("INTENT_COLOR_MODE", colorMode.toString())
            extras.putString("INTENT_SITEID", siteId)
            extras.putBoolean("INTENT_LOGIN", true)
            extras.putString("TAPP_ID_URL", null)
            extras.putString("TAPP_ID", tappId)
            extras.putString("TAPP_ADDITIONAL_PARAM", params)
            extras.putBoolean("INTENT_NOPUSHNOTIFICATION", true)
            extras.putBoolean("BUNDLE_SHOW_ANIMATION_IN", false)
            extras.putBoolean("BUNDLE_SHOW_ANIMATION_OUT", false)
            extras.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true)
            bundle = extras
        }

        chaynsSiteBundle = bundle
        if (navigationManager?.isChaynsLocationFragmentCreated() == true) {
            navigationManager?.showHideChaynsLocationFragment(firstTappId, true)
            onLocationAnimationInStart()
            onLocationAnimationInEnd()
        } else {
            if (TabManager.getINSTANCE().currentTappId != firstTappId) {
                selectFirstTapp()
            }
        }

        processIntentAsync = false

        if (chaynsSiteBundle != null) {
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    createChaynsSiteView(chaynsSiteBundle)
                    chaynsSiteBundle = null
                }
            }, 500)
        }

        setIntent(null)
    }


    private fun handleSelectTappIntent(data: Uri) {
        var params = getQueryFromChaynsProtocol(data, null)
        var text = data.getQueryParameter("InternalName")
        if (text != null) {
            onSelectTabEvent(OnSelectTapEvent(text, params, OnSelectTapEvent.TapEventType.NAME))
            setIntent(null)
            startedWithIntent = true
            return
        }
        text = data.getQueryParameter("ShowName")
        if (text != null) {
            onSelectTabEvent(OnSelectTapEvent(text, params, OnSelectTapEvent.TapEventType.TEXT))
            setIntent(null)
            startedWithIntent = true
            return
        }
        text = data.getQueryParameter("Position")
        if (data.getQueryParameter("Position") != null) {
            onSelectTabEvent(
                OnSelectTapEvent(
                    text,
                    params,
                    OnSelectTapEvent.TapEventType.POSITION
                )
            )
            setIntent(null)
            startedWithIntent = true
            return
        }

        val tappAction = data.getQueryParameter("tappAction")
        if (!TextUtils.isEmpty(tappAction) && tappAction.equals("scan_qr", ignoreCase = true)) {
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    setOpenScannerWithShortcut(true)
                    openSlidingQRScanner()
                    setIntent(null)
                    startedWithIntent = true
                }
            }, 1000)
            return
        }

        var tappID = data.getQueryParameter("TappID")
        if (tappID == null) tappID = data.getQueryParameter("tappId")

        val tappId = tappID
            ?: firstTappId.toString()
        val id = tappId.toIntOrNull()


        id?.let { id ->
            if (SlitteApp.isChaynsApp()) {
                if (params != null && id == firstTappId) {
                    navigationManager?.showHideChaynsLocationFragment(id, true)
                }
            }
            if (SlitteApp.isChaynsApp()) {
                intentTabId = id
                onSelectTabEvent(
                    OnSelectTapEvent(
                        id,
                        params,
                        OnSelectTapEvent.TapEventType.TAPPID,
                        forceSelection = false
                    )
                )
            } else {
                selectTappJavascript(id, params)
            }
            setIntent(null)
            startedWithIntent = true
        }
    }

    private fun handleSelectCCIntent(data: Uri) {
        try {
            queryBuilder = "?tappAction=cc&ccUrl=" + URLEncoder.encode(data.toString(), "UTF-8")
            navigationManager?.let { manager ->
                if (manager.isShowLocation()) {
                    centerIcon?.setImageDrawable(null)
                    externalUrl = null
                }
            }
            onSelectTabEvent(
                OnSelectTapEvent(
                    firstTappId,
                    queryBuilder,
                    OnSelectTapEvent.TapEventType.FIRSTTAPP,
                    forceSelection = false
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleQuizIntent(data: Uri) {
        try {
            queryBuilder = "?tappAction=quiz&quizUrl=" + URLEncoder.encode(data.toString(), "UTF-8")
            navigationManager?.let { manager ->
                if (manager.isShowLocation()) {
                    closeChaynsSiteView()
                    centerIcon?.setImageDrawable(null)
                    externalUrl = null
                }
            }
            onSelectTabEvent(
                OnSelectTapEvent(
                    firstTappId,
                    queryBuilder,
                    OnSelectTapEvent.TapEventType.FIRSTTAPP,
                    forceSelection = false
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleChaynsDeRedirectIntent(data: Uri) {
        val path = data.path
        val queryParams = data.query
        path?.let {
            // Known paths that map directly to a tapp id
            val pathMap = mapOf(
                "/id" to -2,
                "/inbox" to getSmartClientTappId(),
                "/nearby" to 394940
            )

            val tab = SlitteApp.getMyChaynsBottomNavigationTapps(defaultGroupId).find { item ->
                val tappIdMatch = pathMap[path] == item.tappID
                val urlMatch = item.customUrl?.contains(path, true) == true
                tappIdMatch || urlMatch
            }

            tab?.let { tabTarget ->

                if ((tabTarget.tappID == TabManager.getINSTANCE().currentTappId) && (queryParams == null)) {
                    return
                } else if (tabTarget.tappID == 251441) {
                    if (startIntercomApp(this, queryParams)) {
                        return
                    }
                }

                if (tabTarget.tappID == getSmartClientTappId()) {
                    openDavid3Location(false)
                }

                chaynsDeRedirectAction = Runnable {
                    if (tabTarget.tappID == getSmartClientTappId()) {
                        selectSmartClient(true)
                    } else {
                        onSelectTabEvent(
                            OnSelectTapEvent(
                                tabTarget.tappID,
                                queryParams,
                                OnSelectTapEvent.TapEventType.TAPPID,
                                forceSelection = false
                            )
                        )
                    }

                    chaynsDeRedirectAction = null
                }

                // On first start the action stays pending and is run later
                if (!isFirstStart) {
                    chaynsDeRedirectAction?.let {
                        Handler(Looper.getMainLooper()).apply {
                            if (tabTarget.tappID == getSmartClientTappId()) {
                                postDelayed(it, 1000)
                            } else {
                                post(it)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun startCollectingBeacons() {
        if (!SlitteApp.isChaynsApp()) return
        try {
            Log.d(TAG, "start collecting beacons")
            if (BeaconLocationManager.isAllowed()) {
                val trigger = when {
                    isFirstOnResume -> {
                        BeaconLocationRequest.Trigger.COLD_START
                    }
                    BeaconLocationManager.wasScreenTurnedOn() -> {
                        BeaconLocationRequest.Trigger.DISPLAY_ON
                    }
                    else -> {
                        BeaconLocationRequest.Trigger.APP_IN_FOREGROUND
                    }
                }
                BeaconLocationManager.collectBeacons(trigger, 1000)
            }
        } catch (ex: Exception) {
            Log.w(TAG, ex, "error in start collecting beacons")
        }
    }

    private fun getQueryFromChaynsProtocol(
        data: Uri?,
        additionalParams: List<Triple<String, String, Boolean>>?
    ): String? {
        var params: String? = null
        data?.let { uri ->
            try {
                val builder = StringBuilder()
                var addParam = false
                for (queryName in uri.queryParameterNames) {
                    if (queryName.equals("siteId", true) || queryName.equals("tappId", true)) {
                        continue
                    }

                    uri.getQueryParameter(queryName)?.let { queryValue ->
                        builder.append("&")
                        builder.append(queryName)
                        builder.append("=")
                        builder.append(queryValue)
                        addParam = true
                    }
                }
                additionalParams?.forEach { triple ->
                    var paramName = triple.first
                    val paramValue = triple.second
                    val override = triple.third
                    var allow = true
                    if (!override) {
                        allow = !builder.toString().contains(paramName)
                    }
                    if (allow) {
                        builder.append("&")
                        builder.append(paramName)
                        builder.append("=")
                        builder.append(paramValue)
                        addParam = true
                    }
                }

                if (addParam) {
                    params = builder.toString().replaceFirst("&".toRegex(), "?")
                }
            } catch (ex: Exception) {
                Log.e(TAG,"Failed to get parameters",  LogData().add("ex", ex))
            }
        }
        return params
    }

    private fun animateMainLayout() {
        if (SlitteApp.isChaynsApp()) {
            animateMainLayoutPosition()
        } else {
            animateMainLayoutAlpha()
        }
    }

    private fun animateMainLayoutAlpha() {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 3000
        animator.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Float
            main_layout.scaleX = value
            main_layout.scaleY = value
            main_layout.alpha = value
        }

        runOnUI(Runnable {
            main_layout.alpha = 0f
            animator.start()
        })
    }

    /*
     * Companion
     */

    companion object {
        lateinit var TAG: String
        var isFirstStart = false

        private var firstTappId: Int = 0
        private var instance: SlitteActivity? = null

    }
}
