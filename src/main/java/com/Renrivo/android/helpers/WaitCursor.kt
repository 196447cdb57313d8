package com.Renrivo.android.helpers

import android.app.Activity
import android.content.res.ColorStateList
import android.widget.ProgressBar
import com.Renrivo.android.colors.ColorManager

/**
 * Colours the activity's wait cursor (an indeterminate progress bar) in the site's wait cursor
 * colour.
 */
fun loadWaitCursor(activity: Activity, progressBar: ProgressBar?) {
    progressBar ?: return
    activity.runOnUiThread {
        progressBar.isIndeterminate = true
        progressBar.indeterminateTintList = ColorStateList.valueOf(ColorManager.getINSTANCE().waitcursor)
    }
}
