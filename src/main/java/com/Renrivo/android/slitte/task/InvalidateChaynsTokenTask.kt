/*
 * Sends one DELETE to the token endpoint per given token, each authorized with that token itself,
 * on the AsyncTask background thread. Null and empty tokens are skipped without affecting the
 * result.
 */
package com.Renrivo.android.slitte.task

import android.os.AsyncTask
import com.Renrivo.android.slitte.SlitteApp
import com.renrivo.utilities.logger.Log
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Invalidates the user's tokens at the auth server after logout, so they can no longer be used;
 * execute(longToken, shortToken), null tokens are skipped.
 */
class InvalidateChaynsTokenTask : AsyncTask<String?, Void, Boolean>() {

    override fun doInBackground(vararg tokens: String?): Boolean {
        val client = OkHttpClient()
        // Stays true only if every sent request succeeded. A failed status or an exception turns
        // it false, but the remaining tokens are still tried. With no usable token at all it stays
        // true.
        var allInvalidated = true
        for (token in tokens) {
            if (token.isNullOrEmpty()) {
                continue
            }
            try {
                val request = Request.Builder()
                    .url(TOKEN_URL)
                    .header("User-Agent", SlitteApp.getUserAgent(false))
                    .header("Authorization", "Bearer $token")
                    .delete()
                    .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        allInvalidated = false
                        Log.w(TAG, "token not invalidated, code: " + response.code())
                    }
                }
            } catch (e: Exception) {
                allInvalidated = false
                Log.w(TAG, e, "token not invalidated")
            }
        }
        return allInvalidated
    }

    companion object {
        private const val TAG = "InvalidateChaynsToken"
        private const val TOKEN_URL = "https://auth.vendor.example/v2/token"
    }
}
