/*
 * Handles the OkHttp reply to a design request for slitteActivity. On a 200 reply it parses the
 * JSON body, stores the design's color on the activity and hands the design object to a
 * DesignResponseRunnable on the UI thread.
 */
package com.Renrivo.android.slitte

import com.renrivo.utilities.logger.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class DesignRequestCallback(internal val slitteActivity: com.Renrivo.android.slitte.SlitteActivity) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.d(com.Renrivo.android.slitte.SlitteActivity.TAG, e, "Design request failed")
    }

    override fun onResponse(call: Call, response: Response) {
        // A body that is not JSON, or one without a "design" object or "color" string, lands in
        // the catch below and is only logged.
        try {
            if (response.body() == null) {
                Log.d(
                    com.Renrivo.android.slitte.SlitteActivity.TAG,
                    "Design response is null"
                )
                return
            }

            // Other status codes are dropped without a log entry.
            if (response.code() == 200) {
                val responseValue = response.body()!!.string()
                val designJSON = JSONObject(responseValue)

                val design = designJSON.getJSONObject("design")

                // The color is stored with a leading hash, e.g. "1a2b3c" becomes "#1a2b3c".
                slitteActivity.chaynsSiteViewColor = "#" + design.getString("color")

                // OkHttp calls onResponse on a background thread, so the design is handed to the
                // activity's UI thread.
                slitteActivity.runOnUiThread(DesignResponseRunnable(this, design))

            }
        } catch (e: Exception) {
            Log.w(
                com.Renrivo.android.slitte.SlitteActivity.TAG,
                e,
                "Unhandled error while processing design response"
            )
        }
    }
}
