/*
 * Any click starts a login on the current SlitteActivity; both instances must be set, or the !!
 * operators throw.
 */
package com.Renrivo.android.slitte

import android.view.View
import com.Renrivo.android.slitte.manager.LoginManager

internal object ForceLoginOnClickListener : View.OnClickListener {
    override fun onClick(view: View) {
        LoginManager.instance!!.login(SlitteActivity.instance!!, false)
    }
}
