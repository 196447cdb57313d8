/*
 * Logs the user out on click through the login manager singleton, passing false.
 */
package com.Renrivo.android.slitte

import android.view.View

import com.Renrivo.android.slitte.manager.LoginManager

internal object LogoutClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        LoginManager.getInstance()!!.logout(false)
    }
}
