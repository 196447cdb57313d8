/*
 * Logs in with the given alias and password, then schedules ScreenShotDelayedRunnable ten seconds
 * later on the shared UIHandler, if one exists.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.manager.LoginManager

internal class ScreenShotLoginRunnable (val slitteActivity: SlitteActivity,private val fLoginAlias: String, private val fLoginPassword: String) : Runnable {


    override fun run() {
        LoginManager.getInstance()?.openTobitSession(fLoginAlias, fLoginPassword)
        SlitteActivity.UIHandler?.postDelayed(ScreenShotDelayedRunnable(this), 10000)
    }



}
