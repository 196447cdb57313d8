/*
 * Gets a JWT's payload by splitting on dots and Base64url-decoding the second part.
 */
package com.Renrivo.android.sdk.login.utils

import android.util.Base64

/**
 * Reads JSON web tokens.
 */
object JWTUtils {

    /** The payload (JSON text) of the token; throws IllegalArgumentException when it is no JWT. */
    @JvmStatic
    fun decoded(jwt: String?): String {
        val parts = jwt?.split(".") ?: throw IllegalArgumentException("no token")
        // A string with fewer than two dot-separated parts, e.g. "abc", fails here before any
        // decoding.
        require(parts.size >= 2) { "not a JWT" }
        // parts[1] is the payload, the text between the first and second dot.
        return String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
    }
}
