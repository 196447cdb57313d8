/*
 * Keeps a read-only URL-to-resource lookup for web resources stored on the device. Builder.build
 * reads the JSON index once into a list, the instance maps it by URL, and getINSTANCE builds
 * lazily on first use.
 */
package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.data.model.WebviewResource
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrivo.utilities.logger.Log
import java.io.File

/**
 * The web resources kept on the device (files under resources/webview with an index.json listing
 * them by URL), which the web views answer from instead of the network.
 */
class ResourceManager private constructor(resources: List<WebviewResource>) {

    /**
     * associateBy keeps the last resource for a repeated URL; a null URL is a valid key too.
     */
    private val byUrl: Map<String?, WebviewResource> = resources.associateBy { it.url }

    /** The kept resource for the URL, or null. */
    fun getResource(url: String?): WebviewResource? = byUrl[url]

    /** Loads the index once; later calls keep the loaded one. */
    object Builder {
        @JvmStatic
        @Synchronized
        fun build() {
            if (INSTANCE != null) {
                return
            }
            var resources: List<WebviewResource> = emptyList()
            try {
                val context = SlitteApp.appContext
                // Without an app context or index file the list stays empty, so every lookup gives
                // null.
                val index = if (context != null) File(FileManager.getAppPath(context) + "/resources/webview/index.json") else null
                if (index != null && index.exists()) {
                    resources = Gson().fromJson(index.readText(), object : TypeToken<List<WebviewResource>>() {}.type)
                }
            } catch (e: Exception) {
                Log.w("ResourceManager", e, "resource index unreadable")
            }
            // Reached on failure as well, so a bad index yields an empty manager that later calls
            // keep rather than reread.
            INSTANCE = ResourceManager(resources)
        }
    }

    companion object {
        private var INSTANCE: ResourceManager? = null

        @JvmStatic
        fun getINSTANCE(): ResourceManager {
            if (INSTANCE == null) {
                Builder.build()
            }
            return INSTANCE!!
        }
    }
}
