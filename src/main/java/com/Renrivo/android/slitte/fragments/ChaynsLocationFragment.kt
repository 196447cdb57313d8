/*
 * Hosts a ChaynsLocationWebView inside a pull-to-refresh container and loads a location URL into
 * it with login headers. onCreate reads the URL, color mode, main color and flags from the
 * arguments, and loadLocationUrl(url, param, bundle) can replace them later. A load asked for
 * before onViewCreated is held in shouldLoadLocationURLAfterCreate and run from onViewCreated.
 * Without a custom domain, the URL is first resolved with an OkHttp HEAD request, and the resolved
 * URL plus extra parameters becomes locationUrl. The lifecycle callbacks pause, resume and tear
 * down the web view, tint the background and report enter and exit animations to SlitteActivity,
 * and an error overlay is built on first use.
 */
package com.Renrivo.android.slitte.fragments

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.colors.ColorManager.COLORS
import com.Renrivo.android.colors.ColorManager.MODE
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsLocationWebView
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.renrivo.utilities.logger.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

class ChaynsLocationFragment : Fragment() {
    /**
     * Root view, inflated only on the first onCreateView call and returned again on later calls,
     * so the web view inside it is kept across view recreation.
     */
    @get:JvmName("getVChaynsSite")
    
    var vChaynsSite: View? = null
        private set

    /**
     * Created in onCreateView; stays null if requireContext threw there.
     */
    var webView: ChaynsLocationWebView? = null
        private set
    /**
     * Set from INTENT_ASYNC_LOAD_URL; when true, onCreateView does not start a load and the caller
     * is expected to call loadLocationUrl itself.
     */
    private var preventLoadURLOnCreate = false

    /**
     * Toggled at the start of every fragment animation in onCreateAnimation, set to true up front
     * when there is no entry animation, and reset to false in onDestroy and onDetach.
     */
    var isShown = false
    private var withAnim = false
    private var locationUrl: String? = null

    var chaynsSiteMainColor: String? = null
    /**
     * Raw color mode string from the bundle: "1" maps to DARK, "2" to PURE, anything else to
     * LIGHT.
     */
    private var _colorMode: String? = null

    /**
     * The mapped mode is cached in the backing field on the first read after _colorMode is set.
     * While _colorMode is null, LIGHT is returned without caching, so a later value can still take
     * effect. After caching, a new _colorMode from loadLocationUrl is ignored unless colorMode is
     * assigned.
     */
    var colorMode: MODE? = null
        
        get() {
            if (field != null) {
                return field
            }
            if (_colorMode == null) {
                return MODE.LIGHT
            }
            field = when (_colorMode) {
                "1" -> MODE.DARK
                "2" -> MODE.PURE
                else -> MODE.LIGHT
            }
            return field
        }

    /**
     * Built on first access: it looks up the errorContent layout in vChaynsSite and styles its
     * icon, text and button for the current mode. If vChaynsSite is still null, the field stays
     * null and the lookup is tried again on the next access.
     */
    private var clErrorContent: ConstraintLayout? = null
        get(){
            if (field == null){
                field = vChaynsSite?.findViewById<ConstraintLayout>(R.id.errorContent)
                val errorText = field?.findViewById<TextView>(R.id.errorText)
                val errorButton = field?.findViewById<Button>(R.id.errorButton)
                val errorIcon = field?.findViewById<ImageView>(R.id.errorIcon)
                // Assigning colorMode also replaces the cached mode, so every later read of
                // colorMode returns PURE for this fragment.
                if (fragmentTappId == -700) {
                    colorMode = MODE.PURE
                }
                val currentMode = colorMode
                // A missing or unparsable main color falls back to the app's default scheme color
                // for the icon and the button tint.
                val colorAccent = try {
                    Color.parseColor(chaynsSiteMainColor)
                } catch (e: Exception) {
                    SlitteApp.defaultColorSchemeColor
                }
                field?.setBackgroundColor(getTappBackground(currentMode ?: MODE.LIGHT, chaynsSiteMainColor))
                // The icon is white in dark mode and the accent color otherwise, and it is sized
                // from the bottom navigation icon dimensions.
                errorIcon?.setImageDrawable(FAIconManager.getInstance(SlitteApp.appContext).getIconDrawable(
                        SlitteApp.appContext,
                        FAIconManager.getInstance(SlitteApp.appContext).getFAIcon("fa-wifi-slash"),
                        Iconify.FAIconStyle.SOLID,
                        resources.getDimension(R.dimen.bottom_navigation_chayns_icon_width).toInt(),
                        resources.getDimension(R.dimen.bottom_navigation_icon_height).toInt(),
                        if (currentMode === MODE.DARK) (COLORS.WHITE.color) else colorAccent,
                        false,
                        0)
                )
                errorIcon?.setAlpha(0.3f)
                if (currentMode === MODE.DARK) {
                    errorText?.setTextColor(COLORS.WHITE.color)
                } else {
                    errorText?.setTextColor(COLORS.BLACK.color)
                }
                val drawable = ContextCompat.getDrawable(SlitteApp.appContext!!, R.drawable.rounded_corner)
                // Tints the rounded button background with a color from calculateColor, using the
                // accent and white with factor 0.88 in dark mode and 0.77 otherwise.
                drawable?.setColorFilter(ColorManager.getINSTANCE().calculateColor(if (currentMode === MODE.DARK) 0.88f else 0.77f, colorAccent, COLORS.WHITE.color), PorterDuff.Mode.SRC_ATOP)
                if (drawable != null) {
                    errorButton?.background = drawable
                }

                // Retry fades out the overlay's children and reloads the web view; the overlay's
                // own visibility and alpha are not changed here.
                errorButton?.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        var animation: Animation? = null
                        animation = AnimationUtils.loadAnimation(SlitteApp.appContext, R.anim.fade_out)
                        animation.interpolator = DecelerateInterpolator()
                        errorText?.startAnimation(animation)
                        errorButton.startAnimation(animation)
                        errorIcon?.startAnimation(animation)
                        webView?.reload()

                    }

                })
            }
            return field
        }
    private var noPushNotification = false
    private var login = false
    private var forceSelectLocation = false
    private var siteId: String? = null
    /**
     * Read from BUNDLE_STICKY_LOCATION and writable only inside this class.
     */
    var isStickyLocation = false
        private set
    private var customDomain: String? = null

    @get:JvmName("getCenterIcon")
    var centerIcon: ImageView? = null
        private set
    var swipeRefreshLayout: SwipeRefreshLayout? = null
        private set
    var fragmentTappId=0
        private set

    /**
     * Set in onViewCreated; loadLocationUrl() defers any load until this is true.
     */
    private var isViewCreated = false
    var isWebviewPaused = false
        private set
    private var resolveLocationRequest: Call? = null
    /**
     * Set when loadLocationUrl() runs before the view exists, so onViewCreated repeats the load.
     */
    private var shouldLoadLocationURLAfterCreate = false
    /**
     * Starts at -1, so the first reloadColormode call always sees a change, because the computed
     * mode is 0 or 1.
     */
    private var currentColorMode = -1
    /**
     * Suffix appended to custom domain URLs; replaced only when loadLocationUrl receives a bundle,
     * and empty otherwise.
     */
    private var additionalParams = ""

    /**
     * Builds a fresh map on each access. Authorization is set to "Bearer <token>" only when
     * LoginManager has a web token, X-mychanys carries the app version code, and chayns-login is
     * "1" or "0" from the login flag. For example, login true and no token gives only X-mychanys
     * and chayns-login "1".
     */
    private val chaynsLoginHeader: Map<String, String>
        get() {
            val header: MutableMap<String, String> = HashMap()
            val authToken = if (LoginManager.instance != null) LoginManager.instance!!.webToken else null
            if (authToken != null) {
                header["Authorization"] = "Bearer $authToken"
            }
            val version = StaticMethods.getVersionCode(SlitteApp.appContext).toString()
            header["X-mychanys"] = version
            header["chayns-login"] = (if (login) 1 else 0).toString()
            return header
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments

        // Arguments are applied only while no URL is set, so a URL already set through
        // loadLocationUrl(url, ...) is not overwritten.
        if (args != null && locationUrl == null) {
            locationUrl = args.getString("INTENT_EXTRA_URL_EXTERN")
            _colorMode = args.getString("INTENT_COLOR_MODE")
            chaynsSiteMainColor = args.getString("INTENT_MAIN_COLOR")
            withAnim = args.getBoolean("BUNDLE_SHOW_ANIMATION_IN", true)
            // Without an entry animation the fragment counts as shown at once.
            if (!withAnim) {
                isShown = true
            }
            noPushNotification = args.getBoolean("INTENT_NOPUSHNOTIFICATION")
            login = args.getBoolean("INTENT_LOGIN")
            forceSelectLocation = args.getBoolean("BUNDLE_FORCE_SELECT_LOCATION")
            siteId = args.getString("INTENT_SITEID")
            isStickyLocation = args.getBoolean("BUNDLE_STICKY_LOCATION", false)
            fragmentTappId = args.getInt("INTENT_FRAGMENT_TAPPID")
            preventLoadURLOnCreate = args.getBoolean("INTENT_ASYNC_LOAD_URL", preventLoadURLOnCreate)
            customDomain = args.getString("BUNDLE_CUSTOM_DOMAIN", customDomain)
            if (customDomain != null && customDomain!!.length > 0) {
                customDomain = "https://$customDomain"
                locationUrl = (if (!customDomain!!.endsWith("/")) customDomain + "/" else customDomain) + additionalParams
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Later calls skip all setup and return the existing view.
        if (vChaynsSite == null) {
            vChaynsSite = inflater.inflate(R.layout.dialog_layout, container, false)
            swipeRefreshLayout = vChaynsSite?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
            // The cast expects the container to sit in a LinearLayout; inside the chayns app it is
            // pushed below the status bar.
            val swipeParams = swipeRefreshLayout?.layoutParams as LinearLayout.LayoutParams?
            if (SlitteApp.isChaynsApp && swipeParams != null) {
                swipeParams.topMargin = SlitteApp.statusBarHeight
            }
            swipeRefreshLayout?.setFitsSystemWindows(true)
            swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
                override fun onRefresh() {
                    webView?.reload()
                }

            })
            // requireContext throws IllegalStateException when the fragment is not attached; the
            // error is only logged.
            try {
                webView = ChaynsLocationWebView(requireContext())
            } catch (e: IllegalStateException) {
                Log.w(TAG, e, "ChaynsLocationFragment Context is null!")
            }
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            // A view can have only one parent, so the web view is added only if it is not already
            // attached.
            if (webView!!.parent == null) {
                swipeRefreshLayout?.addView(webView, params)
            }
            // Dark when the system dark mode is on; otherwise it follows the activity's location
            // color mode.
            var isDarkMode = true
            if (!SlitteApp.isDarkModeOn(activity)) {
                isDarkMode = SlitteActivity.instance?.locationColorMode === MODE.DARK
            }

            setBackgroundColor(isDarkMode)
            centerIcon = vChaynsSite?.findViewById(R.id.centerIcon)
            SlitteActivity.instance?.setChaynsWebviewSettings()
            // isViewCreated is still false on this first call, so loadLocationUrl() only marks the
            // load for onViewCreated.
            if(!preventLoadURLOnCreate) {
                loadLocationUrl()
            }

            // With no entry animation, both the start and the end events are reported at once, so
            // the activity sees the same sequence as when an animation runs.
            if (!withAnim) {
                SlitteActivity.instance?.onLocationAnimationInStart()
                SlitteActivity.instance?.onLocationAnimationInEnd()
            }
            SlitteActivity.instance?.showHideErrorHeader(false, SlitteActivity.instance!!.preventShowError, false)
        }
        return vChaynsSite
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so a load requested during creation is carried out here.
        isViewCreated = true
        if (shouldLoadLocationURLAfterCreate) {
            loadLocationUrl()
        }
    }

    /**
     * Reapplies the background first, then resumes the web view's timers and the web view only
     * while the fragment is visible; the EventBus registration is undone in onPause.
     */
    override fun onResume() {
        super.onResume()
        val isDarkMode = if (!SlitteApp.isDarkModeOn(activity)) {
            SlitteActivity.instance?.locationColorMode === MODE.DARK
        } else {
            true
        }
        setBackgroundColor(isDarkMode)

        try {
            if (isVisible) {
                webView?.resumeTimers()
                webView?.onResume()
                if (webView != null) {
                    EventBus.getInstance().register(webView)
                }
                isWebviewPaused = false
            }
        } catch (e: Exception) {
            Log.v(TAG, e)
        }
    }

    /**
     * The pause flag is set before pausing, so it stays true even if onPause or unregister throws.
     */
    override fun onPause() {
        super.onPause()
        if (webView != null) {
            try {
                isWebviewPaused = true
                webView!!.onPause()
                EventBus.getInstance().unregister(webView)
            } catch (e: Exception) {
                Log.v(TAG, e)
            }
        }
    }

    /**
     * The pending HEAD request is cancelled first; its callbacks check isCanceled and then skip
     * loading. The web view is then blanked, stopped, detached from its parent and stripped of
     * clients, and destroy comes last.
     */
    override fun onDestroy() {
        if (resolveLocationRequest != null && !resolveLocationRequest!!.isCanceled()) {
            resolveLocationRequest?.cancel()
        }
        webView?.loadUrl("about:blank")
        webView?.stopLoading()
        webView?.handler?.removeCallbacksAndMessages(null)
        webView?.onPause()
        webView?.destroyDrawingCache()
        webView?.removeAllViews()
        val parent = webView?.parent as? ViewGroup
        parent?.removeView(webView)
        webView?.webChromeClient = null
        webView?.webViewClient = null
        webView?.tag = null
        webView?.clearHistory()
        webView?.destroy()
        isShown = false
        super.onDestroy()
    }

    /**
     * The background is reapplied only when the fragment becomes visible again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            val isDarkMode = if (!SlitteApp.isDarkModeOn(activity)) {
                SlitteActivity.instance?.locationColorMode === MODE.DARK
            } else {
                true
            }
            setBackgroundColor(isDarkMode)
        }
    }

    /**
     * In light system mode, the background follows the colorMode of the fragment that the
     * navigation manager holds as open, which need not be this instance. In night mode it follows
     * PREF_ENABLE_SYSTEMCOLORMODE, which defaults to true. Other uiMode values change nothing.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_NO -> {
                val navigationManager = SlitteActivity.instance?.navigationManager
                val locationFragment = navigationManager?.openChaynsLocationFragment
                if (locationFragment?.colorMode === MODE.DARK) {
                    setBackgroundColor(true)
                } else {
                    setBackgroundColor(false)
                }
            }
            Configuration.UI_MODE_NIGHT_YES -> {
                setBackgroundColor(Preferences.getPreference(SlitteApp.appContext, "PREF_ENABLE_SYSTEMCOLORMODE", true))
            }

            else -> {
            }
        }
    }

    /**
     * nextAnim 0 means no animation, so null is returned and no animation events are reported.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        if (nextAnim == 0) {
            return null
        }
        val animationIn = AnimationUtils.loadAnimation(activity, nextAnim)
        animationIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(arg0: Animation) {
                // isShown flips at every animation start: false to true on entry, and true to
                // false on exit.
                isShown = !isShown
                val activity = activity
                // A null activity passes this check, but the calls through ?. are then skipped.
                if (activity == null || activity is SlitteActivity) {
                    if (isShown) {
                        (activity as SlitteActivity?)?.onLocationAnimationInStart()
                    } else {
                        (activity as SlitteActivity?)?.onLocationAnimationOutStart()
                    }
                }
            }

            override fun onAnimationRepeat(arg0: Animation) {}
            override fun onAnimationEnd(arg0: Animation) {
                val activity = activity
                if (activity == null || activity is SlitteActivity) {
                    // The entry is reported as finished only when the fragment is shown and both
                    // the web view and the root view are visible; every other case is reported as
                    // an exit end.
                    if (isShown && webView != null && webView!!.visibility == View.VISIBLE && vChaynsSite != null && vChaynsSite!!.visibility == View.VISIBLE) {
                        (activity as SlitteActivity?)?.onLocationAnimationInEnd()
                    } else {
                        (activity as SlitteActivity?)?.onLocationAnimationOutEnd()
                    }
                }
            }
        })
        return animationIn
    }

    override fun onDetach() {
        super.onDetach()
        isShown = false
    }

    /**
     * Acts only inside the chayns app and only for the tapp whose id matches the david3_tappid
     * resource. The color change is posted to the main looper, and requireActivity throws when the
     * fragment is detached, which the catch absorbs.
     */
    private fun setBackgroundColor(isDarkMode: Boolean) {
        try {
            if (SlitteApp.isChaynsApp) {
                if (fragmentTappId != requireActivity().resources.getInteger(R.integer.david3_tappid)) return
                if (null == vChaynsSite) return
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        if (!isDarkMode) {
                            if (vChaynsSite != null) {
                                vChaynsSite!!.setBackgroundColor(ContextCompat.getColor(SlitteApp.appContext!!, R.color.fragment_background_light_mode))
                            }
                        } else {
                            if (vChaynsSite != null) {
                                vChaynsSite!!.setBackgroundColor(ContextCompat.getColor(SlitteApp.appContext!!, R.color.fragment_background_dark_mode))
                            }
                        }
                    }
                })
            }
        } catch (e: IllegalStateException) {
            //May throw IllegalStateException that fragment is not attached to an activity
        }
    }

    /**
     * Loads an url into the chayns webview
     *
     * @param url  The url to load
     * @param additionParam  additional parameters to append at url
     */
    fun loadLocationUrl(url: String, additionParam: String?, bundle: Bundle?) {
        // An empty URL is ignored. Each bundle key overrides its field and falls back to the
        // current value, and additionalParams is replaced only when a bundle is given.
        if (TextUtils.isEmpty(url)) {
            return
        }
        if(bundle != null) {
            locationUrl = bundle.getString("INTENT_EXTRA_URL_EXTERN", locationUrl)
            _colorMode = bundle.getString("INTENT_COLOR_MODE", _colorMode)
            chaynsSiteMainColor = bundle.getString("INTENT_MAIN_COLOR", chaynsSiteMainColor)
            withAnim = bundle.getBoolean("BUNDLE_SHOW_ANIMATION_IN",withAnim)
            noPushNotification = bundle.getBoolean("INTENT_NOPUSHNOTIFICATION",noPushNotification)
            login = bundle.getBoolean("INTENT_LOGIN",login)
            forceSelectLocation = bundle.getBoolean("BUNDLE_FORCE_SELECT_LOCATION",forceSelectLocation)
            siteId = bundle.getString("INTENT_SITEID", siteId)
            isStickyLocation = bundle.getBoolean("BUNDLE_STICKY_LOCATION", isStickyLocation)
            fragmentTappId = bundle.getInt("INTENT_FRAGMENT_TAPPID", fragmentTappId)
            preventLoadURLOnCreate = bundle.getBoolean("INTENT_ASYNC_LOAD_URL", preventLoadURLOnCreate)
            customDomain = bundle.getString("BUNDLE_CUSTOM_DOMAIN", customDomain)
            additionalParams = additionParam ?: ""
        }
        // Without a custom domain, a HEAD request with a 500 ms connect timeout, a 1 s read
        // timeout and a 10-day max-age resolves the URL before it is loaded.
        if (TextUtils.isEmpty(customDomain)) {
            val client = OkHttpClient.Builder().connectTimeout(500, TimeUnit.MILLISECONDS).
            readTimeout(1, TimeUnit.SECONDS).addInterceptor { chain ->
                try {
                    val originalResponse = chain.proceed(chain.request())
                    val builder = originalResponse.newBuilder()
                    builder.body(ResponseBody.create(originalResponse.body()?.contentType(), originalResponse.toString())).build()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                chain.proceed(chain.request())
            }.build()
            // Kept in a field so onDestroy can cancel it.
            resolveLocationRequest = client.newCall(
                    Request.Builder()
                            .url(url)
                            .cacheControl(CacheControl.Builder().maxAge(10, TimeUnit.DAYS).build())
                            .head()
                            .build())
            resolveLocationRequest!!.enqueue(object : Callback {
                // OkHttp calls these callbacks off the main thread; a failed request falls back to
                // the given URL plus the parameter.
                override fun onFailure(call: Call, e: IOException) {
                    if (!call.isCanceled()) {
                        Log.w(TAG, e, "openLocationRequest failed")
                        var finalUrl = url
                        if (additionParam != null) {
                            finalUrl = finalUrl + additionParam
                        }
                        locationUrl = finalUrl
                        loadLocationUrl()
                    } else {
                        Log.v(TAG, "openLocationRequest was canceled")
                    }
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    if (!call.isCanceled()) {
                        var finalUrl = url
                        if (response.code() != HttpURLConnection.HTTP_OK) {
                            if (additionParam != null) {
                                finalUrl += additionParam
                            }
                            locationUrl = finalUrl
                            loadLocationUrl()
                        } else {
                            finalUrl = response.request().url().toString()
                            if (additionParam != null) {
                                finalUrl = finalUrl + additionParam
                            }
                            locationUrl = finalUrl
                            loadLocationUrl()
                        }
                    } else {
                        Log.v(TAG, "openLocationRequest was canceled")
                    }
                }
            })
        } else {
            var finalUrl = customDomain
            if (finalUrl != null && !finalUrl!!.contains("http")) {
                finalUrl = "https://$finalUrl"
            }
            if (finalUrl == null || !finalUrl!!.endsWith("/")) {
                finalUrl += "/"
            }
            if (additionParam != null) {
                finalUrl = finalUrl + additionParam
            }
            locationUrl = finalUrl
            loadLocationUrl()
        }
    }

    /**
     * Does nothing for an empty URL and defers before the view exists. The headers are built on
     * the calling thread, and the load is posted to the web view, so this may be called from
     * OkHttp's callback thread.
     */
    fun loadLocationUrl() {
        if (TextUtils.isEmpty(locationUrl)) {
            return
        }
        if (!isViewCreated) {
            shouldLoadLocationURLAfterCreate = true
            return
        }
        val header: Map<String, String> = chaynsLoginHeader
        if (webView != null) {
            webView!!.post {
                webView?.loadUrl(locationUrl ?: "", header, siteId, forceSelectLocation)
            }
        }
    }

    /**
     * The new mode is 1 when inside the chayns app and either the activity's location mode is DARK
     * or system dark mode is on, otherwise 0. A page that registered DESIGN_SETTING_CHANGE is
     * notified; otherwise its current URL is reloaded on the main thread with added params and
     * login headers. currentColorMode is updated only when a web view exists, so a later call
     * retries.
     */
    fun reloadColormode() {
        val newColorMode = if (SlitteApp.isChaynsApp && (SlitteActivity.instance?.locationColorMode === MODE.DARK || SlitteApp.isDarkModeOn(SlitteActivity.instance))) 1 else 0
        if (newColorMode != currentColorMode) {

            if (webView != null) {
                if (webView!!.chaynsWebView.hasCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE)) {
                    try {
                        val response = DesignSettingsChanged.DesignSettingsResponse(newColorMode)
                        webView!!.chaynsWebView.getCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE).callback(response)
                    } catch (e: Exception) {
                        Log.e(TAG, e, "Update color exception")
                    }
                } else {
                    Handler(Looper.getMainLooper()).post { webView!!.loadUrl(webView!!.addUrlParams(if (webView!!.url != null) webView!!.url!! else ""), chaynsLoginHeader) }
                }
                currentColorMode = newColorMode
            }
        }
    }

    /**
     * Reading clErrorContent builds and styles the overlay on first use; its children fade in, and
     * the overlay becomes opaque and visible.
     */
    fun showErrorPage() {
        var animation: Animation? = null
        val errorText = clErrorContent?.findViewById<TextView>(R.id.errorText)
        val errorButton = clErrorContent?.findViewById<Button>(R.id.errorButton)
        val errorIcon = clErrorContent?.findViewById<ImageView>(R.id.errorIcon)
        animation = AnimationUtils.loadAnimation(SlitteApp.appContext, R.anim.fade_in)
        animation.interpolator = DecelerateInterpolator()
        errorText?.startAnimation(animation)
        errorButton?.startAnimation(animation)
        errorIcon?.startAnimation(animation)
        clErrorContent?.alpha = 1f
        clErrorContent?.visibility = View.VISIBLE
    }

    /**
     * The overlay turns transparent at once and is set to GONE only when the fade-out ends, so it
     * keeps its space until then.
     */
    fun hideErrorPage(){
        clErrorContent?.alpha = 0f


        val animation = AnimationUtils.loadAnimation(SlitteApp.appContext, R.anim.fade_out)
        animation.interpolator = DecelerateInterpolator()
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                clErrorContent?.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        clErrorContent?.startAnimation(animation)

    }

    /**
     * A null color gives white. LIGHT uses brightness 0.07 with white, DARK uses 0.1 with
     * BACKGROUND10, and PURE uses brightness 0 with white; a null or other mode uses brightness 0
     * with foreground 0. An unparsable color is computed from white instead.
     */
    private fun getTappBackground(colorScheme: MODE?, tappColor: String?): Int {
        if (tappColor == null) {
            return Color.WHITE
        }
        var brightness = 0f
        var foregroundColor = 0
        when (colorScheme) {
            MODE.LIGHT -> {
                brightness = 0.07f
                foregroundColor = COLORS.WHITE.color
            }
            MODE.DARK -> {
                brightness = 0.1f
                foregroundColor = COLORS.BACKGROUND10.color
            }
            MODE.PURE -> {
                foregroundColor = COLORS.WHITE.color
            }
            else -> {
            }
        }
        return try {
            Log.v(TAG, "mainColor: $tappColor")
            ColorManager.getINSTANCE().calculateColor(brightness, Color.parseColor(tappColor), foregroundColor)
        } catch (e: Exception) {
            Log.w(TAG, e)
            ColorManager.getINSTANCE().calculateColor(brightness, Color.WHITE, foregroundColor)
        }
    }

    companion object {
        /**
         * Log tag: the fully qualified class name.
         */
        private val TAG = ChaynsLocationFragment::class.java.name
    }
}
