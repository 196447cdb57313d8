/*
 * Opens an AR model from a web call after a chain of checks, each reporting a fixed negative code
 * through onError and stopping at the first failure. The checks are: host activity present (-1),
 * host is an AppCompatActivity (-1), and model URI supported (-4). Then an asynchronous device
 * check rejects unsupported devices (-3) or missing AR components (-5). Otherwise a one-shot
 * result launcher starts SceneActivity with the model URI. Its result is turned into either an
 * error code or a list of media results for onSuccess.
 */
package com.Renrivo.android.slitte.web.call

import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.Renrivo.android.chayns.calls.action.general.ShowARModelCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.ARFactory
import com.Renrivo.android.slitte.ar.ArActivity
import com.Renrivo.android.slitte.ar.SceneActivity
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

class ChaynsARFactory(val webView: IChaynsWebView) : ARFactory {
    companion object {
        internal val TAG = ChaynsARFactory::class.java.name
    }

    override fun showARModel(
        modelUrl: Uri,
        onError: Callback<Int>,
        onSuccess: Callback<ArrayList<ShowARModelCall.MediaResult>>
    ) {
        val context = webView.activity

        if (context == null) {
            Log.e(TAG, "Context null during call 272")
            onError.callback(-1)
            return
        } else if (webView.activity !is AppCompatActivity) {
            Log.e(
                TAG,
                "Call 272 can only get called from AppCompatActivity!"
            )
            onError.callback(-1)
            return
        } else if (!ArActivity.isFileSupported(modelUrl)) {
            Log.i(TAG, "Unable to show AR model", LogData().add("modelUrl", modelUrl))
            onError.callback(-4)
            return
        }

        // Check device AR support
        ArActivity.isARSupported(context) { isARSupported ->
            if (!isARSupported) {
                Log.i(TAG, "Device does not support AR!")
                onError.callback(-3)
                // Device does not support AR
                return@isARSupported
            }
            // Check that the required AR components are installed
            else if (!ArActivity.isARInstalled(webView.activity)) {
                Log.i(TAG, "Device is missing components!")
                onError.callback(-5)
                return@isARSupported
            }

            // Declared as a nullable var before assignment so the result lambda can refer to its
            // own launcher and unregister it once the result arrives.
            var launcher: ActivityResultLauncher<Uri>? = null
            launcher =
                (webView.activity as AppCompatActivity).activityResultRegistry.register(
                    "showARModel",
                    SceneActivity.createLaunchContract()
                ) {
                    // A registration made directly on the activityResultRegistry with a key is not
                    // tied to a lifecycle, so it is released here by hand after the single result
                    // it serves.
                    launcher?.unregister()
                    when {
                        // Elvis binds tighter than the comparison, so this reads (code ?: 0) < 0.
                        // Any negative code goes to onError and no URLs are returned, even if some
                        // are present.
                        it.code != null && it.code ?: 0 < 0 -> {
                            Log.i(
                                TAG,
                                "Call 272 finished with error",
                                LogData().add("code", it.code)
                            )
                            onError.callback(it.code ?: -1)
                        }
                        // With no error and no URLs the caller receives an empty result list.
                        it.urls?.count() ?: 0 > 0 -> {
                            val results = ArrayList<ShowARModelCall.MediaResult>()
                            // The null check in the branch condition guarantees urls is non-null
                            // here. The second argument is true only for URLs ending in "mp4", so
                            // ".../clip.mp4" gives true and ".../image.jpg" gives false.
                            for (url in it.urls!!) {
                                results.add(
                                    ShowARModelCall.MediaResult(
                                        url,
                                        url.endsWith("mp4"),
                                        0.0f
                                    )
                                )
                            }

                            onSuccess.callback(results)
                        }
                        else -> onSuccess.callback(ArrayList())
                    }
                }
            launcher.launch(modelUrl)
        }
    }
}
