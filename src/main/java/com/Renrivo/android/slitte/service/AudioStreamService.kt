/*
 * A MediaPlayer-backed service driven by start commands. ACTION_START replaces any running player
 * and prepares the new stream asynchronously; ACTION_STOP releases it and ends the service. Status
 * changes go out through the app's EventBus as loading, playing or stopped, each carrying the last
 * streamUrl.
 */
package com.Renrivo.android.slitte.service

import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.IBinder
import com.Renrivo.android.slitte.events.OnAudioStreamStatusChangedEvent
import com.Renrivo.android.slitte.utils.events.EventBus
import com.renrivo.utilities.logger.Log

/**
 * Plays the site's audio stream (radio) in the background. Action START_STREAM with the extra
 * INTENT_EXTRA_STREAM_URL starts it, STOP_STREAM stops it; every change is posted as
 * OnAudioStreamStatusChangedEvent.
 */
class AudioStreamService : Service() {

    /**
     * At most one player at a time; stop() clears this field before releasing it.
     */
    private var player: MediaPlayer? = null
    private var streamUrl: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // A start command without the extra, or an unknown action, does nothing.
            ACTION_START -> intent.getStringExtra(EXTRA_STREAM_URL)?.let { start(it) }
            ACTION_STOP -> {
                stop()
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    private fun start(url: String) {
        // Any running stream is released first, which also posts a stopped status before the
        // loading one.
        stop()
        streamUrl = url
        post(STATUS_LOADING, false)
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        try {
            mediaPlayer.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            mediaPlayer.setDataSource(url)
            mediaPlayer.setOnPreparedListener {
                // Playback starts only once prepareAsync() has finished.
                it.start()
                post(STATUS_PLAYING, true)
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener. The error event carries the what code, and stop() then posts a
            // plain stopped status.
            mediaPlayer.setOnErrorListener { _, what, extra ->
                Log.w(TAG, "stream error $what/$extra")
                EventBus.getInstance().post(OnAudioStreamStatusChangedEvent(url, STATUS_STOPPED, false, what, "stream error $extra"))
                stop()
                true
            }
            // When the stream ends on its own, the whole service ends.
            mediaPlayer.setOnCompletionListener {
                stop()
                stopSelf()
            }
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            Log.w(TAG, e, "stream not started")
            // Failures while setting up, such as an address setDataSource rejects, are reported
            // with ERROR_START.
            EventBus.getInstance().post(OnAudioStreamStatusChangedEvent(url, STATUS_STOPPED, false, ERROR_START, e.message))
            stop()
        }
    }

    private fun stop() {
        val mediaPlayer = player ?: return
        // Cleared first, so a second stop() returns at once.
        player = null
        try {
            mediaPlayer.stop()
        } catch (e: IllegalStateException) {
            // not prepared yet
        }
        mediaPlayer.release()
        post(STATUS_STOPPED, false)
    }

    private fun post(status: Int, isPlaying: Boolean) {
        EventBus.getInstance().post(OnAudioStreamStatusChangedEvent(streamUrl, status, isPlaying))
    }

    /**
     * Releasing here keeps the player from outliving the service.
     */
    override fun onDestroy() {
        stop()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "AudioStreamService"
        const val ACTION_START = "com.Renrivo.android.slitte.START_STREAM"
        const val ACTION_STOP = "com.Renrivo.android.slitte.STOP_STREAM"
        const val EXTRA_STREAM_URL = "INTENT_EXTRA_STREAM_URL"

        /** Stream states sent to the page. */
        const val STATUS_STOPPED = 0
        const val STATUS_LOADING = 1
        const val STATUS_PLAYING = 2

        /** Error type: the stream could not be opened. */
        const val ERROR_START = 1
    }
}
