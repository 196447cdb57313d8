/*
 * Runs each request on the IntentService worker thread. It saves the pseudo QR only when a login
 * manager exists, reports logged in and holds a non-empty name. In every other case it deletes the
 * pseudo QR. The redraw event is posted either way.
 */
package com.Renrivo.android.slitte.service

import android.app.IntentService
import android.content.Intent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.network.events.OnUserImageChanged
import com.Renrivo.android.slitte.qrgenerator.QRGeneratorHelper
import com.Renrivo.android.slitte.utils.events.EventBus

/**
 * Brings the user's pseudo QR code (the QR image with the user's name) in line with the login:
 * fetched for a logged-in user, deleted after logout; the views are told to redraw it.
 */
class QRCodeUpdateService : IntentService("QRCodeUpdateService") {

    override fun onHandleIntent(intent: Intent?) {
        val loginManager = LoginManager.instance
        val name = loginManager?.name
        if (loginManager != null && loginManager.isLoggedIn && !name.isNullOrEmpty()) {
            QRGeneratorHelper.savePseudoQRWithUserName(name)
        } else {
            QRGeneratorHelper.deletePseudoQR()
        }
        EventBus.getInstance().post(OnUserImageChanged(true, true))
    }
}
