/*
 * An extension on any Activity, so every screen handles up the same way. Passing no_anim as the
 * enter animation keeps the screen beneath still while this one slides out.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.view.MenuItem

/**
 * The up arrow of a settings or page screen: closes the screen, sliding it out to the right.
 * True when [item] was the up arrow (the caller's onOptionsItemSelected is done then).
 */
fun Activity.closeOnUp(item: MenuItem): Boolean {
    if (item.itemId != android.R.id.home) {
        return false
    }
    finish()
    overridePendingTransition(R.anim.no_anim, R.anim.slide_out_to_right)
    return true
}
