/*
 * Singleton that asks LoginManager to check the smart client status, passing true, only while that
 * status is still NOT_SET.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.manager.LoginManager

internal object SmartClientStatusRunnable : Runnable {
    override fun run() {
        if (LoginManager.getInstance()?.isSmartClientActive === LoginManager.SmartClientStatus.NOT_SET) {
            LoginManager.getInstance()?.checkSmartClientStatus(true)
        }
    }

}
