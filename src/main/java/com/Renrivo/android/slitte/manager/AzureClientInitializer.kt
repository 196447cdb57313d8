/*
 * Runs as a Runnable, so the client creation can be queued wherever the caller runs it. It stores
 * the MSAL client in loginManager.azureClientApp and reports the outcome through the optional
 * callback.
 */
package com.Renrivo.android.slitte.manager

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import com.renrivo.utilities.logger.Log

/**
 * Creates the MSAL multiple-account client once; if it already exists, or there is no app context,
 * the callback gets true at once.
 */
internal class AzureClientInitializer(private val loginManager: LoginManager, private val callback: Callback<Boolean>?) : Runnable {
    override fun run() {
        if (loginManager.azureClientApp == null && SlitteApp.getAppContext() != null) {
            // Creation is asynchronous and configured from the raw resource msauth_config_release.
            // The callback is called from the listener once creation is done.
            PublicClientApplication.createMultipleAccountPublicClientApplication(SlitteApp.getAppContext()!!, R.raw.msauth_config_release, object : IPublicClientApplication.IMultipleAccountApplicationCreatedListener {
                override fun onCreated(application: IMultipleAccountPublicClientApplication) {
                    // Later runs see the stored client and skip creation.
                    loginManager.azureClientApp = application
                    callback?.callback(true)
                }

                override fun onError(ex: MsalException) {
                    Log.e(LoginManager.TAG, ex, "Failed to create Azure SSO client")
                    // The client stays null on failure, so a later run tries again.
                    callback?.callback(false)
                }
            })
        } else {
            // True is also passed when the context is null, even though no client exists then.
            callback?.callback(true)
        }
    }
}
