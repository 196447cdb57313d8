/*
 * Resets the activity once the location view is left. It clears the current site and, if the
 * navigation manager still shows the location, clears location-only state. It then restores the
 * bottom navigation selection and adjusts the status bar and QR scanner.
 */
package com.Renrivo.android.slitte

import android.os.Build
import com.Renrivo.android.slitte.manager.TabManager

internal class LocationAnimationOutEndRunnable(private val activity: SlitteActivity) : Runnable {
    override fun run() {
        activity.currentSiteId = null
        val navMan = activity.navigationManager
        if (navMan != null) {
            if (navMan.isShowLocation) {
                activity.centerIcon?.setImageDrawable(null)
                activity.externalUrl = null
                activity.startBleServer(false, null, activity.scanBleCallback)
                activity.customBottomNavigationView?.refreshSelection()
            }
        }
        val currentTappId = TabManager.getINSTANCE().currentTappId
        // The first tapp maps to bottom-navigation index 0 instead of being selected by id; any
        // other current tapp is selected by its id.
        if (currentTappId != SlitteActivity.firstTappId) {
            activity.customBottomNavigationView?.selectTapp(currentTappId)
        } else {
            activity.customBottomNavigationView?.selectionIndex = 0
        }

        // The status bar color changes only on API 23 and newer, and only when no location
        // fragment remains.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.navigationManager?.chaynsLocationFragment == null) {
            SlitteApp.setStatusBarColor(activity, SlitteApp.chaynsAppStatusbarColor)
        }

        if (SlitteApp.isChaynsApp) {
            activity.slidingQRScannerLayout?.qrScannerDialog?.resizeDragView(true)
            activity.slidingQRScannerLayout?.qrScannerDialog?.setToggleSwitch()
        }
    }

}
