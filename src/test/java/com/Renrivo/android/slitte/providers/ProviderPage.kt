/*
 * Plays a web page's side of provider sign-ins in Robolectric tests. call pushes a JSON action
 * through the JavaScript interface registered on the web view, then idles the main looper. answer
 * polls the last evaluated script for the onAuth callback and marks a found one as read by
 * evaluating a script that does nothing, so a later answer can be told apart from the old one. The
 * companion starts the app through StartHost and delivers protocol links to the running activity.
 * Its reset clears SignInAnswers and the provider SDKs' state between tests.
 */
package com.Renrivo.android.slitte.providers

import android.os.Looper
import android.webkit.WebView
import com.Renrivo.android.chayns.calls.CallsInterface
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.intents.Site
import com.Renrivo.android.slitte.start.StartHost
import com.amazon.identity.auth.device.AuthError
import com.amazon.identity.auth.device.api.Listener
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager
import com.facebook.AccessToken
import com.twitter.sdk.android.core.TwitterCore
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import standin.SignInAnswers

/**
 * The app started from its launcher with its first tapp's page in front (or another page of the app); the page's
 * part (a sign-in button) is played through the JavaScript object the app registers, and its answers are read back.
 */
class ProviderPage(val webView: WebView) {

    /** The page asks to sign in with [provider] (its name as the page sends it), answered to window.onAuth. */
    fun signIn(provider: String, silent: Boolean = false, extraPermissions: String = "null") {
        // onAuth is the callback. extraPermissions goes in unquoted, so callers pass valid JSON
        // such as null or an array. provider is inserted without escaping.
        call("""{"action":"authProviderLogin","value":{"provider":"$provider","silent":$silent,"extraPermissions":$extraPermissions},"callback":"onAuth"}""")
    }

    fun call(json: String) {
        val calls = shadowOf(webView).getJavascriptInterface("chaynsCalls") as CallsInterface
        // Fails the test at once if chaynsCall returns false.
        assertTrue(calls.chaynsCall(json))
        idle()
    }

    /** The page's answer to the sign-in (the last one), waiting up to [seconds] for it. */
    fun answer(seconds: Int = 30): JSONObject {
        // Polls every 20 ms of real time until the deadline. Scripts that don't start with onAuth(
        // are ignored, so other evaluations don't end the wait.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            idle()
            val script = shadowOf(webView).lastEvaluatedJavascript
            if (script != null && script.startsWith("onAuth(")) {
                webView.evaluateJavascript("void 0", null) // read: a later answer is a new one
                // Stripping onAuth( and ); leaves the argument to parse. For example,
                // onAuth({"token":"t"}); gives an object whose token is t.
                return JSONObject(script.removePrefix("onAuth(").removeSuffix(");"))
            }
            Thread.sleep(20)
        }
        fail("the page got no sign-in answer in $seconds s")
        // JUnit's fail returns nothing as far as the compiler knows, so this throw lets the
        // function end without a value.
        throw AssertionError()
    }

    /** True when no sign-in answer has reached the page. */
    fun noAnswer(): Boolean {
        idle()
        // Also true when nothing has been evaluated yet. An answer already taken by answer()
        // counts as none, because a script that does nothing has since replaced it.
        return shadowOf(webView).lastEvaluatedJavascript?.startsWith("onAuth(") != true
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        /** Starts the app from its launcher; the page is its first tapp's. */
        fun start(): Pair<SlitteActivity, ProviderPage> {
            val activity = StartHost.launch()
            return activity to ProviderPage(StartHost.currentWebView(activity)!!)
        }

        /** A link into the app (the chayns protocol) reaches the running app as Android hands it on. */
        fun open(link: String) {
            // Uses StartHost's controller, so start must have run first.
            val app = StartHost.controller
            app.pause()
            app.newIntent(Site.protocol(link))
            app.resume()
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Forgets what the providers know of the user: set-up answers, sessions and tokens of the SDK stand-ins. */
        fun reset() {
            SignInAnswers.clear()
            TwitterCore.getInstance().sessionManager.clearActiveSession()
            AccessToken.setCurrentAccessToken(null)
            // Signs out of Amazon authorization with a listener that ignores both outcomes. The
            // idle that follows lets queued callbacks run.
            AuthorizationManager.signOut(null, object : Listener<Void, AuthError> {
                override fun onSuccess(result: Void?) {}
                override fun onError(error: AuthError?) {}
            })
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
