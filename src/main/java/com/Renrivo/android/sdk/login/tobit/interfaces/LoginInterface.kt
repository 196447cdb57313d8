package com.Renrivo.android.sdk.login.tobit.interfaces

import com.Renrivo.android.sdk.login.tobit.models.SessionStatus

/**
 * Told by the session when its login state changed and when an id token arrived. Called on the
 * main thread.
 */
interface LoginInterface {
    fun onLogin(pNewStatus: SessionStatus, pOldStatus: SessionStatus, pMessage: String)

    fun onIdToken(pMessage: String)

    fun onDeviceTokenLogin(pNewStatus: SessionStatus, pOldStatus: SessionStatus, pMessage: String)
}
