/*
 * Downloads a QR-code PNG for the user's name from a remote generator and caches it in one fixed
 * image file. savePseudoQRWithUserName compares the cached file and a stored-name preference
 * against the requested name. It sends a request only when the file is missing or the name
 * differs. The download runs asynchronously and hands the target path and name to
 * PseudoQRCallback. deletePseudoQR removes the file and clears the preference, so the next save
 * always fetches again. encodeURIComponent prepares the name for the query string.
 */
package com.Renrivo.android.slitte.qrgenerator

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.utils.Preferences
import com.renrivo.utilities.logger.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

class QRGeneratorHelper
{
    companion object
    {
        private const val QR_GENERATOR_BASE_URL = "https://qr-generator.example/qrCodeGenerator/png"
        internal const val PREFERENCE_PSEUDO_QR_NAME = "PREFERENCE_PSEUDO_QR_NAME"

        private val TAG = QRGeneratorHelper::class.java.simpleName

        // Returns right after enqueueing, so the download and anything PseudoQRCallback does with
        // it happen later on OkHttp's thread. Errors from resolving the path or building the
        // request are logged and never reach the caller.
        fun savePseudoQRWithUserName(name: String)
        {
            try
            {
                val filepath = FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.chaynsPseudoQR, "pseudoqr.png")
                // only reload if no image exists yet or the name has changed
                if(!FileManager.existsFile(filepath) || Preferences.getPreference(SlitteApp.appContext, PREFERENCE_PSEUDO_QR_NAME, null) != name)
                {
                    // A new client is built on each call, with a 20 s connect timeout and a 1 min
                    // read timeout.
                    val client: OkHttpClient = OkHttpClient.Builder()
                            .connectTimeout(20, TimeUnit.SECONDS)
                            .readTimeout(1, TimeUnit.MINUTES)
                            .build()
                    // The name is percent-encoded so characters such as spaces or '&' cannot break
                    // the query string. An empty name produces an empty text parameter.
                    val urlString = "$QR_GENERATOR_BASE_URL?color=005EB8&pseudo=1&width=120&height=120&text=" + encodeURIComponent(name)

                    val request = Request.Builder()
                            .url(urlString)
                            .build()

                    client.newCall(request).enqueue(PseudoQRCallback(filepath, name))
                }
            }
            catch (e: Exception)
            {
                e.printStackTrace()
                Log.e(TAG, e, "savePseudoQRWithUserName exception")
            }
        }

        fun deletePseudoQR()
        {
            // The path is resolved the same way as in savePseudoQRWithUserName, so both methods
            // act on the same file.
            val filepath = FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.chaynsPseudoQR, "pseudoqr.png")

            if (filepath != null)
            {
                FileManager.deleteFile(filepath)
                // A null stored name never equals a non-null name, so the next
                // savePseudoQRWithUserName call downloads again even if some file is present.
                Preferences.setPreference(SlitteApp.appContext, PREFERENCE_PSEUDO_QR_NAME, null)
            }
        }

        // Form-encodes the text with URLEncoder, then rewrites the result to match JavaScript's
        // encodeURIComponent. For example, "a b!(x)" becomes "a+b%21%28x%29" and then "a%20b!(x)".
        // Null or empty input returns "".
        fun encodeURIComponent(text: String?): String
        {
            var retval = ""

            if (text != null && text.isNotEmpty())
            {
                retval = text
                try
                {
                    retval = URLEncoder.encode(retval, "UTF-8")
                    // A literal '+' in the input is encoded as %2B, so any '+' left at this point
                    // came from a space. Replacing every '+' is therefore exact, and the backslash
                    // makes the regex match a literal plus.
                    retval = retval.replace("\\+".toRegex(), "%20")
                    retval = retval.replace("%21".toRegex(), "!")
                    retval = retval.replace("%27".toRegex(), "'")
                    retval = retval.replace("%28".toRegex(), "(")
                    retval = retval.replace("%29".toRegex(), ")")
                    retval = retval.replace("%7E".toRegex(), "~")

                } catch (ignored: UnsupportedEncodingException)
                {
                }

            }

            return retval
        }
    }
}
