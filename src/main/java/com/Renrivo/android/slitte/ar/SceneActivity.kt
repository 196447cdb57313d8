// Stand-in for the AR renderer (no renderer runs here): it draws no model, only a shutter whose photos are uploaded on leaving.
package com.Renrivo.android.slitte.ar

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContract
import java.io.File
import java.io.FileOutputStream

/**
 * Shows an AR model in the camera scene and returns the links of the media the user recorded
 * there (uploaded with [MediaUploadHelper]), or a negative error code.
 */
class SceneActivity : ArActivity() {

    /** The media the user recorded in the scene (photos as .jpeg, videos as .mp4). */
    private val recorded = ArrayList<File>()

    /** The activity's result: an error [code] (negative) or the [urls] of the uploaded media. */
    class Result(val code: Int?, val urls: List<String>?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val modelUri = intent?.data
        // Without the AR services no scene can be shown (-5), as ChaynsARFactory reports it.
        if (modelUri == null || !isFileSupported(modelUri)) {
            finishWithCode(-4)
        } else if (!isARInstalled(this)) {
            finishWithCode(-5)
        } else {
            val scene = FrameLayout(this)
            val shutter = Button(this)
            shutter.text = "\u25CF"
            shutter.setOnClickListener { recordPhoto(scene) }
            scene.addView(shutter, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
            setContentView(scene)
        }
    }

    /** The scene as the user sees it, kept as a JPEG photo to be uploaded on leaving. */
    private fun recordPhoto(scene: View) {
        val bitmap = Bitmap.createBitmap(maxOf(scene.width, 1), maxOf(scene.height, 1), Bitmap.Config.ARGB_8888)
        scene.draw(Canvas(bitmap))
        val file = File(cacheDir, "ar-" + System.currentTimeMillis() + "-" + recorded.size + ".jpeg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        recorded.add(file)
    }

    /** Leaving the scene uploads what was recorded and returns its links; with nothing recorded it is a cancel. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (recorded.isEmpty()) {
            super.onBackPressed()
            return
        }
        MediaUploadHelper.uploadMedia(recorded, { _, _ -> }) { links, _ ->
            runOnUiThread {
                setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra(EXTRA_URLS, links))
                finish()
            }
        }
    }

    private fun finishWithCode(code: Int) {
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_CODE, code))
        finish()
    }

    companion object {
        const val EXTRA_CODE = "EXTRA_CODE"
        const val EXTRA_URLS = "EXTRA_URLS"

        @JvmStatic
        fun createLaunchContract(): ActivityResultContract<Uri, Result> = object : ActivityResultContract<Uri, Result>() {
            override fun createIntent(context: Context, input: Uri): Intent =
                Intent(context, SceneActivity::class.java).setData(input)

            override fun parseResult(resultCode: Int, intent: Intent?): Result {
                if (intent == null) {
                    return Result(if (resultCode == Activity.RESULT_CANCELED) null else -1, null)
                }
                val code = if (intent.hasExtra(EXTRA_CODE)) intent.getIntExtra(EXTRA_CODE, -1) else null
                return Result(code, intent.getStringArrayListExtra(EXTRA_URLS))
            }
        }
    }
}
