package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.URLUtil

import com.Renrivo.android.chayns.api.models.User
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall.AuthProvider
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall.LoginStates
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.BadgeUtils
import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.sdk.login.LoginTypes
import com.Renrivo.android.sdk.login.events.OnLogoutDoneEvent
import com.Renrivo.android.sdk.login.facebook.NewFacebookManager
import com.Renrivo.android.sdk.login.tobit.interfaces.LoginInterface
import com.Renrivo.android.sdk.login.tobit.models.LoginCallback
import com.Renrivo.android.sdk.login.tobit.models.SessionStatus
import com.Renrivo.android.sdk.login.tobit.models.SessionV2
import com.Renrivo.android.slitte.ForceLoginActivity
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.StartLoginActivity
import com.Renrivo.android.slitte.TobitLoginActivity
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.events.OnAccountDataLoaded
import com.Renrivo.android.slitte.events.OnLoggedInEvent
import com.Renrivo.android.slitte.events.OnLoggedOutEvent
import com.Renrivo.android.slitte.events.OnStartSlitteActivityEvent
import com.Renrivo.android.slitte.manager.Apple.AppleActivity
import com.Renrivo.android.slitte.manager.Instagram.InstaActivity
import com.Renrivo.android.slitte.manager.Paypal.PaypalActivity
import com.Renrivo.android.slitte.network.events.OnChaynsIDAreaUpdateEvent
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent
import com.Renrivo.android.slitte.qrgenerator.QRGeneratorHelper
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService
import com.Renrivo.android.slitte.service.IWeechAutoUnlockServiceHandler
import com.Renrivo.android.slitte.service.QRCodeUpdateService
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.task.InvalidateChaynsTokenTask
import com.Renrivo.android.slitte.thread.RemoveCookiesThread
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.ICallback
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.amazon.identity.auth.device.AuthError
import com.amazon.identity.auth.device.api.Listener
import com.amazon.identity.auth.device.api.authorization.AuthCancellation
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult
import com.amazon.identity.auth.device.api.authorization.ProfileScope
import com.amazon.identity.auth.device.api.authorization.Scope
import com.amazon.identity.auth.device.api.workflow.RequestContext
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalServiceException
import com.squareup.otto.Subscribe
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import com.renrivo.utilities.logger.LogstashData
import com.twitter.sdk.android.core.DefaultLogger
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient

import java.io.IOException
import java.io.Serializable
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

import org.json.JSONArray

/**
 * Created only through the companion's instance getter. It implements LoginInterface because
 * tobitSession passes this object to SessionV2.getActiveSession, so session status changes come
 * back as onLogin, onIdToken and onDeviceTokenLogin.
 */
class LoginManager private constructor() : LoginInterface {
    /**
     * Set by silentFacebookConnect and authProviderLogin. login(AuthLoginResponse) calls it once
     * and then nulls it, so a second result for the same flow is dropped. login(String) calls it
     * but leaves it set.
     */
    internal var authLoginCallback: Callback<Any>? = null
    /**
     * Built once in init with locationId, appVersion and siteId, and passed to every
     * SessionV2.getActiveSession call made through tobitSession.
     */
    private val dataBundle: Bundle
    /**
     * authAzureLogin calls acquireToken on this with !! once the initializer callback reports
     * true, so the initializer must have assigned it by then.
     */
    var azureClientApp: IMultipleAccountPublicClientApplication? = null
    /**
     * Latest interactive MSAL result; its access token is what authInteractiveCallback forwards
     * through login(String).
     */
    private var azureAuthResult: IAuthenticationResult? = null
    /**
     * Session from a fresh Twitter authorize flow; a session reused from the SDK's session manager
     * is not stored here.
     */
    private var twitterSession: TwitterSession? = null
    /**
     * Given to openSession by the Activity overload of openTobitSession; on a true result it
     * closes wrappActivity via finishTobitLoginActivity. pSuccess must be non-null because of the
     * !!.
     */
    private val loginCallback: LoginCallback<Boolean> = object : LoginCallback<Boolean> {
        override fun callback(pSuccess: Boolean?) {
            if (pSuccess!!) {
                finishTobitLoginActivity()
            }
        }
    }
    /**
     * Only NOT_SET lets checkSmartClientStatus start a probe. REQUESTED is written before every
     * enqueue, so a second check while one is in flight does nothing; logout and a forced check
     * put it back to NOT_SET.
     */
    var isSmartClientActive: SmartClientStatus = SmartClientStatus.NOT_SET

    /**
     * Re-entry guard for registerDevicePushToken. Every early return and the finally block reset
     * it, so it blocks only while that method's synchronous part runs.
     */
    var isSmartClientTopicRunning = false

    /**
     * Last activity handed to an entry point. Provider activities are started from it, Google's
     * result returns to it through startActivityForResult, and it is finished when the Activity
     * overload of openTobitSession succeeds.
     */
    internal var wrappActivity: Activity? = null
    internal var oAuth2Code: String? = null
    internal var mOkHttpClient: OkHttpClient? = null
    private var clientServerRequest: Request? = null
    /**
     * Array of server objects, each read for a "davidSiteId" and an "endpoint" string; serverIndex
     * picks the entry that checkSmartClientServer and onOnIntercept try, and logout resets the
     * index to 0.
     */
    internal var serversResponse: JSONArray? = null
    internal var serverIndex = 0
    private var serverStatusRequest: Request? = null
    private var statusOkClient: OkHttpClient? = null
    private var badgesRequest: Request? = null
    /**
     * Provider of the flow in progress. handelAuthProviderToken ignores redirects naming another
     * provider, and each AuthLoginResponse built in the SDK listeners is tagged with it.
     */
    internal var provider: AuthProvider? = null
    private var mGoogleSignInClient: GoogleSignInClient? = null
    /**
     * Facebook permissions after defaulting and de-duplication in silentFacebookConnect;
     * requestPermissions receives this list.
     */
    private var fbPermissions: ArrayList<String>? = null
    var twitterAuthClient: TwitterAuthClient? = null
    var amazonRequestContext: RequestContext? = null
    /**
     * PersonId whose "<personId>_mail" Firebase topic is currently subscribed, or null. It is set
     * only when subscribeToTopic succeeds, and cleared when unsubscribe completes or the
     * push-server request fails.
     */
    var smartClientTopicUser: String? = null
    internal var logData: LogstashData? = null
    internal var badgesText: String? = null
    internal var serverId: String? = null
    /**
     * While true, login(Activity, Boolean, LoginTypes, …) builds its intent but does not start
     * TobitLoginActivity.
     */
    var loginActivityStarted = false

    /**
     * Added to statusOkClient in checkSmartClientStatus, so it wraps only the status probe; the
     * smart-client server requests use onOnIntercept instead.
     */
    private val serverStatusInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val response = chain.proceed(chain.request())
            return if (response.isSuccessful) {
                // Only reached when the probe request returned a 2xx status. The probe response is
                // closed (OkHttp sends no second request while one is open) and the stored
                // serverStatusRequest is sent through the chain, so the caller receives the status
                // endpoint's answer.
                response.close()
                chain.proceed(serverStatusRequest!!)
            } else {
                // A non-2xx probe is replaced by a synthetic 503 with an empty body, keeping the
                // original code in the message. Example: a 401 probe reaches
                // SmartClientStatusCallback as 503 "Service seems unavailable. Code: 401".
                val responseInternal = Response.Builder()
                        .code(503)
                        .body(ResponseBody.create(null, ""))
                        .protocol(Protocol.HTTP_2)
                        .message("Service seems unavailable. Code: " + response.code())
                        .request(chain.request())
                        .build()
                responseInternal
            }
        }
    }

    /**
     * Returns at once; AzureClientInitializer runs on a new thread and reports through callback.
     * Used for both interactive sign-in (authAzureLogin) and sign-out (LogoutAzureCallback).
     */
    private fun initializeAzureClient(callback: com.Renrivo.android.chayns.calls.data.Callback<Boolean>) {
        Thread(AzureClientInitializer(this@LoginManager, callback)).start()
    }

    /**
     * Without an app context it returns silently and mGoogleSignInClient stays null.
     * authGoogleLogin and logout call it lazily and then dereference the client with !!.
     */
    private fun initializeGoogleClient() {
        if (SlitteApp.appContext == null) {
            return
        }
        val clientId = SlitteApp.appContext!!.resources.getString(R.string.client_id_google_web)

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .build()

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(SlitteApp.appContext!!, gso)
    }

    /**
     * Runs only when FacebookSDKManager reports the SDK initialized; otherwise nothing happens.
     */
    fun initFBAccessToken() {
        if (SlitteApp.appContext != null && FacebookSDKManager.get(SlitteApp.appContext).isInitialized()) {
            NewFacebookManager.getINSTANCE().initAccessToken(SlitteApp.appContext, R.string.facebook_app_id)
        }
    }

    /**
     * The tracker's callback calls renewWebToken(false), so a Facebook token change renews the
     * session token only once its cache time has passed.
     */
    fun registerTracker() {
        if (SlitteApp.appContext != null && FacebookSDKManager.get(SlitteApp.appContext).isInitialized()) {
            NewFacebookManager.getINSTANCE().startTracking(object : ICallback {
                override fun callback() {
                    renewWebToken(false)
                }
            })
        }
    }

    fun stopTracking() {
        NewFacebookManager.getINSTANCE().stopTracking()
    }

    /**
     * Not cached: every read calls SessionV2.getActiveSession again. It is null without an app
     * context, and most members below use it with !!, so they need the context to be set.
     */
    val tobitSession: SessionV2?
        get() = if (SlitteApp.appContext != null) SessionV2.getActiveSession(SlitteApp.appContext, this, dataBundle) else null

    /**
     * Registering on the EventBus is what delivers OnLogoutDoneEvent to onLogoutDoneEvent. This
     * block runs after the property initializers written above it, so serverStatusInterceptor
     * already exists here.
     */
    init {
        EventBus.getInstance().register(this)
        // The saved LOGIN_TYPE is an ordinal into LoginTypes.values(), defaulting to 0, the first
        // constant. Only when it maps to Google is the Google client built now; other flows build
        // it on demand.
        if (LoginTypes.values()[Preferences.getPreference(SlitteApp.appContext, "LOGIN_TYPE", 0)] == LoginTypes.Google) {
            initializeGoogleClient()
        }

        // siteId is stored even without a context; locationId and appVersion need the context's
        // resources.
        dataBundle = Bundle()
        if (SlitteApp.appContext != null) {
            dataBundle.putInt("locationId", SlitteApp.appContext!!.resources.getInteger(R.integer.locationid))
            dataBundle.putString("appVersion", StaticMethods.getVersionCode(SlitteApp.appContext).toString())
        }
        dataBundle.putString("siteId", SlitteApp.getSiteID())

        // Enables cookies and drops session cookies each time the manager is created; any
        // exception from CookieManager is only logged and construction continues.
        try {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.removeSessionCookies(null)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e,  "CookieManager exception")
        }

        // Twitter is initialized only when a context exists; authTwitterLogin and logout later use
        // TwitterCore.getInstance().
        if (SlitteApp.appContext != null) {
            val consumerKey = SlitteApp.appContext!!.resources.getString(R.string.com_twitter_sdk_android_CONSUMER_KEY)
            val consumerSecret = SlitteApp.appContext!!.resources.getString(R.string.com_twitter_sdk_android_CONSUMER_SECRET)
            val authConfig = TwitterAuthConfig(consumerKey, consumerSecret)

            Twitter.initialize(TwitterConfig.Builder(SlitteApp.appContext)
                    .logger(DefaultLogger(android.util.Log.DEBUG))
                    .twitterAuthConfig(authConfig)
                    .debug(true)
                    .build())
        }
    }

    /**
     * No callback is passed and a null session is skipped through the safe call. When a session
     * exists the context also exists, so the !! on appContext holds.
     */
    fun openTobitSession(pAlias: String, pPassword: String) {
        val session = tobitSession
        session?.openSession(null, pAlias, pPassword, SlitteApp.appContext!!.resources.getInteger(R.integer.locationid), null)
    }

    /**
     * A null pActivity keeps the previous wrappActivity, so one of the two must be non-null.
     * loginCallback finishes that activity after a successful open.
     */
    fun openTobitSession(pActivity: Activity?, pWebToken: String?, pUserName: String?, pPassword: String?) {
        if (pActivity != null) {
            wrappActivity = pActivity
        }
        tobitSession!!.openSession(pWebToken, pUserName, pPassword, wrappActivity!!.resources.getInteger(R.integer.locationid), loginCallback)
    }

    /**
     * Location, site and app version are written onto the session before openSession; this
     * overload always opens with LoginTypes.Tobit.
     */
    fun openTobitSession(pWebToken: String?) {
        if (SlitteApp.appContext == null) {
            return
        }
        tobitSession!!.setLocationID(SlitteApp.appContext!!.resources.getInteger(R.integer.locationid))
        tobitSession!!.setSiteID(SlitteApp.getSiteID())
        tobitSession!!.setAppVersion(StaticMethods.getVersionCode(SlitteApp.appContext).toString())
        tobitSession!!.openSession(LoginTypes.Tobit, pWebToken)
    }

    /**
     * Same as the single-token overload, but the caller chooses the login type that goes with the
     * long-lived token.
     */
    fun openTobitSession(pLoginType: LoginTypes, pLongToken: String?) {
        if (SlitteApp.appContext == null) {
            return
        }
        tobitSession!!.setLocationID(SlitteApp.appContext!!.resources.getInteger(R.integer.locationid))
        tobitSession!!.setSiteID(SlitteApp.getSiteID())
        tobitSession!!.setAppVersion(StaticMethods.getVersionCode(SlitteApp.appContext).toString())
        tobitSession!!.openSession(pLoginType, pLongToken)
    }

    @JvmOverloads
    fun renewWebToken(pForce: Boolean = false) {
        if (pForce || System.currentTimeMillis() > tobitSession!!.cacheConrol) {
            // The log entry is built in its own try, so a logging failure never blocks
            // forceRenewToken below.
            try {
                val logData = LogstashData().add("force", pForce)
                if (personID != null) {
                    logData.personId = personID!!
                } else {
                    logData.add("PersonId", null)
                }
                Log.i(TAG, "renewWebToken", logData)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "renewWebToken Login Log exception")
            }
            tobitSession!!.forceRenewToken()
        }
    }

    /**
     * Used by the MSAL success path: wraps a bare access token into a Successful response for the
     * current provider. The wait cursor is shown even when no callback is waiting.
     */
    fun login(pAccessToken: String?) {
        Preferences.getPreference(wrappActivity, "ACCESS_TOKEN", pAccessToken)
        showWaitCursor()

        if (authLoginCallback == null) {
            return
        }
        val loginResponse = AuthLoginResponse(provider, pAccessToken)
        loginResponse.loginState = LoginStates.Successful.value
        authLoginCallback!!.callback(loginResponse)
    }


    /**
     * Common sink for every provider flow. The callback is cleared after one use, so late or
     * duplicate results (for example Amazon answering twice) reach nobody.
     */
    fun login(pAuthLoginResponse: AuthLoginResponse) {
        Preferences.getPreference(wrappActivity, "ACCESS_TOKEN", pAuthLoginResponse.token)
        showWaitCursor()

        if (authLoginCallback == null) {
            return
        }
        authLoginCallback!!.callback(pAuthLoginResponse)
        authLoginCallback = null
    }

    /**
     * Checks run in order: deactivated login does nothing; outside the chayns app the configured
     * login dialog URL opens in a custom tab; otherwise TobitLoginActivity starts with type
     * extras. LoginTypes.Tobit wins over pForceFacebook, and permissions are attached only on the
     * Facebook branch.
     */
    @JvmOverloads
    fun login(pActivity: Activity, pForceFacebook: Boolean, pLoginType: LoginTypes, pPermissions: ArrayList<String>? = null) {
        if (SlitteApp.getAppModeSettings().isDeactivateLogin) {
            return
        }
        if (!SlitteApp.isChaynsApp) {
            val url = SlitteURLHelper.replaceURLParams(SettingsManager.getINSTANCE().loginDialogUrl)
            SlitteApp.openCustomTabIntent(pActivity, false, url)
            return
        }

        val intent = Intent(pActivity, TobitLoginActivity::class.java)

        if (pLoginType == LoginTypes.Tobit) {
            intent.putExtra("INTENT_EXTRA_LOGIN_TYPE_TOBIT", "Tobit")
        } else if (pLoginType == LoginTypes.Facebook || pForceFacebook) {
            intent.putExtra("INTENT_EXTRA_LOGIN_TYPE_FACEBOOK", "Facebook")
            if (pPermissions != null) {
                intent.putExtra("INTENT_EXTRA_PERMISSIONS", pPermissions as Serializable?)
            }
        }
        if (!loginActivityStarted) {
            pActivity.startActivity(intent)
        }
    }

    /**
     * Does nothing when already logged in; passes LoginTypes.None, so only pForceFacebook can add
     * the Facebook extra.
     */
    fun login(pActivity: Activity, pForceFacebook: Boolean) {
        if (isLoggedIn) {
            return
        }
        login(pActivity, pForceFacebook, LoginTypes.None)
    }

    /**
     * A null or empty list becomes ["email"]. Duplicates are removed through a HashSet, which
     * loses the original order; e.g. ["email", "user_friends", "email"] leaves two entries. When
     * pPermissions is non-empty, fbPermissions is that same list, so the caller's list is
     * rewritten in place.
     */
    fun silentFacebookConnect(pActivity: Activity?, pCallbackManager: CallbackManager?, pPermissions: ArrayList<String>?, pCallback: com.Renrivo.android.chayns.calls.data.Callback<Any>?) {
        wrappActivity = pActivity
        authLoginCallback = pCallback
        fbPermissions = pPermissions
        if (pPermissions == null || pPermissions.size < 1) {
            fbPermissions = ArrayList()
            fbPermissions!!.add("email")
        }
        val fbSet = HashSet(fbPermissions!!)
        fbPermissions!!.clear()
        fbPermissions!!.addAll(fbSet)
        // The de-duplicated permissions are pushed to whichever of the three known activity types
        // wrappActivity is; any other activity type receives none.
        if (wrappActivity is TobitLoginActivity) {
            (wrappActivity as TobitLoginActivity).setFBPermissions(fbPermissions)
        } else if (wrappActivity is SlitteActivity) {
            (wrappActivity as SlitteActivity).setFBPermissions(fbPermissions)
        } else if (wrappActivity is WebActivity) {
            (wrappActivity as WebActivity).setFBPermissions(fbPermissions)
        }
        // Provider and callback are recorded before the deactivation check, so they stay set even
        // when no request is made.
        provider = AuthProvider.Facebook

        if (SlitteApp.getAppModeSettings().isDeactivateLogin) {
            return
        }
        requestPermissions(pActivity, pCallbackManager, fbPermissions)
    }

    /**
     * Native SDK flows run only inside the chayns app and without pForceWeb. Providers outside the
     * seven listed start nothing and leave authLoginCallback pending. All other cases open the web
     * login page in a custom tab.
     */
    fun authProviderLogin(pActivity: Activity?, pForceWeb: Boolean, pProvider: AuthProvider, pCallback: com.Renrivo.android.chayns.calls.data.Callback<Any>?) {
        wrappActivity = pActivity
        authLoginCallback = pCallback
        provider = pProvider

        if (!pForceWeb && SlitteApp.isChaynsApp) {
            when (pProvider) {
                AuthProvider.Azure -> authAzureLogin()
                AuthProvider.Amazon -> authAmazonLogin()
                AuthProvider.Google -> authGoogleLogin()
                AuthProvider.PayPal -> authPaypalLogin()
                AuthProvider.Twitter -> authTwitterLogin()
                AuthProvider.Instagram -> authInstagramLogin()
                AuthProvider.Apple -> authAppleLogin()
                else -> {
                }
            }
            return
        }

        // enforceLogin becomes "Microsoft" when the provider's value is 2; otherwise it is the
        // provider enum's string form.
        val url = SlitteURLHelper.replaceURLParams("""
                      https://login.example/app-runtime/v2/index.html?tappid=439482&color=##color##&colormode=##colormode##
                      &font=##fontid##&inAppLogin=1&SiteID=##siteid##&locationId=##locationid##&desktop&resetCache
                      &enforceLogin=${if (pProvider.value == 2) "Microsoft" else pProvider}
                      """.trimIndent())
        SlitteApp.openCustomTabIntent(wrappActivity, false, url)
    }

    /**
     * Reads accessToken, provider, redirect and code from a redirect URI. "Microsoft"
     * (case-sensitive) maps to Azure, and any other name goes through valueOf, where an unknown
     * name throws, is logged, and leaves authProvider null.
     */
    fun handelAuthProviderToken(pData: Uri) {
        val accessToken = pData.getQueryParameter("accessToken")
        val providerString = pData.getQueryParameter("provider")
        val redirectUrl = pData.getQueryParameter("redirect")
        val authorizationCode = pData.getQueryParameter("code")
        var authProvider: AuthProvider? = null

        try {
            if (!TextUtils.isEmpty(providerString)) {
                authProvider = if (providerString!!.equals("Microsoft", ignoreCase = false))
                    AuthProvider.Azure
                else
                    AuthProvider.valueOf(providerString)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e,  "handelAuthProviderToken exception", LogData().add("providerString", providerString))
        }

        // Only a redirect whose provider matches the flow started in authProviderLogin is
        // forwarded. A missing provider passes only when the provider field is also null.
        if (authProvider != provider) {
            return
        }

        val loginResponse = AuthLoginResponse(authProvider, accessToken)
        loginResponse.authorizationCode = authorizationCode
        loginResponse.redirectURI = redirectUrl
        login(loginResponse)
    }

    /**
     * An existing Twitter session is reused without UI. In both paths the token is the access
     * token and the secret travels in authorizationCode, with a fixed redirect URI.
     */
    private fun authTwitterLogin() {
        val twitterCore = TwitterCore.getInstance()
        val sessionManager = twitterCore.sessionManager

        // Try to re-use an existing session
        val activeSession = sessionManager.activeSession
        if (activeSession != null) {
            val token = activeSession.authToken.token
            val secret = activeSession.authToken.secret
            val loginResponse = AuthLoginResponse(provider, token)
            loginResponse.authorizationCode = secret
            loginResponse.redirectURI = "https://login.example/login/redirect/v1.0/"
            loginResponse.loginState = LoginStates.Successful.value

            login(loginResponse)
            return
        }

        // Or, login from scratch
        twitterAuthClient = TwitterAuthClient()
        twitterAuthClient!!.authorize(wrappActivity, object : com.twitter.sdk.android.core.Callback<TwitterSession>() {
            override fun success(twitterSessionResult: Result<TwitterSession>) {
                Log.v(TAG, "twitter_login succeed")
                twitterSession = twitterSessionResult.data
                val accessToken = twitterSessionResult.data!!.authToken.token
                val secret = twitterSessionResult.data!!.authToken.secret
                val loginResponse = AuthLoginResponse(provider, accessToken)
                loginResponse.authorizationCode = secret
                loginResponse.redirectURI = "https://login.example/login/redirect/v1.0/"
                loginResponse.loginState = LoginStates.Successful.value
                login(loginResponse)
            }

            override fun failure(exception: TwitterException) {
                Log.w(TAG,  exception, "twitter_login failed")
                val loginResponse = AuthLoginResponse(provider, null)
                // A cancel is recognised only by this message text; any other failure is reported
                // as Error. exception.message must be non-null here.
                if (exception.message!!.contains("Authorization failed, request was canceled.")) {
                    loginResponse.loginState = LoginStates.Canceled.value
                } else {
                    loginResponse.loginState = LoginStates.Error.value
                }
                loginResponse.error = exception.message
                login(loginResponse)
            }
        })
    }

    /**
     * Signing out first clears Google's cached account, so the sign-in intent shows the account
     * picker again. The result comes back to wrappActivity's onActivityResult with
     * TobitLoginActivity.GOOGLE_RESULTCODE.
     */
    private fun authGoogleLogin() {
        if (SlitteApp.isGooglePlayServicesAvailable) {
            if (mGoogleSignInClient == null) {
                initializeGoogleClient()
            }

            mGoogleSignInClient!!.signOut()
            val signInIntent = mGoogleSignInClient!!.signInIntent
            wrappActivity!!.startActivityForResult(signInIntent, TobitLoginActivity.GOOGLE_RESULTCODE)
        } else {
            // Without Play services no SDK call is made; GoogleLoginRunnable runs on the
            // activity's UI thread instead.
            wrappActivity!!.runOnUiThread(GoogleLoginRunnable(this))
        }
    }

    /**
     * Starts InstaActivity with a code-flow authorization URL in its extra; how the code returns
     * is handled by that activity.
     */
    private fun authInstagramLogin() {
        if (wrappActivity == null) {
            return
        }
        val intent = Intent(wrappActivity, InstaActivity::class.java)
        intent.putExtra("INSTA_URL_EXTERN", "https://api.instagram.com/oauth/authorize/?client_id=INSTAGRAM_CLIENT_ID&redirect_uri=https://login.example/redirect/v3/index.html&response_type=code")
        wrappActivity!!.startActivity(intent)
    }

    /**
     * Same pattern as Instagram: PaypalActivity receives the authorization URL, which requests
     * code responses.
     */
    private fun authPaypalLogin() {
        if (wrappActivity == null) {
            return
        }
        val intent = Intent(wrappActivity, PaypalActivity::class.java)
        intent.putExtra("PAYPAL_URL_EXTERN", "https://www.paypal.com/connect?scope=openId%20profile%20email%20address%20https://uri.paypal.com/services/paypalattributes&flowEntry=static&client_id=PAYPAL_CLIENT_ID&redirect_uri=https://login.example/redirect/v3/index.html&response_type=code")
        wrappActivity!!.startActivity(intent)
    }

    private fun authAppleLogin() {
        if (wrappActivity == null) {
            return
        }
        // state carries a URI-encoded object naming the final redirect, and
        // response_mode=form_post makes Apple POST the result to redirect_uri instead of appending
        // it to the URL.
        val url = "https://appleid.apple.com/auth/authorize?client_id=APPLE_CLIENT_ID&redirect_uri=https://auth.example/v2/redirect/apple&response_type=code%20id_token&scope=email%20name&state=" + Uri.encode("{r:\"https://login.example/redirect/v3/index.html\"}") + "&response_mode=form_post"

        val intent = Intent(wrappActivity, AppleActivity::class.java)
        intent.putExtra("APPLE_URL_EXTERN", url)
        wrappActivity!!.startActivity(intent)
    }

    /**
     * The listener registered on the RequestContext receives results of the interactive
     * AuthorizationManager.authorize call. getToken first tries a cached token for the profile and
     * postal code scopes, and the listener is registered even when the context check below then
     * returns.
     */
    private fun authAmazonLogin() {
        amazonRequestContext = RequestContext.create(wrappActivity)
        //Todo Auslagern in eine Klasse
        amazonRequestContext!!.registerListener(object : AuthorizeListener() {
            override fun onSuccess(authorizeResult: AuthorizeResult) {
                Log.v(TAG, "amazon_login succeed")
                val loginResponse = AuthLoginResponse(provider, authorizeResult.accessToken)
                loginResponse.authorizationCode = authorizeResult.authorizationCode
                loginResponse.redirectURI = authorizeResult.redirectURI
                loginResponse.loginState = LoginStates.Successful.value
                login(loginResponse)
            }

            override fun onError(ae: AuthError) {
                Log.w(TAG, "amazon_login failed")
                val loginResponse = AuthLoginResponse(provider, null)
                loginResponse.loginState = LoginStates.Error.value
                loginResponse.error = ae.message
                login(loginResponse)
                // On error and cancel the response is delivered first and the wait cursor hidden
                // afterwards; the success path leaves the cursor to the receiver.
                hideWaitCursor()
            }

            override fun onCancel(authCancellation: AuthCancellation) {
                Log.v(TAG, "amazon_login canceled")
                val loginResponse = AuthLoginResponse(provider, null)
                loginResponse.loginState = LoginStates.Canceled.value
                login(loginResponse)
                hideWaitCursor()
            }
        })

        val scopes = arrayOf<Scope>(ProfileScope.profile(), ProfileScope.postalCode())
        if (SlitteApp.appContext == null) {
            return
        }
        AuthorizationManager.getToken(SlitteApp.appContext, scopes, object : Listener<AuthorizeResult, AuthError> {
            override fun onSuccess(authorizeResult: AuthorizeResult) {
                Log.v(TAG, "amazon_login succeed")
                if (authorizeResult.accessToken != null) {
                    val loginResponse = AuthLoginResponse(provider, authorizeResult.accessToken)
                    loginResponse.authorizationCode = authorizeResult.authorizationCode
                    loginResponse.redirectURI = authorizeResult.redirectURI
                    loginResponse.loginState = LoginStates.Successful.value
                    login(loginResponse)
                } else {
                    // A null cached token starts the interactive flow with the profile scope only;
                    // its outcome arrives in the listener registered above, not in this one.
                    AuthorizationManager.authorize(AuthorizeRequest.Builder(amazonRequestContext)
                            .addScope(ProfileScope.profile())
                            .build())
                }
            }

            override fun onError(ae: AuthError) {
                Log.w(TAG, ae,  "amazon_login failed")
                val loginResponse = AuthLoginResponse(provider, null)
                loginResponse.loginState = LoginStates.Error.value
                loginResponse.error = ae.message
                login(loginResponse)
                hideWaitCursor()
            }
        })
    }

    /**
     * User.Read is the only scope requested. When the initializer reports false, nothing is sent
     * to authLoginCallback.
     */
    private fun authAzureLogin() {
        // Todo hardcoded scope
        // User.Read Permission allows the app to read the signed-in user's profile and their photo.
        val scopes = arrayOf("https://graph.microsoft.com/User.Read")

        initializeAzureClient(object : com.Renrivo.android.chayns.calls.data.Callback<Boolean> {
            override fun callback(pInitialized: Boolean) {
                if (pInitialized) {
                    //todo getFirstAccount to signInSilently
                    azureClientApp!!.acquireToken(wrappActivity!!, scopes, authInteractiveCallback)
                }
            }
        })
    }

    // Set AuthenticationCallback for AcquireTokenInteractive
    private val authInteractiveCallback: AuthenticationCallback
        get() = object : AuthenticationCallback {
            // Success goes through login(String), which keeps authLoginCallback set; error and
            // cancel go through login(AuthLoginResponse), which clears it.
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                Log.v(TAG, "microsoft_login succeed", LogData().add("id_token", authenticationResult.tenantId))
                azureAuthResult = authenticationResult
                login(azureAuthResult!!.accessToken)
            }

            override fun onError(exception: MsalException) {
                // Check the exception type to decide the message that need to be shown.
                if (exception is MsalServiceException) {
                    Log.w(TAG,  exception, "microsoft_login failed possible config error")
                } else {
                    Log.w(TAG, exception,  "microsoft_login failed")
                }

                val loginResponse = AuthLoginResponse(AuthProvider.Azure, null)
                loginResponse.error = exception.message
                loginResponse.loginState = LoginStates.Error.value
                LoginManager.instance!!.login(loginResponse)

                hideWaitCursor()
            }

            override fun onCancel() {
                Log.v(TAG, "microsoft_login canceled")
                val loginResponse = AuthLoginResponse(AuthProvider.Azure, null)
                loginResponse.loginState = LoginStates.Canceled.value
                LoginManager.instance!!.login(loginResponse)

                hideWaitCursor()
            }
        }

    /**
     * Closing the login activity also drops the Amazon RequestContext, which was created from that
     * activity.
     */
    private fun finishTobitLoginActivity() {
        wrappActivity?.finish()
        amazonRequestContext = null
    }

    /**
     * Acts only while StartLoginActivity.instance exists, and posts to its UI thread, so it can be
     * called from SDK or OkHttp background threads.
     */
    internal fun showWaitCursor() {
        val pActivity = StartLoginActivity.instance
        pActivity?.runOnUiThread(ShowWaitCursorRunnable(pActivity))
    }

    /**
     * Counterpart of showWaitCursor with the same instance and UI-thread rule.
     */
    private fun hideWaitCursor() {
        val pActivity = StartLoginActivity.instance
        pActivity?.runOnUiThread(HideWaitCursorRunnable(pActivity))
    }

    fun clearTobitSession() {
        tobitSession!!.clearSession()
    }

    /**
     * Steps run in a fixed order, each failure caught so later steps still run. The old tokens and
     * personID are read before the session logout, because the push-topic unregister and the token
     * invalidation at the end need them. isDeactivateLogout skips only the session, Facebook and
     * push-data part; pOnlyFB skips only the session logout.
     */
    fun logout(pOnlyFB: Boolean) {
        Log.v(TAG, "logout", LogData().add("onlyFB", pOnlyFB))
        val oldShortToken = tobitSession!!.shortToken
        val oldLongToken = tobitSession!!.longToken
        try {
            val logData = LogstashData()
                    .add("short_data", StaticMethods.CutTokenSignature(oldShortToken))
                    .add("long_data", StaticMethods.CutTokenSignature(oldLongToken))
                    .add("provider", provider)
            if (personID != null) {
                logData.personId = personID!!
            } else {
                logData.add("PersonId", null)
            }
            Log.i(TAG, "perform logout", logData)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG,  "logout Log exception")
        }

        // Unregisters the "<personId>_mail" topic; registerDevicePushToken returns early unless a
        // topic user is recorded and personID is still non-null at this point.
        registerDevicePushToken(false, personID)

        try {
            if (!SlitteApp.getAppModeSettings().isDeactivateLogout) {
                if (!pOnlyFB) {
                    tobitSession!!.logout()
                    try {
                        // With forced login the Firebase messaging token is deleted as well, so a
                        // fresh token is created for the next user.
                        if (SettingsManager.getINSTANCE().isForceLogin) {
                            val googleAvailable = SlitteApp.isGooglePlayServicesAvailable
                            ChaynsFirebaseMessagingService.deleteToken()
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                if (SlitteApp.appContext != null && FacebookSDKManager.get(SlitteApp.appContext).isInitialized()) {
                    NewFacebookManager.getINSTANCE().logout()
                }

                // The event reaches onLogoutDoneEvent in this class through the registration made
                // in init.
                EventBus.getInstance().post(OnLogoutDoneEvent())
                MyChaynsPushManager.getINSTANCE().clearChaynsPushDatas()
            }
        } catch (e: Exception) {
            Log.e(TAG,  e, "facebook_logout failed")
        }

        if (SlitteApp.isChaynsApp) {


            Preferences.setPreference(SlitteApp.appContext, "PREF_DAVID3_AVAILABLE", false)
            // Resetting state and index lets the next login's checkSmartClientStatus probe again
            // from the first server entry.
            isSmartClientActive = SmartClientStatus.NOT_SET
            serverIndex = 0
            if (SlitteActivity.instance != null) {
                SlitteActivity.instance!!.closeBadgesSocket()
            }
            SlitteApp.setMyChaynsMoreViewTapps(null)

            if (SlitteApp.isGooglePlayServicesAvailable) {
                try {
                    if (mGoogleSignInClient == null) {
                        initializeGoogleClient()
                    }
                    mGoogleSignInClient!!.signOut()
                    // Nulled after sign-out so the next Google flow builds a fresh client.
                    mGoogleSignInClient = null
                } catch (e: Exception) {
                    Log.e(TAG,  e, "google_logout failed")
                }
            }

            // Azure sign-out runs only after the asynchronous client initialization, inside
            // LogoutAzureCallback.
            initializeAzureClient(LogoutAzureCallback(this))

            try {
                if (wrappActivity != null) {
                    // Amazon sign-out needs an activity and is skipped when wrappActivity is null.
                    AuthorizationManager.signOut(wrappActivity, LogoutAmazonListener())
                }
            } catch (e: Exception) {
                Log.e(TAG, e,  "amazon_logout failed")
            }

            try {
                val twitterCore = TwitterCore.getInstance()
                twitterCore.sessionManager.clearActiveSession()
            } catch (e: Exception) {
                Log.e(TAG, e,  "Twitter logout failed")
            }
        }

        try {
            if (!FileManager.deleteFile(FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"))) {
                Log.e(TAG,  "delete_user_image failed")
            }
        } catch (e: Exception) {
            Log.e(TAG, e,  "delete_user_image failed")
        }

        try {
            val ble = Preferences.getPreference(SlitteApp.appContext, "PREF_ENABLE_BLUETOOTH", true)
            if (SlitteApp.isChaynsApp && ble) {
                BlePersonFinderManager.get(wrappActivity).stopBle()
            }
        } catch (e: Exception) {
            Log.e(TAG, e,  "stop_ble_personfinder failed")
        }

        try {
            val thread = RemoveCookiesThread(LogoutCookieCallback)
            thread.start()
        } catch (e: Exception) {
            Log.e(TAG, e,  "delete_cookies failed")
        }

        try {
            val task = InvalidateChaynsTokenTask()
            // Invalidation receives the tokens captured before tobitSession.logout(), long token
            // first.
            task.execute(oldLongToken, oldShortToken)
        } catch (e: Exception) {
            Log.e(TAG, e,  "invalidate_chayns_token failed")
        }

        // Without forced login the user stays on the current screen; with it, SlitteActivity is
        // replaced by the matching login screen.
        if (!SettingsManager.getINSTANCE().isForceLogin) {
            return
        }

        val activity = SlitteActivity.instance
        if (activity != null) {
            if (!SlitteApp.isChaynsApp) {
                activity.startActivity(Intent(activity, ForceLoginActivity::class.java))
            } else {
                // Only one StartLoginActivity is opened; SlitteActivity is finished after starting
                // it.
                if (StartLoginActivity.instance == null) {
                    val startLoginIntent = Intent(activity, StartLoginActivity::class.java)
                    startLoginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startLoginIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivity(startLoginIntent)
                    activity.finish()
                }
            }
        }
    }

    /**
     * Logs out of Facebook before asking, so the permission request starts a new grant; the
     * outcome goes to RequestPermissionsCallback with the same activity and callback manager.
     */
    fun requestPermissions(pActivity: Activity?, pCallbackManager: CallbackManager?, pPermissions: ArrayList<String>?) {
        if (SlitteApp.getAppModeSettings().isDeactivateLogin) {
            return
        }

        NewFacebookManager.getINSTANCE().logout()
        NewFacebookManager.getINSTANCE().requestPermissions(pActivity,
                pCallbackManager,
                pPermissions,
                RequestPermissionsCallback(this, pActivity, pCallbackManager))
    }

    /**
     * Check-in uses the Facebook ID from SettingsManager; nothing happens while login is
     * deactivated.
     */
    fun checkIn(pActivity: Activity?, pCallbackManager: CallbackManager?) {
        if (SlitteApp.getAppModeSettings().isDeactivateLogin) {
            return
        }

        NewFacebookManager.getINSTANCE().checkIn(pActivity, pCallbackManager, SettingsManager.getINSTANCE().facebookID, CheckInCallback)
    }

    /**
     * pTaggableFriends is passed straight through to NewFacebookManager.requestFriends, which
     * delivers the list to pCallback.
     */
    fun loadFBFriends(pActivity: Activity?, pCallbackManager: CallbackManager?, pCallback: IValueCallback<JSONArray>?, pTaggableFriends: Boolean) {
        if (SlitteApp.getAppModeSettings().isDeactivateLogin) {
            return
        }

        NewFacebookManager.getINSTANCE().requestFriends(pActivity, pCallbackManager, pTaggableFriends, pCallback)
    }

    /**
     * Null when the session has no login type or no decoded short-token data; the name fields
     * below follow the same rule.
     */
    val firstName: String?
        get() {
            if (tobitSession!!.loginType == null) {
                return null
            }

            return if (tobitSession!!.shortTokenData != null) tobitSession!!.shortTokenData.firstName else null
        }

    /**
     * Only a Facebook login yields a picture; every other login type returns null.
     */
    val facebookProfilePicture: String?
        get() {
            if (tobitSession!!.loginType == null) {
                return null
            }

            return if (tobitSession!!.loginType == LoginTypes.Facebook) NewFacebookManager.getINSTANCE().profilePicture else null
        }

    val lastName: String?
        get() {
            if (tobitSession!!.loginType == null) {
                return null
            }

            return if (tobitSession!!.shortTokenData != null) tobitSession!!.shortTokenData.lastName else null
        }

    /**
     * Unlike firstName and lastName, this requires SessionStatus.LOGGED_IN, not just a login type.
     */
    val name: String?
        get() {
            if (!isLoggedIn) {
                return null
            }

            return if (tobitSession!!.shortTokenData != null) tobitSession!!.shortTokenData.name else null
        }

    /**
     * The short token, used as the Bearer credential in every smart-client and push request below;
     * null when no login type is set.
     */
    val webToken: String?
        get() = if (tobitSession!!.loginType == null) null else tobitSession!!.shortToken

    val fBAccessToken: String?
        get() = if (tobitSession!!.loginType != LoginTypes.Facebook) {
            null
        } else NewFacebookManager.getINSTANCE().accessToken

    /**
     * Prefers the ID from the Facebook SDK and falls back to facebookUserID in the short-token
     * data; null for any non-Facebook login.
     */
    val fBID: String?
        get() {
            if (tobitSession!!.loginType == LoginTypes.Facebook) {
                val accessFbId = NewFacebookManager.getINSTANCE().getID()
                return if (accessFbId != null) {
                    accessFbId
                } else if (tobitSession!!.shortTokenData != null) {
                    tobitSession!!.shortTokenData.facebookUserID
                } else {
                    null
                }
            }

            return null
        }

    /**
     * 0 stands for "no user", both when no login type is set and when token data is missing.
     */
    val tobitUserID: Int
        get() {
            if (tobitSession!!.loginType == null) {
                return 0
            }

            return if (tobitSession!!.shortTokenData != null) tobitSession!!.shortTokenData.tobitUserID else 0
        }

    /**
     * Uses safe calls throughout, so unlike most getters here it returns null without an app
     * context instead of throwing.
     */
    val personID: String?
        get() {
            if (tobitSession?.loginType == null) {
                return null
            }

            return tobitSession?.shortTokenData?.personID
        }

    /**
     * False when no session exists or its status is anything other than LOGGED_IN.
     */
    val isLoggedIn: Boolean
        get() = tobitSession?.sessionStatus == SessionStatus.LOGGED_IN

    val isFBLoggedIn: Boolean
        get() = tobitSession?.loginType == LoginTypes.Facebook


    /**
     * Clears UI and local data after logout. Each device-specific cleanup has its own try, so a
     * failing booking deletion does not stop the auto-unlock service from being destroyed.
     */
    @Subscribe
    fun onLogoutDoneEvent(pOnLogoutDone: OnLogoutDoneEvent) {
        if (SlitteActivity.instance != null) {
            SlitteActivity.instance!!.closeChaynsSiteView()
        }
        BadgeUtils.clearBadge(SlitteApp.appContext)
        EventBus.getInstance().post(OnAccountDataLoaded())
        EventBus.getInstance().post(OnLoggedOutEvent())
        EventBus.getInstance().post(OnTabsChangedEvent(false, false))
        EventBus.getInstance().post(OnChaynsIDAreaUpdateEvent())
        Preferences.setPreference(SlitteApp.appContext, "PREF_SAVED_USER_NAME", null)

        // QRCodeUpdateService is started again after logout, and also after each login in onLogin.
        val serviceIntent = Intent(SlitteApp.appContext, QRCodeUpdateService::class.java)
        try {
            if (SlitteApp.appContext != null) {
                SlitteApp.appContext!!.startService(serviceIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (SlitteApp.isChaynsApp) {
            QRGeneratorHelper.deletePseudoQR()
            try {
                if (SlitteApp.appContext != null) {
                    IWeechBookingManager.getInstance(SlitteApp.appContext).deleteBookings()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.w(TAG,  e,  "logout, delete iweeech-bookings failed")
            }

            try {
                IWeechAutoUnlockServiceHandler.getInstance().destroy()
            } catch (e: Exception) {
                e.printStackTrace()
                Log.w(TAG,  e,  "logout, destroy IWeechAutoUnlockService failed")
            }


        }
    }

    /**
     * FORCE_LOGOUT leads only to logout(false). Other statuses are processed in order: LOGGED_IN
     * extras, then a tab or settings refresh chosen by the transition, then the full data refresh,
     * and finally the login event. pOldStatus tells a real change from a repeated report.
     */
    override fun onLogin(pNewStatus: SessionStatus, pOldStatus: SessionStatus, pMessage: String) {
        val context = SlitteApp.appContext
        try {
            // Push registration and the smart-client check start before anything else when logged
            // in; the later checkSmartClientStatus call does nothing while this probe is still
            // REQUESTED.
            if (pNewStatus == SessionStatus.LOGGED_IN) {
                context!!.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.PushRegistration))
                if (SlitteApp.isChaynsApp) {
                    checkSmartClientStatus(false)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (pNewStatus == SessionStatus.FORCE_LOGOUT) {
            logout(false)
        } else {
            if (pNewStatus == SessionStatus.LOGGED_IN) {
                // Logged only on an actual transition into LOGGED_IN, so repeated status reports
                // do not repeat the log entry.
                if (pOldStatus != pNewStatus) {
                    try {
                        val logData = LogstashData()
                                .add("msg", pMessage)
                                .add("provider", provider)
                        if (personID != null) {
                            logData.personId = personID!!
                        } else {
                            logData.add("PersonId", null)
                        }
                        Log.i(TAG, "onLogin", logData)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e(TAG, e, "onLogin Log exception")
                    }
                }
                if (SlitteApp.isChaynsApp) {
                    tobitSession?.requestIdToken()

                    NotificationChannelManager.getInstance().checkAndUpdateNotificationChannels()
                }

                try {
                    context!!.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.User))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The name saved here is removed again in onLogoutDoneEvent.
                Preferences.setPreference(context, "PREF_SAVED_USER_NAME", name)

                EventBus.getInstance().post(OnStartSlitteActivityEvent())
            }

            // A change usually refreshes tabs and suffixes. The one exception is FORCE_LOGOUT →
            // NOT_LOGGED_IN: it takes the else branch and requests settings, tabs and ads, as an
            // unchanged status does. Example: LOGGED_IN → NOT_LOGGED_IN posts OnTabsChangedEvent;
            // NOT_LOGGED_IN → NOT_LOGGED_IN requests settings.
            if (pNewStatus != pOldStatus && (pNewStatus != SessionStatus.NOT_LOGGED_IN || pOldStatus != SessionStatus.FORCE_LOGOUT)) {
                EventBus.getInstance().post(OnTabsChangedEvent(false, false))
                try {
                    context!!.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Suffixes, 0))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                try {
                    context!!.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Settings))
                    context.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs))
                    context.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.ADS))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Set before the All/Tabs requests below are started.
            SlitteApp.setIsSplashscreenGetSlitteData(true)

            try {
                context!!.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All))
                context.startService(Intent(context, SlitteDataService::class.java))
                context.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (pNewStatus == SessionStatus.LOGGED_IN) {
                val serviceIntent = Intent(context, QRCodeUpdateService::class.java)
                try {
                    context!!.startService(serviceIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Any status change, including a change away from LOGGED_IN, posts SUCCESS; an
            // unchanged LOGGED_IN posts ALREADY_LOGGED_IN, and other unchanged statuses post
            // nothing.
            if (pNewStatus != pOldStatus) {
                EventBus.getInstance().post(OnLoggedInEvent(TobitLoginCall.STATES.SUCCESS))
                if (pNewStatus == SessionStatus.LOGGED_IN && SlitteApp.isChaynsApp) {
                    val ble = Preferences.getPreference(context, "PREF_ENABLE_BLUETOOTH", true)
                    if (ble) {
                        try {
                            BlePersonFinderManager.get(wrappActivity).startBle()
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                    checkSmartClientStatus(false)
                }
            } else if (pNewStatus == SessionStatus.LOGGED_IN) {
                EventBus.getInstance().post(OnLoggedInEvent(TobitLoginCall.STATES.ALREADY_LOGGED_IN))
            }
        }
    }

    /**
     * Needs a logged-in session and a saved user (JSON in PREF_SAVED_USER) with
     * isRequestDavidWebAccess set. pForce resets the status so a new probe can start even after an
     * earlier result.
     */
    fun checkSmartClientStatus(pForce: Boolean) {
        if (!isLoggedIn) {
            return
        }

        val prefers = Preferences.getPreference(SlitteApp.appContext, "PREF_SAVED_USER", "")
        var chaynsUser: User? = null

        // An empty preference means no saved user, so no probe is made.
        if (prefers.isNotEmpty()) {
            chaynsUser = Gson().fromJson(prefers, User::class.java)
        }
        if (pForce) {
            isSmartClientActive = SmartClientStatus.NOT_SET
        }

        if (isSmartClientActive == SmartClientStatus.NOT_SET && chaynsUser != null && chaynsUser.isRequestDavidWebAccess) {
            val mAuthTokenSSo = webToken
            val urlDisState = "https://webapi.example/Administration/WebAccess/all"
            val userAgent = SlitteApp.getDavid3UserAgent(true)

            serverStatusRequest = Request.Builder()
                    .url(urlDisState)
                    .header("User-Agent", userAgent)
                    .header("Authorization", "Bearer $mAuthTokenSSo")
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .header("Connection", "Keep-Alive")
                    .header("Keep-Alive", "timeout=10")
                    .build()

            // One-second connect and read timeouts; serverStatusInterceptor turns any non-2xx
            // probe into a 503 before SmartClientStatusCallback sees it.
            statusOkClient = OkHttpClient.Builder()
                    .connectTimeout(1, TimeUnit.SECONDS)
                    .readTimeout(1, TimeUnit.SECONDS)
                    .addInterceptor(serverStatusInterceptor)
                    .build()

            // REQUESTED is set before enqueue, so calls made while the probe is pending return
            // without a second request.
            isSmartClientActive = SmartClientStatus.REQUESTED
            statusOkClient!!.newCall(serverStatusRequest!!).enqueue(SmartClientStatusCallback(this))
        }
    }

    /**
     * Marks the smart client unavailable. The bottom navigation is rebuilt, and when the tapp on
     * screen is the configured david3_tappid tapp, its fragment is removed and the first tapp
     * selected.
     */
    internal fun disableSmartClient() {
        isSmartClientActive = SmartClientStatus.NO_SERVER
        Preferences.setPreference(SlitteApp.appContext, "PREF_DAVID3_AVAILABLE", false)
        if (SlitteActivity.instance != null) {
            if (SlitteActivity.instance != null) {
                SlitteActivity.instance!!.setBottomNavigationItemsV2()
            }
            val tappId = TabManager.getINSTANCE().currentTappId
            val resources = SlitteApp.appContext?.resources
            if (resources != null && tappId == resources.getInteger(R.integer.david3_tappid)) {
                if (SlitteActivity.instance != null) {
                    SlitteActivity.instance!!.removeSmartClientFragment()
                }
                if (SlitteActivity.instance != null) {
                    SlitteActivity.instance!!.selectFirstTapp()
                }
            }
        }
    }

    /**
     * Tries the entry at serverIndex. The URL is its "endpoint" plus "v1.0/me", unless the default
     * server is a key in serversMap, whose URL then wins. Example: endpoint E gives E + "v1.0/me";
     * default server X mapped to U gives U + "v1.0/me" and serverId X.
     */
    internal fun checkSmartClientServer() {
        if (serversResponse != null && serversResponse!!.length() > 0 && serverIndex < serversResponse!!.length()) {
            var requestUrl: String? = ""
            //timeout
            val timeOutClient = 500 //in millisekunden
            mOkHttpClient = OkHttpClient.Builder()
                    .connectTimeout(timeOutClient.toLong(), TimeUnit.MILLISECONDS)
                    .readTimeout(1, TimeUnit.SECONDS)
                    .addInterceptor(object : Interceptor {
                        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                            return onOnIntercept(chain)
                        }
                    }).build()

            try {
                val serverResponseItem = if (serversResponse != null) serversResponse!!.getJSONObject(serverIndex) else null
                val api = if (serverResponseItem != null) serversResponse!!.getJSONObject(serverIndex).getString("davidSiteId") else null
                serverId = api
                requestUrl = if (serverResponseItem != null) serverResponseItem.getString("endpoint") else null
                val serverTmp = SlitteApp.getDefaultServer()
                if (!TextUtils.isEmpty(serverTmp) && serversMap[serverTmp] != null) {
                    requestUrl = serversMap[serverTmp].toString()
                    serverId = serverTmp
                }
                // If reading "davidSiteId" or "endpoint" throws, requestUrl keeps its earlier
                // value, "" when the first read fails, and the empty check below returns without
                // touching isSmartClientActive.
                requestUrl = "${requestUrl}v1.0/me"
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            if (TextUtils.isEmpty(requestUrl)) {
                return
            }

            val mAuthTokenSSo = webToken
            val userAgent = SlitteApp.getDavid3UserAgent(true)

            clientServerRequest = Request.Builder()
                    .url(requestUrl!!)
                    .header("User-Agent", userAgent)
                    .header("Authorization", "Bearer $mAuthTokenSSo")
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .header("Connection", "close")
                    .header("Keep-Alive", "timeout=10")
                    .build()

            isSmartClientActive = SmartClientStatus.REQUESTED
            // SmartClientServerCallback receives the response that onOnIntercept produced, not
            // necessarily the first attempt's.
            mOkHttpClient!!.newCall(clientServerRequest!!).enqueue(SmartClientServerCallback(this))

        } else {
            // Reached with no entries or with serverIndex past the last entry; logData is whatever
            // the field holds and may be null.
            isSmartClientActive = SmartClientStatus.NO_SERVER
            Log.e("checkSmartClientServer", "No server found", logData)
        }
    }

    // Retries with the current server entry (or the default server) when the first request fails
    private fun onOnIntercept(chain: Interceptor.Chain): Response {
        var response = chain.proceed(chain.request())
        if (response.isSuccessful) {
            // On success the first response is closed and thrown away and the request held in
            // clientServerRequest is sent instead, so checkSmartClientServer must assign that
            // field before enqueueing.
            response.close()
            response = chain.proceed(clientServerRequest!!)
            return response
        }
        // The retry URL is derived exactly as in checkSmartClientServer, from the same serverIndex
        // and default-server override.
        var requestUrl = ""
        try {
            val serverResponseItem = if (serversResponse != null) serversResponse!!.getJSONObject(serverIndex) else null
            val api = if (serverResponseItem != null) serversResponse!!.getJSONObject(serverIndex).getString("davidSiteId") else null
            serverId = api
            requestUrl = (if (serverResponseItem != null) serverResponseItem.getString("endpoint") else null).toString()
            val serverTmp = SlitteApp.getDefaultServer()
            if (!TextUtils.isEmpty(serverTmp) && serversMap[serverTmp] != null) {
                requestUrl = serversMap[serverTmp].toString()
                serverId = serverTmp
            }
            requestUrl = "${requestUrl}v1.0/me"
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        val mAuthTokenSSo = webToken
        val userAgent = SlitteApp.getDavid3UserAgent(true)

        clientServerRequest = Request.Builder()
                .url(requestUrl)
                .header("User-Agent", userAgent)
                .header("Authorization", "Bearer $mAuthTokenSSo")
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Connection", "close")
                .header("Keep-Alive", "timeout=10")
                .build()
        // If the retry throws, the failed first response is returned with an empty body, so the
        // callback sees the original error code.
        response.close()
        try {
            response = chain.proceed(clientServerRequest!!)
        } catch (ex: Exception) {
            ex.printStackTrace()
            response = response.newBuilder().body(ResponseBody.create(null, "")).build()
        }

        return response
    }

    /**
     * Only logs that an ID token arrived.
     */
    override fun onIdToken(pMessage: String) {
        val idToken = tobitSession!!.idToken
        Log.v(TAG, "id_token_received")
    }

    /**
     * Runs only when PREF_DAVID3_AVAILABLE is true. The base URL is looked up in davidServersPref
     * under the default server, and the unread-item count of the inbox folder is requested from
     * it.
     */
    fun updateSmartClientBadges() {
        if (!Preferences.getPreference(SlitteApp.appContext, "PREF_DAVID3_AVAILABLE", false)) {
            return
        }
        val david3url = SlitteApp.davidServersPref?.get(SlitteApp.getDefaultServer())

        var fullUrl = david3url

        if (!TextUtils.isEmpty(fullUrl)) {
            fullUrl = "${fullUrl}v1.0/me/Folders/inbox?Select=unreadItemCount"
        } else {
            // With no URL yet, the method calls itself again after 5 seconds on the main looper;
            // this repeats until a URL appears or PREF_DAVID3_AVAILABLE turns false.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({ updateSmartClientBadges() }, 5000)
        }
        // An empty or malformed URL stops here; a malformed but non-empty URL is not retried.
        if (TextUtils.isEmpty(fullUrl) || !URLUtil.isValidUrl(fullUrl)) {
            return
        }

        // Replaces the shared mOkHttpClient with a client using a 2 s connect timeout and no
        // interceptor.
        mOkHttpClient = OkHttpClient.Builder()
                .connectTimeout(2000, TimeUnit.MILLISECONDS)
                .readTimeout(1, TimeUnit.SECONDS)
                .build()

        val mAuthTokenSSo = webToken
        val userAgent = SlitteApp.getDavid3UserAgent(true)

        badgesRequest = Request.Builder()
                .url(fullUrl!!)
                .header("User-Agent", userAgent)
                .header("Authorization", "Bearer $mAuthTokenSSo")
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Connection", "close")
                .header("Keep-Alive", "timeout=10")
                .build()
        mOkHttpClient!!.newCall(badgesRequest!!).enqueue(SmartClientBadgesCallback(this))
    }

    /**
     * Subscribes or unsubscribes the Firebase topic "<personId>_mail" and posts the device token
     * to the push server's register or unregister operation. Example: personId P1 with pRegister
     * true subscribes "P1_mail" and posts to …/register.
     */
    fun registerDevicePushToken(pRegister: Boolean, pPersonId: String?) {
        if (isSmartClientTopicRunning) {
            return
        }
        isSmartClientTopicRunning = true

        if (!SlitteApp.isChaynsApp) {
            isSmartClientTopicRunning = false
            return
        }
        if (SlitteApp.appContext == null) {
            isSmartClientTopicRunning = false
            return
        }
        if (pPersonId == null) {
            isSmartClientTopicRunning = false
            return
        }
        // Registering needs the smart client available (PREF_DAVID3_AVAILABLE) and is skipped when
        // this person's topic is already subscribed.
        if (pRegister && !Preferences.getPreference(SlitteApp.appContext, "PREF_DAVID3_AVAILABLE", false)) {
            isSmartClientTopicRunning = false
            return
        }
        if (pRegister && smartClientTopicUser == pPersonId) {
            isSmartClientTopicRunning = false
            return
        }
        // Unregistering is skipped when no topic user is recorded, e.g. when registration never
        // succeeded.
        if (!pRegister && smartClientTopicUser == null) {
            isSmartClientTopicRunning = false
            return
        }

        ChaynsFirebaseMessagingService.initAllNotificationChannel()

        var operation = ""
        val bgHttpClient = OkHttpClient()

        val topicName = "${pPersonId}_mail"
        val logData = LogData()
                .add("personId", pPersonId)
                .add("topicName", topicName)
        // The topic change and the HTTP request run independently; smartClientTopicUser is updated
        // from whichever callback completes.
        if (!pRegister) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName)
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            Log.e(TAG,  "Failed to unregister Firebase messaging topic", logData)
                        }
                        smartClientTopicUser = null
                    }
            operation = "unregister"
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic(topicName)
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            Log.e(TAG,  "Failed to register Firebase messaging topic", logData)
                        } else {
                            smartClientTopicUser = pPersonId
                        }
                    }
            operation = "register"
        }

        try {
            val url = "https://push.example/v1/$operation"

            val token = ChaynsFirebaseMessagingService.getTokenString(SlitteApp.appContext)
            val authToken = LoginManager.instance!!.webToken
            val userAgent = SlitteApp.getUserAgent(true)

            // Body is {"token":"T"} for register and {"token":"T", "personId":"P1"} for
            // unregister.
            var mRequestBoby = "{\"token\":\"$token\""
            if (!pRegister) {
                mRequestBoby += ", \"personId\":\"$pPersonId\""
            }
            mRequestBoby += "}"
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mRequestBoby)

            val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", userAgent)
                    .header("Authorization", "Bearer $authToken")
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .header("Connection", "Keep-Alive")
                    .header("Keep-Alive", "timeout=10")
                    .post(body)
                    .build()

            bgHttpClient.newCall(request).enqueue(mRegisterPushTokenRequestCallback)
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, ex, "Failed sending topic request", logData)
        } finally {
            isSmartClientTopicRunning = false
        }
    }

    /**
     * Any failure or non-204 answer clears smartClientTopicUser, so the next register call for the
     * same person is not skipped as already done.
     */
    private val mRegisterPushTokenRequestCallback = object : okhttp3.Callback {
        override fun onFailure(call: Call, e: IOException) {
            smartClientTopicUser = null
            Log.w(TAG,  e, "RegisterPushToken failed")
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                if (response.code() == 204) {
                    Log.d(SlitteDataService.TAG, "Device Register/Unregistration PushToken is success")
                } else {
                    Log.d(SlitteDataService.TAG, "Device Register/Unregistration PushToken went wrong, code: " + response.code())
                    Log.e(TAG,  "register push failed", LogData().add("code", response.code()))
                    smartClientTopicUser = null
                }
            } catch (e: Exception) {
                smartClientTopicUser = null
                Log.w(TAG,  e, "Device Register/Unregistration PushToken went wrong")
            }
        }
    }

    /**
     * Device-token login status changes are not acted on.
     */
    override fun onDeviceTokenLogin(pNewStatus: SessionStatus, pOldStatus: SessionStatus, pMessage: String) {}

    /**
     * Stored in isSmartClientActive; checkSmartClientStatus starts a probe only from NOT_SET.
     */
    enum class SmartClientStatus {
        NOT_SET, ACTIVE, INACTIVE, REQUESTED, NO_SERVER, SERVER_NOT_REACHABLE
    }

    companion object {
        internal val TAG = LoginManager::class.java.name

        /**
         * Backing field for the lazily created singleton.
         */
        private var loginManager: LoginManager? = null

        /**
         * Filled from the user's smart-client server list (SmartClientStatusCallback). The
         * default-server override depends on it holding entries.
         */
        val serversMap: MutableMap<String, String> = HashMap()

        /**
         * Static accessor for Java callers; returns the same object as instance.
         */
        @JvmStatic fun getInstance() = instance
        /**
         * The JvmName rename avoids a JVM signature clash with getInstance() above. The first
         * access builds the manager, whose init reads SlitteApp.appContext, so without a context
         * at that moment the Google, Twitter and bundle setup is skipped.
         */
        @get:JvmName("instanceValue")
        val instance: LoginManager?
            get() {
                if (loginManager == null) {
                    loginManager = LoginManager()
                }
                return loginManager
            }
    }
}
