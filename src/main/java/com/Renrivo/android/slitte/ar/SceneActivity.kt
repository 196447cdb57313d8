package com.Renrivo.android.slitte.ar

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract

/**
 * Shows an AR model in the camera scene and returns the links of the media the user recorded
 * there (uploaded with [MediaUploadHelper]), or a negative error code.
 */
class SceneActivity : ArActivity() {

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
