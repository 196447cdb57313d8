/*
 * Hosts the login web page in a full-screen activity, keeps at most one live instance through the
 * companion reference plus a LoginManager flag, and turns results of external sign-in flows into
 * AuthLoginResponse objects passed to LoginManager.login. onCreate builds a Tab from the settings'
 * login dialog URL, adds a NewURLFragment for it and blocks touches. The loaded callback set in
 * onResume then calls showLoginActivity, which reveals the page and lifts the block. Google and
 * Twitter results arrive through onActivityResult, while Instagram, PayPal and Apple results
 * arrive as EventBus events, received only after onCreate registers the activity. onDestroy
 * unregisters, clears the instance and resets the manager flag so a later activity can start.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.widget.RelativeLayout
import android.widget.Toast

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnAppleLoggedInEvent
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.events.OnInstaLoggedInEvent
import com.Renrivo.android.slitte.events.OnPaypalLoggedInEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.WebDialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.squareup.otto.Subscribe
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import com.twitter.sdk.android.core.identity.TwitterAuthClient

import java.util.ArrayList

class TobitLoginActivity : BaseFragmentWebActivity() {
    companion object {
        val TAG = TobitLoginActivity::class.java.name
        const val INTENT_EXTRA_LOGIN_TYPE_FACEBOOK = "INTENT_EXTRA_LOGIN_TYPE_FACEBOOK"
        const val INTENT_EXTRA_LOGIN_TYPE_TOBIT = "INTENT_EXTRA_LOGIN_TYPE_TOBIT"
        const val INTENT_EXTRA_SHOW_DIALOG ="INTENT_EXTRA_SHOW_DIALOG"
        const val INTENT_EXTRA_PERMISSIONS ="INTENT_EXTRA_PERMISSIONS"

        /**
         * The JvmName annotations give the property accessors JVM names that do not clash with the
         * explicit getInstance and setInstance functions below; the private setter leaves
         * setInstance, called from onCreate and onDestroy, as the writer.
         */
        @get:JvmName("getInstanceValue")
        @set:JvmName("setInstanceValue")
        var instance: TobitLoginActivity? = null
            private set

        private fun setInstance(_instance: TobitLoginActivity?) {
            instance = _instance
        }

        fun getInstance(): TobitLoginActivity? {
            return instance
        }

        /**
         * Request code that onActivityResult compares against; JvmField exposes it as a plain
         * static field, and it is a var, so callers may change it before launching the Google
         * sign-in intent.
         */
        @JvmField
        var GOOGLE_RESULTCODE = 9002
    }

    /**
     * Set when the URL carried a stored reset-password parameter; in that case touches are never
     * blocked, and onBackPressedCall acts even before the loaded callback fires.
     */
    private var resetDialogShown = false

    /**
     * Set by showLoginActivity; together with resetDialogShown it gates onBackPressedCall.
     */
    private var loginDialogShown = false

    /**
     * Kept only when lastView sits in a RelativeLayout; otherwise null and the height change in
     * onCreate is skipped.
     */
    private var lastViewLayoutParams: RelativeLayout.LayoutParams? = null

    /**
     * Stored so onResume can reapply the permissions when setFBPermissions ran before the web view
     * existed.
     */
    private var m_Permissions: ArrayList<String>? = null

    /**
     * True for one second after a first back press with no StartLoginActivity; a second press
     * within that window sends the task to the back.
     */
    private var doubleBackToExitPressedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the flag is already set, this activity finishes at once without touching instance, so
        // the running one stays registered and keeps the flag.
        if (!LoginManager.getInstance()!!.loginActivityStarted) {
            setInstance(this)
            LoginManager.getInstance()!!.loginActivityStarted = true
        } else {
            finish()
            return
        }

        // Every API level except 26 gets the portrait lock; on 26 the orientation is left
        // unrestricted.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            // Lock the screen in portrait orientation
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }

        LoginManager.getInstance()!!.loginActivityStarted = true

        if (SettingsManager.getINSTANCE().isForceLogin) {
            supportActionBar?.hide()
        }

        // Without a login URL the activity finishes, but instance and the flag stay set until
        // onDestroy clears them; the unregister there is wrapped in try because register was never
        // called on this path.
        if (SettingsManager.getINSTANCE().loginDialogUrl == null) {
            finish()
        } else {
            setContentView(R.layout.base_activity)

            SlitteApp.setStatusBarColor(this, Color.TRANSPARENT)

            var url = SettingsManager.getINSTANCE().loginDialogUrl

            // A stored reset-password parameter is appended once and then cleared, so the next
            // start falls back to the "&initialHidden" branch.
            if (com.Renrivo.android.slitte.utils.Preferences.getPreference(
                    SlitteApp.getAppContext(),
                    "PREF_RESET_PASSWORD_PARAM",
                    null
                ) != null
            ) {
                // Url is for changed Password --> get all parameters
                url += com.Renrivo.android.slitte.utils.Preferences.getPreference(
                    SlitteApp.getAppContext(),
                    "PREF_RESET_PASSWORD_PARAM",
                    null
                )
                com.Renrivo.android.slitte.utils.Preferences.setPreference(
                    SlitteApp.getAppContext(),
                    "PREF_RESET_PASSWORD_PARAM",
                    null
                )
                resetDialogShown = true
            } else {
                // Appended as a further query parameter, so the configured URL must already
                // contain a query; the page is later revealed by the setLoginVisible call in
                // showLoginActivity.
                url += "&initialHidden"
            }

            // The Tab goes to the fragment as a parcelable under TAB_ARGS_PARCEL, alongside
            // boolean flags that switch off the fragment's progress bar, background icon, error
            // page, long-load timeout and codes API.
            val tab = Tab()
            tab.url = url
            tab.isLoadOnFirstShow = true
            tab.isHideBackgroundIcon = true

            val bundle = Bundle()
            bundle.putParcelable("TAB_ARGS_PARCEL", tab)
            bundle.putBoolean("TAB_WITOUT_PROGRESS_BAR", true)
            bundle.putBoolean("TAB_WITOUT_BACKGOUND_ICON", true)
            bundle.putBoolean("TAB_WITHOUT_ERROR_PAGE", true)
            bundle.putBoolean("TAB_WITHOUT_LONG_LOAD_TIMEOUT", true)
            bundle.putBoolean("TAB_WITHOUT_CODES_API", true)


            // m_urlFragment comes from the base class; every later method reaches the web view
            // through it.
            m_urlFragment = NewURLFragment.instantiate(
                SlitteApp.getAppContext()!!,
                NewURLFragment::class.java.name,
                bundle
            ) as NewURLFragment

            supportFragmentManager.beginTransaction()
                .add(R.id.llFragmentContainer, m_urlFragment).commit()

            //Show LoginDialog after receiving an event (something is loaded into the webview)
            val layoutParams = findViewById<View>(R.id.lastView).layoutParams
            lastViewLayoutParams =
                if (layoutParams is RelativeLayout.LayoutParams) layoutParams else null
            // Collapses lastView to zero height.
            lastViewLayoutParams?.height = 0

            // Needed for the @Subscribe handlers below to receive login events; onDestroy
            // unregisters.
            EventBus.getInstance().register(this@TobitLoginActivity)

            // In the reset-password case the page takes input immediately; otherwise
            // showLoginActivity clears this flag.
            if (!resetDialogShown) {
                // Block touches until the login dialog is shown
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()

        val webView: IChaynsWebView? = m_urlFragment?.webView?.chaynsWebView
        // Reapplied on each resume, since the fragment's web view may not have existed when
        // setFBPermissions stored the list.
        webView?.setFBPermissions(m_Permissions)

        m_urlFragment?.view?.setBackgroundColor(Color.TRANSPARENT)
        m_urlFragment?.webView?.setBackgroundColor(Color.TRANSPARENT)

        m_urlFragment?.webView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        // Only a true value reveals the page; false leaves it hidden with touches blocked.
        m_urlFragment?.webView?.setWebviewLoadedCallback(object :
            Callback<Boolean> {
            override fun callback(value: Boolean) {
                if (value) {
                    showLoginActivity()
                }
            }
        })


        // Forwards the resume to the Amazon request context when LoginManager holds one.
        LoginManager.getInstance()!!.amazonRequestContext?.onResume()

        StartLoginActivity.getInstance()?.onTobitLoginActivityCreated()
    }

    /**
     * Stores the list, then applies it at once if the web view exists; otherwise the next onResume
     * applies it.
     */
    fun setFBPermissions(_Permissions: ArrayList<String>?) {
        m_Permissions = _Permissions

        val webView: IChaynsWebView? = m_urlFragment?.webView?.chaynsWebView
        webView?.setFBPermissions(m_Permissions)
    }

    /**
     * Checked in order: an open web dialog gets the back event, then StartLoginActivity resets its
     * login, and only without either does the double-press exit apply.
     */
    override fun onBackPressed() {
        if (WebDialog.getInstance().isWebDialogIsShown) {
            EventBus.getInstance().post(OnBackPressedEvent())
        } else {
            val startLoginActivity = StartLoginActivity.getInstance()
            if (startLoginActivity != null) {
                startLoginActivity.resetLogin()
            } else {
                if (doubleBackToExitPressedOnce) {
                    moveTaskToBack(true)
                    return
                }

                doubleBackToExitPressedOnce = true
                Toast.makeText(this, R.string.exit_toast_text, Toast.LENGTH_SHORT).show()

                // Example: a press at 0 ms shows the toast, a press at 600 ms moves the task back,
                // but a press at 1200 ms finds the flag reset and shows the toast again.
                Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 1000)
            }
        }
    }

    /**
     * Ignored until the login or reset page is shown; after that it acts as back and restarts
     * StartLoginActivity's button animation.
     */
    fun onBackPressedCall() {
        if (loginDialogShown || resetDialogShown) {
            onBackPressed()
            StartLoginActivity.getInstance()?.startButtonsAnimation()
        }
    }

    /**
     * Runs the reveal steps in order; an exception stops the remaining steps, so loginDialogShown
     * can stay false and the wait cursor can stay visible. The script waits for chayns.ready
     * before calling setLoginVisible.
     */
    fun showLoginActivity() {
        try {

            m_urlFragment.view?.visibility = View.VISIBLE

            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            m_urlFragment.webView.evaluateJavascript(
                "(async () => {await chayns.ready; window.setLoginVisible(true);})()", null
            )

            SlitteApp.setStatusBarColor(this, Color.TRANSPARENT)

            m_urlFragment.view?.setBackgroundColor(Color.TRANSPARENT)
            m_urlFragment.webView.setBackgroundColor(Color.TRANSPARENT)

            loginDialogShown = true
            StartLoginActivity.getInstance()?.hideSmallWaitCursor()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun reloadWebview() {
        try {
            // Reload errors are printed and swallowed.
            m_urlFragment?.webView?.checkReload()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onDestroy() {
        try {
            EventBus.getInstance().unregister(this)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Clears instance only if it points here; a duplicate that finished in onCreate sees the
        // original still set, so the flag check below leaves the manager state alone.
        if (instance === this) {
            setInstance(null)
        }
        m_urlFragment?.webView?.destroy()
        if (instance == null) {
            LoginManager.getInstance()!!.loginActivityStarted = false
            LoginManager.getInstance()!!.amazonRequestContext = null
        }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The two checks are independent, so a request code matching both is handled by both.
        if (requestCode == GOOGLE_RESULTCODE) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
        }

        // A new TwitterAuthClient is built only to read its request code; the result goes to the
        // client held by LoginManager.
        if (TwitterAuthClient().requestCode == requestCode) {
            // Forward the result to the Twitter auth client.
            LoginManager.getInstance()?.twitterAuthClient?.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * A successful task without an account or ID token reports nothing to LoginManager.
     */
    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            // Signed in successfully, log in with the id token.
            if (account != null && account.idToken != null) {
                val authLoginResponse =
                    AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Google, account.idToken)
                authLoginResponse.loginState = AuthProvidersLoginCall.LoginStates.Successful.value
                LoginManager.getInstance()!!.login(authLoginResponse)
            }

        } catch (e: ApiException) {
            // Sign in was unsuccessful
            val authLoginResponse =
                AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Google, null)

            // On failure a cancel by the user is reported as Canceled and anything else as Error,
            // then LoginManager logs in with that state, logs out with false and the wait cursor
            // is hidden.
            authLoginResponse.error = e.message

            //Handle cancel by user
            if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                authLoginResponse.loginState = AuthProvidersLoginCall.LoginStates.Canceled.value
            } else {
                authLoginResponse.loginState = AuthProvidersLoginCall.LoginStates.Error.value
            }
            LoginManager.getInstance()!!.login(authLoginResponse)
            LoginManager.getInstance()!!.logout(false)
            StartLoginActivity.getInstance()?.hideSmallWaitCursor()

            Log.v(
                TAG, "handleSignInResult:check Google Client ID",
                LogData().add("ex", e)
            )
        }

    }

    /**
     * Builds a response from the event's access code and a fixed redirect URI; canceled maps to
     * Canceled, otherwise Successful.
     */
    @Subscribe
    fun onInstagramLoginDone(_event: OnInstaLoggedInEvent) {
        val authLoginResponse =
            AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Instagram, null)

        authLoginResponse.authorizationCode = _event.accessCode
        authLoginResponse.redirectURI = "https://login.example/redirect/v3/index.html"

        authLoginResponse.loginState =
            if (_event.canceled) AuthProvidersLoginCall.LoginStates.Canceled.value else AuthProvidersLoginCall.LoginStates.Successful.value
        LoginManager.getInstance()!!.login(authLoginResponse)
    }

    /**
     * Same mapping as the Instagram handler, with the PayPal provider.
     */
    @Subscribe
    fun onPayPalLoginDone(_event: OnPaypalLoggedInEvent) {
        val authLoginResponse =
            AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.PayPal, null)

        authLoginResponse.authorizationCode = _event.accessCode
        authLoginResponse.redirectURI = "https://login.example/redirect/v3/index.html"

        authLoginResponse.loginState =
            if (_event.canceled) AuthProvidersLoginCall.LoginStates.Canceled.value else AuthProvidersLoginCall.LoginStates.Successful.value
        LoginManager.getInstance()!!.login(authLoginResponse)
    }

    /**
     * Same mapping as the other handlers, with the Apple provider and its own redirect URI.
     */
    @Subscribe
    fun onAppleLoginDone(_event: OnAppleLoggedInEvent) {
        val authLoginResponse =
            AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Apple, null)

        authLoginResponse.authorizationCode = _event.accessCode
        authLoginResponse.redirectURI = "https://auth.example/v2/redirect/apple"

        authLoginResponse.loginState =
            if (_event.canceled) AuthProvidersLoginCall.LoginStates.Canceled.value else AuthProvidersLoginCall.LoginStates.Successful.value
        LoginManager.getInstance()!!.login(authLoginResponse)
    }

    /**
     * A later onResume installs its own loaded callback again.
     */
    fun setWebviewLoadedCallback(callback: Callback<Boolean>?) =
        m_urlFragment.webView.setWebviewLoadedCallback(callback)

    val isWebviewLoading: Boolean
        get() = m_urlFragment?.webView?.isWebViewLoading ?: false

    /**
     * True only when no load is running and either an error occurred or the page is about:blank;
     * while loading it is always false.
     */
    val isWebviewUnableToLoad: Boolean
        get() = isWebviewLoading != true && (
                m_urlFragment?.webView?.didWebViewLoadErrorOccur() ?: false ||
                        m_urlFragment?.webView?.url == "about:blank")
}
