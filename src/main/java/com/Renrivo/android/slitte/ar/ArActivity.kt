package com.Renrivo.android.slitte.ar

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity

/**
 * The checks before an AR model is shown: the model's file type, the device's AR support and the
 * AR services being installed.
 */
open class ArActivity : AppCompatActivity() {

    companion object {
        /** The model formats the AR scene can load. */
        private val SUPPORTED_EXTENSIONS = listOf("glb", "gltf")

        private const val AR_CORE_PACKAGE = "com.google.ar.core"

        @JvmStatic
        fun isFileSupported(uri: Uri): Boolean {
            val path = uri.lastPathSegment ?: return false
            return SUPPORTED_EXTENSIONS.contains(path.substringAfterLast('.', "").lowercase())
        }

        /** Tells [callback] whether the device's camera supports AR. */
        @JvmStatic
        fun isARSupported(context: Context, callback: (Boolean) -> Unit) {
            callback(context.packageManager.hasSystemFeature("android.hardware.camera.ar"))
        }

        /** Whether the AR services the scene needs are installed. */
        @JvmStatic
        fun isARInstalled(context: Context?): Boolean {
            context ?: return false
            return try {
                context.packageManager.getPackageInfo(AR_CORE_PACKAGE, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }
}
