/*
 * Runs a page's file upload from pick to post. uploadFile registers the page under FILE_CHOOSER,
 * stores the server URL on the web view and opens the activity's file chooser. The chosen URI goes
 * to upload, which reads the file on a new thread and posts it as multipart form data. The
 * outcome, parsed JSON or null, is always delivered as an OnFileUploadResultEvent on the EventBus,
 * never straight to the callback. One OkHttpClient in the companion serves every upload.
 */
package com.Renrivo.android.slitte.web.call

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.DataFactory
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.gson.JsonParser
import com.renrivo.utilities.logger.Log
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import kotlin.concurrent.thread

/**
 * Factory of a page's data calls, built around the page's [IChaynsWebView]. A file upload: the page's callback sits in
 * FILE_CHOOSER and its server in the page's upload server URL; the user picks the file in the activity's file chooser,
 * the file goes to the upload server of the page in front (SlitteActivity.getFileUploadServer) and the server's answer
 * (null when cancelled or failed) goes to the page as OnFileUploadResultEvent.
 */
class ChaynsDataFactory(internal val webView: IChaynsWebView) : DataFactory {

    override fun uploadFile(serverUrl: String?, accept: ArrayList<String>?, callback: Callback<Any>) {
        // Without a running activity the call returns at once and the page gets no answer.
        val activity = SlitteActivity.getInstance() ?: return
        webView.setCallback(ChaynsWebViewCallback.FILE_CHOOSER, IValueCallback<Any> { callback.callback(it) })
        webView.setFileUploadServerUrl(serverUrl)
        // Chooser settings: a single file, the page's accept list as types (empty when none), no
        // capture, and a plain ACTION_GET_CONTENT intent.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = accept?.toTypedArray() ?: arrayOf()
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // Only the first chosen URI is uploaded; a cancel gives null, which upload turns into a
        // null result event.
        activity.handleWebViewOnShowFileChooser(ValueCallback<Array<Uri>> { upload(activity, it?.firstOrNull()) }, params)
    }

    private fun upload(activity: SlitteActivity, file: Uri?) {
        val server = activity.getFileUploadServer()
        // A missing file or server ends the upload at once with a null result.
        if (file == null || server == null) {
            EventBus.getInstance().post(OnFileUploadResultEvent(null))
            return
        }
        // The token is read before the thread starts; with a null token the request is sent
        // without an Authorization header.
        val token = LoginManager.getInstance()?.webToken
        thread {
            val answer = try {
                val resolver = activity.contentResolver
                // The whole file is read into memory before sending. A null stream from the
                // resolver throws and ends in the catch below.
                val bytes = resolver.openInputStream(file)!!.use { it.readBytes() }
                // Unknown types fall back to application/octet-stream. The form field is named
                // files, and the file name is the URI's last segment, or file when it has none.
                val type = MediaType.parse(resolver.getType(file) ?: "application/octet-stream")
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("files", file.lastPathSegment ?: "file", RequestBody.create(type, bytes)).build()
                val request = Request.Builder().url(server).post(body)
                if (token != null) request.header("Authorization", "Bearer $token")
                // Only a successful status is parsed as JSON; other statuses, network errors and
                // unparsable bodies all give null.
                client.newCall(request.build()).execute().use { response ->
                    if (response.isSuccessful) JsonParser.parseString(response.body()!!.string()) else null
                }
            } catch (e: Exception) {
                Log.w(TAG, e, "file upload failed")
                null
            }
            EventBus.getInstance().post(OnFileUploadResultEvent(answer))
        }
    }

    companion object {
        private const val TAG = "ChaynsDataFactory"
        private val client = OkHttpClient()
    }
}
