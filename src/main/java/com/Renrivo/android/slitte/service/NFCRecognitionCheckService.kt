/*
 * Takes the NFC intent nested in its start intent and reports the card present at once. It then
 * polls the card on its own HandlerThread by connecting its IsoDep (or else NfcA) technology. Each
 * successful connect schedules the next check. The first failure reports the card gone and stops
 * the service. A new start command tears down the previous watch first, so only one card is
 * followed at a time.
 */
package com.Renrivo.android.slitte.service

import android.app.Service
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.nfc.tech.TagTechnology
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import com.Renrivo.android.slitte.events.OnNFCCardRecognitionEvent
import com.Renrivo.android.slitte.utils.events.EventBus
import com.renrivo.utilities.logger.Log

/**
 * Watches an NFC card the page asked to recognise: reports it in reach at once, then checks every
 * INTENT_EXTRA_INTERVAL ms whether it is still there and reports when it is gone (then stops).
 * INTENT_EXTRA_VIBRATE vibrates on both events.
 */
class NFCRecognitionCheckService : Service() {

    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var technology: TagTechnology? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        @Suppress("DEPRECATION")
        val nfcIntent = intent?.getParcelableExtra<Intent>("INTENT_EXTRA_NFC_DATA")
        @Suppress("DEPRECATION")
        val tag = nfcIntent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        // Without a tag there is nothing to watch, so nothing is reported and the service ends at
        // once.
        if (tag == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // The interval has a floor of MIN_INTERVAL_MS: a requested 50 becomes 200 ms, and a
        // missing extra gives 1000 ms.
        val interval = intent.getIntExtra("INTENT_EXTRA_INTERVAL", DEFAULT_INTERVAL_MS).toLong().coerceAtLeast(MIN_INTERVAL_MS)
        val vibrate = intent.getBooleanExtra("INTENT_EXTRA_VIBRATE", false)
        stopWatching()
        val tech: TagTechnology? = IsoDep.get(tag) ?: NfcA.get(tag)
        technology = tech
        // The card counts as in reach before any technology is checked. A tag offering neither
        // IsoDep nor NfcA still gets this one report before the service stops without polling.
        report(true, vibrate)
        if (tech == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        val handlerThread = HandlerThread("NFCRecognitionCheck").also { it.start() }
        thread = handlerThread
        val checkHandler = Handler(handlerThread.looper)
        handler = checkHandler
        checkHandler.postDelayed(object : Runnable {
            override fun run() {
                if (isInReach(tech)) {
                    checkHandler.postDelayed(this, interval)
                } else {
                    report(false, vibrate)
                    stopSelf()
                }
            }
        }, interval)
        return START_NOT_STICKY
    }

    private fun isInReach(tech: TagTechnology): Boolean {
        return try {
            // An already open connection counts as in reach without a new connect. Any exception
            // from connect counts as the card gone.
            if (!tech.isConnected) {
                tech.connect()
            }
            true
        } catch (e: Exception) {
            Log.v(TAG, "card out of reach")
            false
        }
    }

    private fun report(connected: Boolean, vibrate: Boolean) {
        EventBus.getInstance().post(OnNFCCardRecognitionEvent(connected))
        if (vibrate) {
            (getSystemService(VIBRATOR_SERVICE) as? Vibrator)?.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    /**
     * Pending checks are dropped and the looper thread is ended before the technology is closed. A
     * close that throws is ignored, and all three fields end null, so a later start begins with
     * none set.
     */
    private fun stopWatching() {
        handler?.removeCallbacksAndMessages(null)
        thread?.quitSafely()
        handler = null
        thread = null
        try {
            technology?.close()
        } catch (e: Exception) {
            // already closed
        }
        technology = null
    }

    override fun onDestroy() {
        stopWatching()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "NFCRecognitionCheck"
        private const val DEFAULT_INTERVAL_MS = 1000
        private const val MIN_INTERVAL_MS = 200L
    }
}
