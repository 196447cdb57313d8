/*
 * Builds the two URLs the web-view Google login needs. Both share one redirect URI and the client
 * id read from the app's string resources. AUTH_CODE_URL opens the consent page, and getTokenUrl
 * later carries the code that page returned to the token endpoint.
 */
package com.Renrivo.android.slitte.manager.Google

import android.net.Uri
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp

/**
 * The addresses of Google's OAuth2 code flow used by the web-view Google login: the consent page
 * that returns a code to the redirect URI, and the token endpoint that swaps the code for an id token.
 */
object GoogleData {
    /**
     * Must be identical in both URLs, because the token endpoint only accepts a code for the
     * redirect URI it was issued to.
     */
    private const val REDIRECT_URI = "https://login.example/redirect/v3/index.html"

    private val clientId: String
        get() = SlitteApp.appContext?.resources?.getString(R.string.client_id_google_web) ?: ""

    val AUTH_CODE_URL: String
        get() = "https://accounts.google.com/o/oauth2/v2/auth?response_type=code&scope=openid%20email%20profile" +
            "&client_id=" + Uri.encode(clientId) + "&redirect_uri=" + Uri.encode(REDIRECT_URI)

    @JvmStatic
    fun getTokenUrl(code: String): String {
        return "https://oauth2.googleapis.com/token?grant_type=authorization_code" +
                "&code=" + Uri.encode(code) + "&client_id=" + Uri.encode(clientId) + "&redirect_uri=" + Uri.encode(REDIRECT_URI)
    }
}
