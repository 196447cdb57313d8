/*
 * Starts SlitteActivity in a new task, passing on the incoming data and extras. A VIEW action
 * becomes the chayns protocol action, and any other action is kept. The activity then finishes
 * with a fade.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * The start screen of a fresh start (also behind the app launcher alias): it hands the intent it
 * was started with on to [SlitteActivity], which shows the splash logo while it loads, and
 * closes.
 */
class SlitteSplashScreenActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val start = Intent(this, SlitteActivity::class.java)
        intent?.let { source ->
            // a VIEW link of the app's scheme (manifest) is a chayns protocol link
            start.action = if (source.action == Intent.ACTION_VIEW) SlitteActivity.INTENT_ACTION_CHAYNS_PROTOCOL else source.action
            start.data = source.data
            source.extras?.let { start.putExtras(it) }
        }
        // NEW_TASK is needed to start SlitteActivity in a new task.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(start)
        finish()
        // Must follow finish so that the fade replaces the closing transition; no_anim keeps this
        // screen from animating out.
        overridePendingTransition(R.anim.fade_in, R.anim.no_anim)
    }
}
