/*
 * Serves a page's device calls, mostly by delegation to SlitteActivity. speechToText registers a
 * one-shot SPEECH_TO_TEXT callback and starts the system speech recognizer. The other calls pass
 * their arguments to the activity when the web view's activity is a SlitteActivity, and otherwise
 * do nothing, so the page then gets no answer.
 */
package com.Renrivo.android.slitte.web.call

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall
import com.Renrivo.android.chayns.calls.action.general.PageChangeListenerCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.DeviceFactory
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.data.model.ICallback
import com.Renrivo.android.slitte.data.model.ScreenRecordRequestStartCallback
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView

/**
 * Factory of a page's device calls, built around the page's [IChaynsWebView]: speech input (its result, request
 * [SPEECH_TO_TEXT_REQUEST], comes back through SPEECH_TO_TEXT), and the activity's services for pages: storage
 * permission, orientation and page-change listeners, screen recording.
 */
class ChaynsDeviceFactory(internal val webView: IChaynsWebView) : DeviceFactory {

    /**
     * Read on every access, so it follows the web view's current activity; null when that activity
     * is of another type.
     */
    private val activity: SlitteActivity? get() = webView.activity as? SlitteActivity

    override fun speechToText(callback: Callback<ArrayList<String>?>) {
        webView.setCallback(ChaynsWebViewCallback.SPEECH_TO_TEXT, IValueCallback<ArrayList<String>?> {
            // The callback removes itself before answering, so each recognition reaches the page
            // once and another needs a new call.
            webView.removeCallback(ChaynsWebViewCallback.SPEECH_TO_TEXT)
            callback.callback(it)
        })
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // Started on the web view's activity without the cast, so speech input works with any
        // activity type. The request code is how the result is routed back.
        webView.activity.startActivityForResult(intent, SPEECH_TO_TEXT_REQUEST)
    }

    override fun requestStoragePermission(callback: Callback<Boolean>) {
        activity?.requestStoragePermission(ICallback { callback.callback(it) })
    }

    override fun orientationListener(interval: Int, onGoing: Boolean, callback: Callback<OrientationListenerCall.OrientationInfo>) {
        activity?.orientationListener(interval, onGoing, callback)
    }

    override fun pageChangeListener(active: Boolean, types: ArrayList<Int>?, addTypes: ArrayList<Int>?, removeTypes: ArrayList<Int>?,
                                    callback: Callback<PageChangeListenerCall.PageChangeListenerResponse>) {
        // Each list is copied into an ArrayList<Int?> to match the activity's signature; null
        // lists stay null.
        activity?.setPageChangeListener(active, types?.let { ArrayList<Int?>(it) }, addTypes?.let { ArrayList<Int?>(it) },
                removeTypes?.let { ArrayList<Int?>(it) }, callback)
    }

    override fun requestScreenRecordingPermissions(useMicrophone: Boolean, callback: Callback<Boolean>) {
        activity?.requestScreenRecordingPermissions(useMicrophone, ICallback { callback.callback(it) })
    }

    override fun startScreenRecording(callback: Callback<Boolean>) {
        // Only RESULT_OK counts as started; the second result value is ignored.
        activity?.requestScreenRecordingStart(ScreenRecordRequestStartCallback { resultCode, _ ->
            callback.callback(resultCode == Activity.RESULT_OK)
        })
    }

    companion object {
        /** Request code of the speech recognizer; SlitteActivity hands its result to the page. */
        const val SPEECH_TO_TEXT_REQUEST = 684
    }
}
