/*
 * Runs the Google sign-in as an in-app dialog. The WebView loads the consent page and the client
 * watches each redirect. When a page finishes with a code, the code is stored on loginManager and
 * exchanged in the background through OkHttp for an id token, which goes to loginManager.login.
 * loginManager is the shared state: wrappActivity hosts the dialog, and oAuth2Code carries the
 * code from onPageFinished into the exchange. run builds views, so it must be called on the main
 * thread.
 */
package com.Renrivo.android.slitte.manager

import android.app.Dialog
import android.net.Uri
import android.text.TextUtils
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.TobitLoginActivity
import com.Renrivo.android.slitte.manager.Google.GoogleData
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.io.IOException
import java.net.HttpURLConnection
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Shows a dialog with a WebView for Google OAuth2, swaps the returned code for an id token and
 * passes that token to loginManager.login.
 */
internal class GoogleLoginRunnable(private val loginManager: LoginManager) : Runnable {
    override fun run() {
        // Throws if wrappActivity is null, so this must only run while an activity is attached.
        val dialog = Dialog(loginManager.wrappActivity!!)
        dialog.setContentView(R.layout.google_auth_dialog)
        // The WebView lives in the dialog's layout, so this lookup only works after setContentView
        // above.
        val webView = dialog.findViewById<WebView>(R.id.google_auth_webview)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // Every page in this WebView is requested with this desktop-browser user agent instead of
        // the WebView's default one.
        webSettings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML," +
                " like Gecko) Chrome/84.0.4147.105 Safari/537.36"
        // The client is set after loadUrl, so callbacks for the very first load may not reach it.
        webView.loadUrl(GoogleData.AUTH_CODE_URL)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Closes the dialog once the redirect carries a code or error parameter, or isn't
                // a valid URL; returning false still lets the WebView load it, so onPageFinished
                // can read the code.
                if (!URLUtil.isValidUrl(request.url.toString()) || !TextUtils.isEmpty(request.url.getQueryParameter("code")) || !TextUtils.isEmpty(request.url.getQueryParameter("error"))) {
                    dialog.dismiss()
                }
                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // A substring test, so any URL with "code=" anywhere matches; the value itself is
                // then read as a proper query parameter.
                if (url.contains("code=")) {
                    val uri = Uri.parse(url)
                    // getQueryParameter decodes the value, so a percent-encoded code is stored
                    // plain here and encoded again by getTokenUrl.
                    loginManager.oAuth2Code = uri.getQueryParameter("code")
                } else if (url.contains("error=")) {
                    Log.w(LoginManager.TAG, "Google OAuth2 login failed", LogData().add("url", url))
                }
                // oAuth2Code persists on loginManager, so a code from an earlier page also
                // triggers the exchange below.
                if (TextUtils.isEmpty(loginManager.oAuth2Code)) {
                    return
                }
                // A new client is built for each exchange. enqueue runs the call on OkHttp's own
                // threads, so the callbacks below, and loginManager.login, run off the main
                // thread.
                val client = OkHttpClient()
                // The later post() replaces head(), so the call goes out as a POST with an empty
                // body.
                val request: Request = Request.Builder()
                        .url(GoogleData.getTokenUrl(loginManager.oAuth2Code!!))
                        .head()
                        .post(RequestBody.create(null, ByteArray(0)))
                        .build()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, ex: IOException) {
                        // A network failure is only logged: login is not called and nothing
                        // retries.
                        Log.w(LoginManager.TAG, ex, "Failed to get token for Google OAuth2 login")
                    }

                    // Only a 200 response with a body and an id_token logs in; any other status is
                    // dropped without a log.
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            // Example: a 200 response whose JSON has no id_token makes getString
                            // throw a JSONException, which the catch below logs, and login is not
                            // called.
                            if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                                val json = JSONObject(response.body()!!.string())
                                val idToken: String = json.getString("id_token")
                                loginManager.login(idToken)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Log.e(LoginManager.TAG, e, "Error during Google OAuth2 login")
                        }
                    }
                })
            }
        }
        // The cancel listener is attached after show; cancelling sends a TobitLoginActivity back
        // to its login screen.
        dialog.show()
        dialog.setTitle("Authorize chayns")
        // The back key now cancels the dialog, which fires the listener below. dismiss() in
        // shouldOverrideUrlLoading does not count as a cancel, so a finished login never goes back
        // to the login screen.
        dialog.setCancelable(true)
        dialog.setOnCancelListener {
            // wrappActivity is read when the cancel happens, so this is the activity attached at
            // that moment, not necessarily the one that built the dialog.
            if (loginManager.wrappActivity is TobitLoginActivity) {
                (loginManager.wrappActivity as TobitLoginActivity).showLoginActivity()
            }
            Log.i(LoginManager.TAG, "Google Login cancelled")
        }
    }
}
