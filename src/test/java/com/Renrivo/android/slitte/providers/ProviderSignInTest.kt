/*
 * Drives each provider's sign-in the way a page of the started app asks for it. ProviderPage.start
 * gives the activity and the page. SignInAnswers.set fixes beforehand what a provider answers,
 * keyed by its lower-case name. page.signIn sends the request and page.answer returns the JSON the
 * page receives, checked for provider, token or authorizationCode, redirectURI and loginState
 * against the companion's SUCCESSFUL, CANCELED and ERROR. Providers with their own screen need the
 * test to play it: googleScreen runs the started screen for its result, the OAuth loop feeds the
 * web view the redirect, and the browser test opens the return link itself.
 */
package com.Renrivo.android.slitte.providers

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import com.Renrivo.android.slitte.TobitLoginActivity
import com.Renrivo.android.slitte.intents.Site
import com.Renrivo.android.slitte.manager.Apple.AppleActivity
import com.Renrivo.android.slitte.manager.Instagram.InstaActivity
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.Paypal.PaypalActivity
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.SignInAnswers

/**
 * Sign-in with the providers as a page of the started app asks for it (authProviderLogin): the
 * provider's SDK, screen or OAuth page answers, and the page gets the provider's token, code or state.
 */
@RunWith(RobolectricTestRunner::class)
class ProviderSignInTest {

    /**
     * Runs after every test, so the next test's ProviderPage.start begins from what reset leaves
     * and not from this test's providers or page.
     */
    @After
    fun forgetProviders() = ProviderPage.reset()

    @Test
    fun facebookSignInGrantsTheReadAndPublishPermissionsThePageAsks() {
        // The activity is not needed here; only the page's request and answer are checked.
        val (_, page) = ProviderPage.start()
        // Set before signIn; the Twitter test shows that a set between two sign-ins changes only
        // the second one's answer.
        SignInAnswers.set("facebook", SignInAnswers.success(BEN_FACEBOOK, BEN_FACEBOOK_ID, "Ben Cramer"))
        // extraPermissions is a JSON array text; both entries must end up on the one current
        // access token checked below.
        page.signIn("Facebook", extraPermissions = """["user_birthday","publish_to_groups"]""")
        val answer = page.answer()
        assertEquals("Facebook", answer.getString("provider"))
        assertEquals(BEN_FACEBOOK, answer.getString("token"))
        // loginState 1 is SUCCESSFUL; a cancel gives 0 and a failure -1, as in the companion.
        assertEquals(SUCCESSFUL, answer.getInt("loginState"))
        // the read permission and then the publish one were asked for, on one token
        assertTrue(AccessToken.getCurrentAccessToken()!!.permissions.containsAll(listOf("user_birthday", "publish_to_groups")))
    }

    @Test
    fun facebookFriendsListAsksForTheFriendsPermissionFirst() {
        val (activity, page) = ProviderPage.start()
        SignInAnswers.set("facebook", SignInAnswers.success(BEN_FACEBOOK, BEN_FACEBOOK_ID, "Ben Cramer"))
        page.signIn("Facebook")
        page.answer()
        // Checked before the friends load, so the later assertion proves that loadFBFriends asked
        // for user_friends itself and did not inherit it from the sign-in.
        assertFalse(AccessToken.getCurrentAccessToken()!!.permissions.contains("user_friends"))
        var friends: JSONArray? = null
        // The callback stores the list; friends stays null until it is called, and the next line
        // waits on exactly that condition.
        LoginManager.instance!!.loadFBFriends(activity, activity.callbackManager, IValueCallback { friends = it }, true)
        Site.until { friends != null }
        assertTrue(AccessToken.getCurrentAccessToken()!!.permissions.contains("user_friends"))
        // Ben has no friends the provider knows: the list holds him alone
        assertEquals(1, friends!!.length())
        assertEquals(BEN_FACEBOOK_ID, friends!!.getJSONObject(0).getString("id"))
        assertEquals("Ben Cramer", friends!!.getJSONObject(0).getString("name"))
    }

    @Test
    fun googleSignInEndsWithTheScreensActivityResult() {
        val (activity, page) = ProviderPage.start()
        SignInAnswers.set("google", SignInAnswers.success("google-token-anna", "anna@example.com", "Anna Berger"))
        page.signIn("Google")
        // googleScreen plays the screen the app started for a result and returns the page's
        // answer; each call consumes one started screen, so the failing sign-in below needs its
        // own signIn first.
        val answer = googleScreen(activity, page)
        assertEquals("Google", answer.getString("provider"))
        assertEquals("google-token-anna", answer.getString("token"))
        assertEquals(SUCCESSFUL, answer.getInt("loginState"))

        // a failed sign-in reaches the page as an error with the provider's message
        SignInAnswers.set("google", SignInAnswers.error("DEVELOPER_ERROR"))
        page.signIn("Google")
        val failed = googleScreen(activity, page)
        assertEquals(ERROR, failed.getInt("loginState"))
        // A failed sign-in carries no token at all, not an empty one.
        assertFalse(failed.has("token"))
        // The error text doubles as the assertion message, so a mismatch shows what the provider
        // returned.
        assertTrue(failed.getString("error"), failed.getString("error").contains("DEVELOPER_ERROR"))
    }

    @Test
    fun microsoftSignInGivesTheAccessToken() {
        val (_, page) = ProviderPage.start()
        SignInAnswers.set("microsoft", SignInAnswers.success("azure-token-anna", "0001-anna", "anna@example.com"))
        page.signIn("Azure")
        val answer = page.answer()
        // The page asks for "Azure", and the answer names the provider by that same word.
        assertEquals("Azure", answer.getString("provider"))
        assertEquals("azure-token-anna", answer.getString("token"))
        assertEquals(SUCCESSFUL, answer.getInt("loginState"))
    }

    @Test
    fun amazonSignInGivesTokenCodeAndRedirect() {
        val (activity, page) = ProviderPage.start()
        SignInAnswers.set("amazon", SignInAnswers.success("amazon-token-anna", "amzn1.account.anna", "Anna Berger"))
        page.signIn("Amazon")
        val answer = page.answer()
        assertEquals("amazon-token-anna", answer.getString("token"))
        // Only the presence of the authorization code is checked, not its value.
        assertTrue(answer.getString("authorizationCode").isNotEmpty())
        // The redirect is the amzn scheme followed by the app's own package name, so it follows
        // the package the test runs under.
        assertEquals("amzn://" + activity.packageName, answer.getString("redirectURI"))
        assertEquals(SUCCESSFUL, answer.getInt("loginState"))
    }

    @Test
    fun twitterSignInGivesTokenAndSecretOrTheCancel() {
        val (_, page) = ProviderPage.start()
        // the user leaves Twitter's screen: cancelled, no token
        page.signIn("Twitter")
        // No twitter answer has been set at this point, and the sign-in comes back CANCELED (0)
        // without a token.
        val cancelled = page.answer()
        assertEquals(CANCELED, cancelled.getInt("loginState"))
        assertFalse(cancelled.has("token"))

        SignInAnswers.set("twitter", SignInAnswers.success("twitter-token-ben", "42", "ben"))
        page.signIn("Twitter")
        val answer = page.answer()
        assertEquals("twitter-token-ben", answer.getString("token"))
        assertTrue(answer.getString("authorizationCode").isNotEmpty())
        assertEquals("https://login.example/login/redirect/v1.0/", answer.getString("redirectURI"))
        assertEquals(SUCCESSFUL, answer.getInt("loginState"))
    }

    @Test
    fun oauthPagesRedirectBackWithTheCodeAndTheRedirectTheyWereSent() {
        val (activity, page) = ProviderPage.start()
        // Each provider is paired with the screen the app must start for it; the rounds run one
        // after another on the same page, each checking its own answer.
        for ((provider, screen) in listOf("Instagram" to InstaActivity::class.java, "PayPal" to PaypalActivity::class.java, "Apple" to AppleActivity::class.java)) {
            page.signIn(provider)
            // nextStartedActivity takes the intent out of the shadow's queue, so each round sees
            // only the screen its own signIn started.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            // The screen's intent must carry exactly one extra, the authorize address; single()
            // fails the test on none or several.
            val authorize = Uri.parse(started.extras!!.keySet().map { started.getStringExtra(it) }.single())
            // the provider's page sends the user back to the address in "state" (Apple) or "redirect_uri"
            val back = Regex("r:\"([^\"]+)\"").find(authorize.getQueryParameter("state") ?: "")?.groupValues?.get(1)
                ?: authorize.getQueryParameter("redirect_uri")!!
            // setup() runs create, start and resume with the very intent the app started, so the
            // screen reads the authorize address from it.
            val oauth = Robolectric.buildActivity(screen, started).setup().get()
            // The web view is expected as the first child of the content view; the cast fails the
            // test otherwise.
            val view = oauth.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            // Calling onPageFinished directly plays the provider's redirect: the return address
            // plus a code, e.g. ending in ?code=code-PayPal in the PayPal round. The return
            // address is the quoted part after r: inside state when there is one, otherwise
            // redirect_uri.
            shadowOf(view).webViewClient.onPageFinished(view, "$back?code=code-$provider")
            // Catching the redirect has to finish the screen; the page's answer follows.
            assertTrue(oauth.isFinishing)
            val answer = page.answer()
            assertEquals(provider, answer.getString("provider"))
            assertEquals("code-$provider", answer.getString("authorizationCode"))
            // the code is redeemed with the redirect address it was issued for
            assertEquals(authorize.getQueryParameter("redirect_uri"), answer.getString("redirectURI"))
            assertEquals(SUCCESSFUL, answer.getInt("loginState"))
        }
    }

    @Test
    fun browserSignInReturnsThroughTheEnforceLoginLink() {
        val (activity, page) = ProviderPage.start()
        // The browser package is installed first; the started tab is expected to name that
        // package.
        installBrowser(activity)
        // silent = true sends this sign-in through the browser rather than the way
        // microsoftSignInGivesTheAccessToken signs in.
        page.signIn("Azure", silent = true)
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals("com.android.chrome", tab.`package`)
        assertTrue(tab.dataString!!.startsWith("https://login.example/app-runtime/v2/index.html?tappid=439482"))
        // The login page is told the provider as "Microsoft", though the page asked for "Azure";
        // the return link below uses the same word.
        assertEquals("Microsoft", tab.data!!.getQueryParameter("enforceLogin"))

        // the login page signs in and sends the user back into the app; a token of another provider is not the one asked for
        ProviderPage.open("chayns://enforcelogin?accessToken=other&provider=Google")
        // A return link naming another provider must leave the request open: no answer reaches the
        // page.
        assertTrue(page.noAnswer())
        // The redirect parameter is percent-encoded here and arrives decoded in redirectURI below.
        ProviderPage.open("chayns://enforcelogin?accessToken=azure-token-anna&provider=Microsoft&code=c1&redirect=https%3A%2F%2Flogin.example%2Fredirect%2Fv3%2Findex.html")
        val answer = page.answer()
        assertEquals("Azure", answer.getString("provider"))
        assertEquals("azure-token-anna", answer.getString("token"))
        assertEquals("c1", answer.getString("authorizationCode"))
        assertEquals("https://login.example/redirect/v3/index.html", answer.getString("redirectURI"))
        assertEquals(SUCCESSFUL, answer.getInt("loginState"))
    }

    companion object {
        /**
         * loginState values as the page receives them.
         */
        const val SUCCESSFUL = 1
        const val CANCELED = 0
        const val ERROR = -1

        /** Provider tokens the auth stand-in knows (stubs/standin/server/accounts.json). */
        const val BEN_FACEBOOK = "facebook-token-ben"
        /**
         * The id of that token's account, expected as the only entry of the friends list.
         */
        const val BEN_FACEBOOK_ID = "10000000000002"

        /** Android runs the sign-in screen the app started for a result and hands its result back. */
        fun googleScreen(activity: Activity, page: ProviderPage): JSONObject {
            // Takes the screen the app started for a result; its request code must be
            // GOOGLE_RESULTCODE.
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(TobitLoginActivity.GOOGLE_RESULTCODE, started.requestCode)
            // Only create() runs; the screen's result code and intent are read right after it and
            // handed back.
            val screen = Robolectric.buildActivity(SignInHubActivity::class.java, started.intent).create().get()
            // receiveResult delivers that result to the app's activity as Android would, and that
            // is what answers the page.
            shadowOf(activity).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
            return page.answer()
        }

        /** The device has a browser (Custom Tabs open in it). */
        fun installBrowser(activity: Activity) {
            // A package with an enabled application, installed into the shadow package manager so
            // the app finds a browser to open the tab in.
            val info = android.content.pm.PackageInfo()
            info.packageName = "com.android.chrome"
            info.applicationInfo = android.content.pm.ApplicationInfo()
            info.applicationInfo!!.packageName = "com.android.chrome"
            info.applicationInfo!!.enabled = true
            shadowOf(activity.packageManager).installPackage(info)
        }
    }
}
