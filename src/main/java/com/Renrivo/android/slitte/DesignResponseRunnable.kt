/*
 * DesignRequestCallback posts this to the UI thread with the design JSON. It reads only colorMode
 * and then calls two activity methods in order: the bar colours first, then the location colours.
 */
package com.Renrivo.android.slitte

import org.json.JSONObject

/**
 * Applies a received site design on the UI thread: its colour mode ("colorMode": 1 = dark,
 * 2 = pure, other = light) recolours the bars, and the location view takes the site colours.
 */
internal class DesignResponseRunnable(private val outer: DesignRequestCallback, private val design: JSONObject) : Runnable {
    override fun run() {
        val activity = outer.slitteActivity
        // Without a colour mode the current mode stays; the colour was already taken.
        val colorMode = design.opt("colorMode")?.toString()
        activity.setBackgroundColor(colorMode)
        activity.setChaynsLocationColors()
    }
}
