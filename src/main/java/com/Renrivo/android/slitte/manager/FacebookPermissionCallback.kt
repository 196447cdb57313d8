/*
 * Runs when the Facebook login started by RequestPermissionsCallback ends, and passes the
 * resulting access token through that callback's manager to its auth login callback.
 */
package com.Renrivo.android.slitte.manager

import com.Renrivo.android.chayns.calls.data.AuthLoginResponse
import com.Renrivo.android.sdk.login.facebook.NewFacebookManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback

internal class FacebookPermissionCallback(private val mPermissionsCallback: RequestPermissionsCallback) : IValueCallback<Boolean> {

    /**
     * The success flag is not read; only whether a token exists decides, so with no token nothing
     * happens and no response is sent.
     */
    override fun callback(success: Boolean) {
        val token = NewFacebookManager.getINSTANCE().accessToken

        if (token != null) {
            mPermissionsCallback.manager.showWaitCursor()

            if (mPermissionsCallback.manager.authLoginCallback != null)
                mPermissionsCallback.manager.authLoginCallback!!.callback(AuthLoginResponse(mPermissionsCallback.manager.provider, NewFacebookManager.getINSTANCE().accessToken))
        }
    }
}
