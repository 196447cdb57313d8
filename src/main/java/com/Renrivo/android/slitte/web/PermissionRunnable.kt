/*
 * Calls grant with the request's own resource list, so the page gets all it asked for in one
 * answer.
 */
package com.Renrivo.android.slitte.web

import android.webkit.PermissionRequest

/**
 * Grants a page the resources (camera, microphone ...) it asks for; the app holds the Android
 * permissions for them itself.
 */
internal class PermissionRunnable(private val request: PermissionRequest) : Runnable {
    override fun run() {
        request.grant(request.resources)
    }
}
