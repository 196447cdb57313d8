/*
 * Renders the QR code in code, with no layout file. BarcodeUtils returns the image as a Base64
 * string, which is decoded into a bitmap and centred in a white frame. Missing data or a failed
 * render closes the activity at once.
 */
package com.Renrivo.android.slitte

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.Renrivo.android.barcode.core.BarcodeUtils

/**
 * Shows a QR code (the text INTENT_QR_CODE_DATA) large on a white screen at full brightness, so
 * a scanner can read it. A tap closes it.
 */
class BarcodeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        val data = intent.getStringExtra(INTENT_QR_CODE_DATA)
        if (data.isNullOrEmpty()) {
            finish()
            return
        }
        // The square is 80% of the shorter screen side, e.g. 1080x1920 gives 864 px, so it fits in
        // either orientation.
        val size = (Math.min(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels) * 0.8f).toInt()
        val base64: String? = BarcodeUtils.createQRCodeBase64(data, size, size)
        if (base64 == null) {
            finish()
            return
        }
        // Decodes only the text after the first comma, which drops a data URI prefix. A string
        // without a comma is decoded whole, since substringAfter then returns it unchanged.
        val bytes = Base64.decode(base64.substringAfter(","), Base64.DEFAULT)

        val imageView = ImageView(this)
        imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.WHITE)
        root.addView(imageView, FrameLayout.LayoutParams(size, size, Gravity.CENTER))
        // The click listener is on the whole frame, so a tap anywhere closes the screen.
        root.setOnClickListener { finish() }
        setContentView(root)

        // The brightness override is set on this window's attributes only, so it applies just
        // while this activity is shown.
        val params = window.attributes
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
        window.attributes = params
    }

    companion object {
        const val INTENT_QR_CODE_DATA = "INTENT_QR_CODE_DATA"
    }
}
