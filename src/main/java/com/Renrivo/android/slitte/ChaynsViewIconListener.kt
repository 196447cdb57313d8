/*
 * Glide listener for drawable loads that logs the failure exception and otherwise does nothing.
 * Both methods return false, so Glide still applies its own error or resource handling to the
 * target.
 */
package com.Renrivo.android.slitte

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.renrivo.utilities.logger.Log

class ChaynsViewIconListener : RequestListener<Drawable> {

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        Log.d(SlitteActivity.TAG, e!!)
        return false
    }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        return false
    }

}
