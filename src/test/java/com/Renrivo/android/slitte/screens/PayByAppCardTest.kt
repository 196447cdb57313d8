/*
 * Checks that a page's showOPMQRCode call, made through the main screen's web bridge, starts the
 * pay-by-app card showing the logged-in user's name and stored QR image. The test clears the
 * static session and starts the main activity. It then writes the login state into preferences and
 * a PNG into the file manager's image path, as a finished login leaves them. It empties the queue
 * of started intents before the bridge call, so the next intent read is the one that call
 * produced, and builds the card activity from that intent to inspect its views.
 */
package com.Renrivo.android.slitte.screens

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.Renrivo.android.chayns.calls.CallsInterface
import com.Renrivo.android.sdk.login.tobit.models.SessionV2
import com.Renrivo.android.slitte.PayByAppCardActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.utils.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/** A page's showOPMQRCode opens the pay-by-app card with the logged-in user's QR image and name. */
@RunWith(RobolectricTestRunner::class)
class PayByAppCardTest {
    @Test
    fun showOPMQRCodeOpensCardWithQrAndName() {
        // a new process, as on a phone: the session of an earlier test's application is not kept
        SessionV2::class.java.getDeclaredField("activeSession").apply { isAccessible = true }.set(null, null)
        val main = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        val page = main.findViewById<WebView>(R.id.wvChaynsCodes)
        // the user logs in: the session as the login leaves it (no stand-in auth server yet) and the pseudo QR kept for it
        val context = SlitteApp.appContext
        // The claims go in the short token's middle dot-separated segment as unpadded URL-safe
        // Base64, where a decoder finds the first and last names the card must join as "Ada
        // Lovelace".
        val claims = Base64.encodeToString("""{"FirstName":"Ada","LastName":"Lovelace"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        Preferences.setPreference(context, "SESSION_STATUS", "LOGGED_IN")
        Preferences.setPreference(context, "LONG_TOKEN", "long")
        Preferences.setPreference(context, "SHORT_TOKEN", "e30.$claims.sig")
        Preferences.setPreference(context, "LOGIN_TYPE", 1)
        val qrPath = FileManager.getImagePath(context, FileManager.eImageTypes.chaynsPseudoQR, "pseudoqr.png")!!
        File(qrPath).parentFile?.mkdirs()
        // A blank 120 by 120 bitmap is enough, because the last assertion only checks that the
        // card's image has this width.
        FileOutputStream(qrPath).use { Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Each nextStartedActivity read removes one intent, so this loop ends with the queue
        // empty.
        while (shadowOf(main).nextStartedActivity != null) { /* what the start opened */ }
        (shadowOf(page).getJavascriptInterface("chaynsCalls") as CallsInterface).chaynsCall("""{"action":"showOPMQRCode"}""")

        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PayByAppCardActivity::class.java.name, intent?.component?.className)
        // The card is built from the exact intent the bridge call started, so any extras it
        // carries reach the card.
        val card = Robolectric.buildActivity(PayByAppCardActivity::class.java, intent).setup().get()
        assertEquals("Ada Lovelace", card.findViewById<TextView>(R.id.tvQRCodeUserName).text.toString())
        val qr = card.findViewById<ImageView>(R.id.ivQRCodeWidget).drawable as BitmapDrawable
        assertEquals(120, qr.bitmap.width)
    }
}
