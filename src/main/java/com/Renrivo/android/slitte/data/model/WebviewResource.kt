package com.Renrivo.android.slitte.data.model

/**
 * A web resource kept on the device: the file [id] under resources/webview, and its [mimeType] and
 * [encoding].
 */
class WebviewResource(val id: String, val url: String?, val mimeType: String?, val encoding: String?)
