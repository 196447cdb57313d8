/*
 * Finishes the Microsoft sign-out. It is handed the result of creating the Azure client and, on
 * success, removes every account that client holds, on a new thread.
 */
package com.Renrivo.android.slitte.manager

import com.Renrivo.android.chayns.calls.data.Callback
import com.renrivo.utilities.logger.Log

/**
 * After the Azure client is ready, removes every cached account on a background thread.
 */
internal class LogoutAzureCallback(private val loginManager: LoginManager) : Callback<Boolean> {
    override fun callback(success: Boolean) {
        if (success) {
            // Errors on this thread are only logged, and nothing reports completion back, so
            // callers cannot tell when the accounts are gone.
            Thread {
                try {
                    // The !! assumes a true result means azureClientApp is set; otherwise the
                    // general catch logs the failure.
                    val users = loginManager.azureClientApp!!.accounts
                    for (user in users) {
                        loginManager.azureClientApp!!.removeAccount(user)
                    }
                } catch (ex: IndexOutOfBoundsException) {
                    Log.e(LoginManager.TAG, ex, "User at this position does not exist")
                } catch (ex: Exception) {
                    Log.e(LoginManager.TAG, ex, "microsoft_logout failed")
                }
            }.start()
        } else {
            Log.e(LoginManager.TAG, null, "Could not instantiate azureClient")
        }
    }
}
