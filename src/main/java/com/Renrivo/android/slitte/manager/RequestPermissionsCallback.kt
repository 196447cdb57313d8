/*
 * Continues a Facebook login once a permission request is answered. A refusal posts
 * OnRequestPermissionsChangedEvent(false) and reports a canceled login to the LoginManager.
 * Otherwise an existing token goes to the manager's auth login callback, or a new Facebook login
 * is started and FacebookPermissionCallback forwards its token the same way; both paths post the
 * event with true.
 */
package com.Renrivo.android.slitte.manager

import android.app.Activity
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse
import com.Renrivo.android.sdk.login.facebook.NewFacebookManager
import com.Renrivo.android.slitte.events.OnRequestPermissionsChangedEvent
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.facebook.CallbackManager

/**
 * Handles the result of the permission request and continues the Facebook login.
 */
internal class RequestPermissionsCallback(val manager: LoginManager, private val activity: Activity?, private val callbackManager: CallbackManager?) : IValueCallback<Boolean> {

    override fun callback(success: Boolean) {
        if (!success) {
            EventBus.getInstance().post(OnRequestPermissionsChangedEvent(false))

            // No token is attached, and loginState is set to Canceled before the response reaches
            // manager.login.
            val response = AuthLoginResponse(manager.provider, null)
            response.loginState = AuthProvidersLoginCall.LoginStates.Canceled.value
            manager.login(response)

            return
        }

        val token = NewFacebookManager.getINSTANCE().accessToken

        if (token != null) {
            manager.showWaitCursor()

            if (manager.authLoginCallback != null)
                manager.authLoginCallback!!.callback(AuthLoginResponse(manager.provider, NewFacebookManager.getINSTANCE().accessToken))

            EventBus.getInstance().post(OnRequestPermissionsChangedEvent(true))
        } else {
            // The login result comes back through FacebookPermissionCallback, which uses this
            // object's manager; the event below is posted without waiting for that login to
            // finish.
            NewFacebookManager.getINSTANCE().login(activity, callbackManager, FacebookPermissionCallback(this))

            EventBus.getInstance().post(OnRequestPermissionsChangedEvent(true))
        }
    }
}
