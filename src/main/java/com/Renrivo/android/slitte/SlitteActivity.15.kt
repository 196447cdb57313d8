package com.Renrivo.android.slitte

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.hardware.SensorEventListener
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.components.MoreBottomTabs
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface
import com.Renrivo.android.slitte.keyboard.KeyboardHeightObserver
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.manager.startIntercomApp
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.qrscanner.TransparencyBarcodeScannerDialog
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.renrivo.utilities.logger.Log
import java.util.ArrayList
import okhttp3.OkHttpClient
import okhttp3.Request

class SlitteActivity : BaseFragmentActivity(),
    BaseNavigationManager.OnPageChanged, OnTappScrollInterface,
    BaseFragmentActivity.IActivityResult, NLevelAdapter.IActivityInfo,
    IChaynsWebView.AdContainerListener, SensorEventListener,
    KeyboardHeightObserver {

    companion object {
        private var instance: SlitteActivity? = null

        @JvmStatic
        var firstTappId: Int = 0

        @JvmField
        val TAG: String = SlitteActivity::class.java.simpleName
    }

    private var navigationManager: BaseNavigationManager? = null
    var lastTapps: ArrayList<Int>? = null

    private var customBottomNavigationView: CustomBottomNavigationView? = null
    var centerIcon: ImageView? = null
        protected set
    private var pbChaynsWebview: ProgressBar? = null
    private var rlMainContent: RelativeLayout? = null
    private var slidingQRScannerLayout: SlidingUpPanelLayout? = null
    var rlChaynsContent: RelativeLayout? = null
        protected set

    var chaynsSiteColorMode: ColorManager.MODE? = null
    private var chaynsSiteViewColor: String? = null
    private val mOkChaynsSiteDesignClient = OkHttpClient()
    private val mDesignRequestCallback: okhttp3.Callback = SlitteActivityDesignRequestCallback(this)
    var chaynsSiteViewCreated = false
    var isShowSlidingQRScanner = false
    private var chaynsSiteViewInAnimation: Animation? = null
    private var preventShowError = false
    private var locationColorMode = ColorManager.MODE.LIGHT
    var moreBottomTabs: MoreBottomTabs? = null

    fun onLocationAnimationOutStart() {
        // Cleared as soon as the out animation starts, not when it ends.
        chaynsSiteViewCreated = false
    }

    fun onLocationAnimationInEnd() {
        runOnUiThread(SlitteActivityLocationAnimationInEndRunnable(this))
    }

    fun onLocationAnimationOutEnd() {
        setSelectedTabItem(TabManager.getINSTANCE().currentTappId)
        // Posting defers the runnable until the content layout has handled its pending work.
        rlChaynsContent?.post(SlitteActivityLocationAnimationOutEndRunnable(this))

        val currentFragment = navigationManager?.currentFragment
        // The current web view is resumed once the location has animated out.
        if (currentFragment is NewURLFragment) {
            currentFragment.webView?.onResume()
        }
    }

    fun setChaynsWebviewSettings() {
        // Without a web view in the location fragment nothing below runs, so the clients, the
        // download listener and the location colours all stay unset.
        navigationManager?.chaynsLocationFragment?.webView ?: return

        navigationManager?.chaynsLocationFragment?.webView?.setWebViewClient(MyWebViewClient())
        navigationManager?.chaynsLocationFragment?.webView?.setWebChromeClient(ChaynsWebChromeClient(this))
        navigationManager?.chaynsLocationFragment?.webView?.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            if (url.startsWith("blob:")) {
                return@setDownloadListener
            }
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }

        setChaynsLocationColors()
    }

    private fun setupChaynsSiteAnimations() {
        chaynsSiteViewInAnimation = AnimationUtils.loadAnimation(this, R.anim.chaynssite_scale_up)
        chaynsSiteViewInAnimation?.interpolator = DecelerateInterpolator()
        chaynsSiteViewInAnimation?.setAnimationListener(SlitteActivitySetupChaynsSiteAnimationListener(this))
    }

    val isChaynsSiteView: Boolean
        get() = navigationManager != null && navigationManager!!.isChaynsLocationFragmentCreated

    /**
     * The default is read at call time, so a bare call reloads whatever tapp is current then.
     */
    fun forceReloadTapp(tappId: Int = SlitteApp.getCurrentTappId()) {
        if (SlitteApp.isChaynsApp()) {
            val frag = navigationManager?.getFragmentById(tappId)
            if (frag is NewURLFragment) {
                val webview = frag.webView ?: return
                val tab = frag.tab
                // For tapp 251441, if startIntercomApp reports true the reload is skipped and that
                // app is shown instead.
                if (tab != null && tab.tappID == 251441 && startIntercomApp(this)) {
                    return
                }
                if (SlitteApp.isChaynsApp()) {
                    webview.checkReload()
                    // The fragment is brought to front only when the reloaded tapp is the current
                    // one, so reloading a background tapp does not switch the view.
                    if (tappId == SlitteApp.getCurrentTappId()) {
                        navigationManager?.showFragment(frag)
                    }
                } else {
                    val tappID = TabManager.getINSTANCE().currentTappId
                    val tappUrlParam = SlitteApp.getTappURLParam(tappID)
                    val script = ":window.chayns.selectTapp({\"id\":$tappID}, \"$tappUrlParam\")"
                    webview.evaluateJavascript(script, null)
                }
            }
        } else {
            val local = navigationManager?.chaynsLocationFragment
            local?.webView?.reload()
        }
    }

    fun checkChaynsSiteView(tabID: Int, itemId: Int) {
        if (tabID != firstTappId) {
            showHideChaynsSiteView(false)
            customBottomNavigationView?.setSelectionIndex(0)
            setStatusBarColor()
            return
        }
        // Tapping the first tapp again while the location is shown closes the scanner if it is
        // expanded or searching, and otherwise closes the site view.
        if (itemId == firstTappId && navigationManager != null && navigationManager!!.isShowLocation) {
            if (slidingQRScannerLayout?.panelState != SlidingUpPanelLayout.PanelState.EXPANDED
                    && slidingQRScannerLayout?.panelState != SlidingUpPanelLayout.PanelState.SEARCH) {
                closeChaynsSiteView()
            } else {
                closeSlidingQRScanner()
            }
            customBottomNavigationView?.setSelectionIndex(0)
            return
        }

        showHideChaynsSiteView(true)

        // Local copies let the mutable properties be smart-cast; the status bar colour changes
        // only when both are known, while the text colour is always set and is dark only for
        // MODE.DARK.
        val colorMode = chaynsSiteColorMode
        val color = chaynsSiteViewColor
        if (colorMode != null && color != null) {
            SlitteApp.setStatusBarColor(this, getTappBackground(colorMode, color))
        }
        SlitteApp.setStatusBarTextColor(this, colorMode != null && colorMode == ColorManager.MODE.DARK)
    }

    private fun sendChaynsSiteDesignRequest(siteId: String) {
        val url = "https://service.app.example/redirect/v0.5/$siteId/locationsettings/raw?fields=design,color,colormode"
        val request: Request = Request.Builder()
                .url(url)
                .header("User-Agent", SlitteApp.getUserAgent())
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Connection", "Keep-Alive")
                .header("Keep-Alive", "timeout=10")
                .build()
        // The request runs asynchronously, so its result reaches mDesignRequestCallback on an
        // OkHttp thread rather than the UI thread.
        mOkChaynsSiteDesignClient.newCall(request).enqueue(mDesignRequestCallback)
    }

    fun handleWebViewOnShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>?,
                                       fileChooserParams: WebChromeClient.FileChooserParams) {
        // The permission prompt is shown on the Intercom thread activity when one exists,
        // otherwise on this activity.
        val activity: Activity = IntercomThreadActivity.getInstance() ?: this
        PermissionManager.checkPermission(activity, PermissionManager.PERMISSIONS.PHOTO,
                SlitteActivityFileChooserPermissionCallback(this, activity, filePathCallback, fileChooserParams))
    }

    fun closeChaynsSiteView() {
        if (!SlitteApp.isChaynsApp()) {
            return
        }
        // Posted to the UI thread so this can be called from any thread.
        runOnUI(Runnable {
            customBottomNavigationView?.setSelectionIndex(0)
            navigationManager?.closeChaynsLocation(SlitteActivity.firstTappId)
        })
    }

    fun selectSmartClient(addToHistory: Boolean = true) {
        // When the smart client is already visible and has a URL, it is only reloaded with the
        // added params; history, tab selection and status bar stay untouched.
        if (isSmartClientVisible) {
            val webview = navigationManager?.chaynsLocationFragment?.webView
            var url = webview?.url

            if (webview != null && url != null) {
                url = webview.addUrlParams(url)
                webview.loadUrl(url)
                return
            }
        }

        if (isShowSlidingQRScanner) {
            closeSlidingQRScanner()
        }

        // The camera preview is stopped and stashed before the location opens so the scanner does
        // not keep the camera while hidden.
        if (SlitteApp.isChaynsApp() && TransparencyBarcodeScannerDialog.getInstance().isCameraStarted) {
            TransparencyBarcodeScannerDialog.getInstance().stopCameraPreview()
            TransparencyBarcodeScannerDialog.getInstance().stashCameraPreview(true)
        }
        openDavid3Location()
        val tappId = smartClientTappId
        // Removing before appending keeps each tapp once in the history, at its end; a null
        // history skips both steps.
        if (addToHistory) {
            if (lastTapps != null && lastTapps!!.contains(tappId)) {
                lastTapps?.remove(tappId)
            }
            lastTapps?.add(tappId)
        }
        showHideErrorHeader(false, preventShowError)
        TabManager.getINSTANCE().currentTappId = tappId
        customBottomNavigationView?.selectTapp(tappId)
        // The whole condition is gated by isChaynsApp, so outside the chayns app false is always
        // passed.
        SlitteApp.setStatusBarColor(this, SlitteApp.isChaynsApp() && (SlitteApp.isDarkModeOn(this) || locationColorMode == ColorManager.MODE.DARK
                || !SlitteApp.isChaynsApp() && ColorManager.getINSTANCE().mode == ColorManager.MODE.DARK))
        hideChaynsLogo()
    }

    private fun showHideChaynsSiteView(show: Boolean) {
        navigationManager?.showHideChaynsLocationFragment(SlitteActivity.firstTappId, show)
        // Hiding leaves the status bar as it is.
        if (!show) {
            return
        }

        // Site colours are applied to the status bar only on Android M and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val colorMode = chaynsSiteColorMode
            val color = chaynsSiteViewColor
            if (colorMode != null && color != null) {
                val bgColor = getTappBackground(colorMode, color)
                SlitteApp.setStatusBarColor(this, bgColor)
                SlitteApp.setStatusBarTextColor(this, colorMode != null && colorMode == ColorManager.MODE.DARK)
            }
        }

    }

    /**
     * Both caches are off, so every call fetches the icon again; the listener returns false,
     * leaving Glide to set the image or error as usual.
     */
    internal fun getChaynsViewIcon(siteId: String) {
        val iconUrl = "https://cdn.app.example/storage/$siteId/Images/icon-57.png"
        if (centerIcon != null) {
            runOnUiThread(object : Runnable {
                override fun run() {
                    Glide.with(this@SlitteActivity)
                            .load(iconUrl)
                            .listener(object : RequestListener<Drawable> {
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                    return false
                                }

                                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                    return false
                                }
                            })
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(centerIcon!!)
                }
            })
        }
        // The progress bar is hidden at once, before the icon has loaded and even when there is no
        // center icon.
        if (pbChaynsWebview != null) {
            pbChaynsWebview!!.visibility = View.GONE
        }
    }

    private fun createMoreTabsView() {
        // A visible more view is never rebuilt under the user.
        if (moreBottomTabs != null && moreBottomTabs!!.visibility == View.VISIBLE) {
            return
        }

        val myChaynsMoreViewTapps = SlitteApp.getMyChaynsMoreViewTapps()
        // Only an empty list aborts; a null list is still passed to MoreBottomTabs.
        if (myChaynsMoreViewTapps != null && myChaynsMoreViewTapps.isEmpty()) {
            Log.e(TAG, "ExtraTabs empty while creating moreBottomTabs")
            return
        }

        runOnUiThread(object : Runnable {
            override fun run() {
                rlMainContent?.let { layout ->
                    layout.removeView(moreBottomTabs)
                    moreBottomTabs = MoreBottomTabs(this@SlitteActivity, layout, myChaynsMoreViewTapps)
                }
            }
        })
    }

    fun hideShowMoreTabsView() {
        if (moreBottomTabs != null && moreBottomTabs!!.visibility == View.VISIBLE) {
            hideMoreTabsView()
        } else {
            showMoreTabsView()
        }
    }
}
