/*
 * Sends the app's protocol links and some web links to a started activity, or starts it with one,
 * and checks what follows. The checks cover the selected tapp, the open site view and its address,
 * the QR scanner panel, a tapp parameter, or a hand-off to the browser. The waits read live state,
 * so each passes as soon as the app's handling has caught up, not after a fixed delay.
 */
package com.Renrivo.android.slitte.intents

import android.content.Intent
import android.net.Uri
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.utils.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's own protocol (INTENT_ACTION_CHAYNS_PROTOCOL) starting the app or sent to it while it runs. */
@RunWith(RobolectricTestRunner::class)
class ProtocolLinksTest {

    private val current get() = TabManager.getINSTANCE().currentTappId

    /** The first tapp gets [param]: pending for its next load, or its page in front reloaded with it. */
    private fun withParam(param: String, app: org.robolectric.android.controller.ActivityController<SlitteActivity>) =
        SlitteApp.getTappURLParam(Site.FIRST)?.contains(param) == true ||
            com.Renrivo.android.slitte.start.StartHost.loadedUrl(app.get())?.contains(param) == true

    @Test
    fun selectTappLinkSelectsTheTappByNameShowNameOrId() {
        val app = Site.start()
        // Waits for the start's own selection first, so the link's selection is the last one made.
        Site.until { current == Site.FIRST }
        // A tapp can be selected by its internal name, its shown name or its id; each send checks
        // one of these keys in turn.
        Site.send(app, Site.protocol("chayns://selecttapp?InternalName=Neuigkeiten"))
        Site.until { current == Site.NEWS }
        Site.send(app, Site.protocol("chayns://selecttapp?ShowName=Standorte"))
        Site.until { current == Site.NEARBY }
        Site.send(app, Site.protocol("chayns://selecttapp?tappId=250359"))
        Site.until { current == Site.NEWS }
    }

    @Test
    fun scanQrTappActionOpensTheScanner() {
        val app = Site.start()
        Site.settle()
        Site.send(app, Site.protocol("chayns://selecttapp?tappAction=scan_qr"))
        // The scanner panel is looked up only after the link has had 1.1 s to act.
        Site.after(1100)
        val panel = app.get().slidingQRScannerLayout!!
        Site.until { panel.panelState == SlidingUpPanelLayout.PanelState.EXPANDED }
    }

    @Test
    fun selectLocationLinkOpensTheSiteView() {
        val app = Site.start()
        Site.settle()
        // siteId plus tappId builds the site address with the tapp's index path, as the assertion
        // below spells out.
        Site.send(app, Site.protocol("chayns://selectlocation?siteId=12345-67890&tappId=250359"))
        Site.after(600)
        Site.until { app.get().navigationManager?.isChaynsLocationFragmentCreated == true }
        assertEquals("https://chayns.net/12345-67890/tapp/index/250359", app.get().externalUrl)
        // a target URI wins over the site's address
        Site.send(app, Site.protocol("chayns://selectlocation?siteId=12345-67890&targetUri=https%3A%2F%2Fchayns.net%2F12345-67890%2Fnews"))
        Site.after(600)
        // The target URI is URL-encoded in the link and is expected decoded as the new address;
        // the wait targets the address, since the site view already exists.
        Site.until { app.get().externalUrl == "https://chayns.net/12345-67890/news" }
    }

    @Test
    fun chaynsCcCodeOpensTheFirstTappWithTheCode() {
        val app = Site.start()
        // Links on this host reach the first tapp as tappAction=cc with the encoded link as ccUrl;
        // withParam accepts it either pending for the next load or in the URL already loaded.
        Site.send(app, Site.protocol("https://chayns.cc/ab12"))
        Site.until { withParam("tappAction=cc&ccUrl=https%3A%2F%2Fchayns.cc%2Fab12", app) }
        // The code is handled by the first tapp without selecting another one.
        assertEquals(Site.FIRST, current)
    }

    @Test
    fun quizLinksOpenTheFirstTappWithTheQuiz() {
        val app = Site.start()
        // Quiz links take the same path, with tappAction=quiz and the encoded link as quizUrl.
        Site.send(app, Site.protocol("https://sample.stadtquiz.de/runde3"))
        Site.until { withParam("tappAction=quiz&quizUrl=https%3A%2F%2Fsample.stadtquiz.de%2Frunde3", app) }
    }

    @Test
    fun passwordRestoreLinkGoesToTheBrowserAndKeepsTheLink() {
        val link = "https://chayns.cc/restore?code=7&restore=9&email=a%40b.example"
        // Started with the restore link, the app hands it unchanged to the browser with
        // ACTION_VIEW.
        val app = Site.start(Site.protocol(link))
        val browser = shadowOf(app.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse(link), browser.data)
        // The link is also kept under PREF_CC_LINK_PARAM, the key that ReentryLinksTest shows
        // being handled on resume.
        assertEquals(link, Preferences.getPreference(SlitteApp.appContext, "PREF_CC_LINK_PARAM", null as String?))
        Site.after(150)
        // The activity is finishing 150 ms after the hand-off.
        assertTrue(app.get().isFinishing)
    }
}
