/*
 * Forwards the stream address from SettingsManager to AudioStreamService once per instance of this
 * service. Without an address it stops itself and starts nothing.
 */
package com.Renrivo.android.slitte.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.Renrivo.android.slitte.manager.SettingsManager

/**
 * Starts the site's audio stream together with the app; the playing (and stopping, see
 * SlitteActivity's StopAppTask) is done by AudioStreamService.
 */
class AppStartAudioService : Service() {

    /**
     * Keeps repeated start commands from restarting the stream while this instance lives.
     */
    private var started = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val streamUrl = SettingsManager.getINSTANCE().streamURL
        if (streamUrl.isNullOrEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (!started) {
            started = true
            startService(Intent(this, AudioStreamService::class.java)
                .setAction(AudioStreamService.ACTION_START)
                .putExtra(AudioStreamService.EXTRA_STREAM_URL, streamUrl))
            SingletonServiceManager.isAudioStreamService = true
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }
}
