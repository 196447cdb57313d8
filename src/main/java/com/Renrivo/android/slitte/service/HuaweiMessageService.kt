/*
 * Reports whether the HMS core app is installed by asking the package manager for its version
 * code. Availability means a code above zero. The crash-collection flag can only become true where
 * that lookup finds the package.
 */
package com.Renrivo.android.slitte.service

import android.content.pm.PackageManager
import android.os.Build
import com.Renrivo.android.slitte.SlitteApp

/**
 * Huawei Mobile Services (the push path of phones without Google services). Whether they are
 * there is read from the installed HMS core package; the HMS SDK itself is not part of this build,
 * so its crash collection never runs.
 */
object HuaweiMessageService {
    private const val HMS_CORE_PACKAGE = "com.huawei.hwid"

    private var crashCollectionEnabled = false

    @JvmStatic
    fun enableCrashCollection(enable: Boolean) {
        crashCollectionEnabled = enable && isHuaweiServicesAvailable()
    }

    @JvmStatic
    fun isHuaweiServicesAvailable(): Boolean = getHuaweiServicesVersionCode() > 0

    /** The version code of the installed HMS core, 0 when it is missing. */
    @JvmStatic
    fun getHuaweiServicesVersionCode(): Int {
        // Without an application context there is no package manager to ask, so the services count
        // as missing and every caller gets 0 or false.
        val context = SlitteApp.appContext ?: return 0
        return try {
            val info = context.packageManager.getPackageInfo(HMS_CORE_PACKAGE, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }
    }
}
