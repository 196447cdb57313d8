/*
 * Runs once the location view has fully animated in. It recolours the toolbar and the location,
 * lets the custom bottom navigation refresh its selection and, in the chayns app only, resizes the
 * QR scanner's drag view and updates its toggle switch.
 */
package com.Renrivo.android.slitte

/**
 * Gives the bars and the location view the site's colours once the location view is fully in;
 * the counterpart of LocationAnimationOutEndRunnable.
 */
internal class SlitteActivityLocationAnimationInEndRunnable(private val activity: SlitteActivity) : Runnable {
    override fun run() {
        // checkLocation = true: the site's colour mode is used now that the site view exists.
        activity.setToolbarBackgroundColor(false, true, activity)
        activity.setChaynsLocationColors()
        activity.customBottomNavigationView?.refreshSelection()

        if (SlitteApp.isChaynsApp) {
            activity.slidingQRScannerLayout?.qrScannerDialog?.resizeDragView(false)
            activity.slidingQRScannerLayout?.qrScannerDialog?.setToggleSwitch()
        }
    }
}
