package com.Renrivo.android.slitte

import android.view.View

internal object UserProfileImageClickListener : View.OnClickListener {
    /**
     * Clicks on the profile image are consumed with no effect.
     */
    override fun onClick(v: View?) {
        // Clicks on the profile image trigger no action
    }
}
