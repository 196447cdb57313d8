/*
 * An OkHttp callback for one download. On a successful response it writes the body stream to
 * filepath, then stores name under QRGeneratorHelper.PREFERENCE_PSEUDO_QR_NAME and posts
 * OnUserImageChanged(true, true); every other outcome is only logged.
 */
package com.Renrivo.android.slitte.qrgenerator

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.network.events.OnUserImageChanged
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.renrivo.utilities.logger.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Stores the downloaded pseudo QR image of the user [name] at [filepath], remembers the name it
 * was made for and tells the app the image changed.
 */
class PseudoQRCallback(private val filepath: String?, private val name: String) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.w(TAG, e, "pseudo QR download failed")
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, the early return included.
        response.use {
            val body = it.body()
            // A null filepath counts as a failure too, so the logged code can be a success code.
            if (!it.isSuccessful || body == null || filepath == null) {
                Log.w(TAG, "pseudo QR download failed: " + it.code())
                return
            }
            // The name is stored and the event posted only when saveFile reports true, so this
            // callback records a name only after its file was written.
            if (FileManager.saveFile(filepath, body.byteStream())) {
                Preferences.setPreference(SlitteApp.appContext, QRGeneratorHelper.PREFERENCE_PSEUDO_QR_NAME, name)
                EventBus.getInstance().post(OnUserImageChanged(true, true))
            }
        }
    }

    private companion object {
        val TAG: String = PseudoQRCallback::class.java.simpleName
    }
}
