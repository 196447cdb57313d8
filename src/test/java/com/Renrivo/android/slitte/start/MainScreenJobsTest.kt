/*
 * Robolectric tests of the main screen's start. Each test launches SlitteActivity through
 * StartHost.launch and lets the main looper and started services run through StartHost.settle. It
 * then checks views and the TabManager or LoginManager state. Many tests return early depending on
 * SlitteApp.isChaynsApp, so each build checks only its own layout. Logins go through LoginHost and
 * are cleared in the @After method, which also drops the URL parameter the header image adds to
 * the first tapp and turns system auto-rotate back off. Waiting uses either StartHost.settle's
 * fixed rounds or the private until loop, which polls a condition while advancing the looper.
 */
package com.Renrivo.android.slitte.start

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.events.OnAppBackgroundUpdate
import com.Renrivo.android.slitte.login.LoginHost
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.service.QRCodeUpdateService
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** The main screen's start logo, background, header and back key. */
@RunWith(RobolectricTestRunner::class)
class MainScreenJobsTest {

    /**
     * Runs after every test because the LoginHost state, the app-level tapp URL parameters and the
     * system rotation setting outlive a single test and would carry into the next one.
     */
    @After
    fun forget() {
        LoginHost.reset()
        SlitteApp.removeTappURLParam(SlitteActivity.firstTappId) // the header image's ?tappAction=showUserQr
        Settings.System.putInt(RuntimeEnvironment.getApplication().contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
    }

    @Test
    fun startLogoFadesOutTheBarsSlideInAndTheScreenFollowsAutoRotate() {
        // Auto-rotate is switched on before the launch, so the SENSOR orientation checked at the
        // end is expected to follow this setting.
        Settings.System.putInt(RuntimeEnvironment.getApplication().contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        val activity = StartHost.launch()
        // The two builds end the start animation differently. With isChaynsApp the logo, temporary
        // icon and background are gone and the bottom bar has slid back to translationY 0.
        // Otherwise the main layout has faded in to full alpha.
        if (SlitteApp.isChaynsApp) {
            assertEquals(View.GONE, activity.findViewById<View>(R.id.chayns_logo).visibility)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.tempIconBottom).visibility)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.tempBackground).visibility)
            assertEquals(0f, activity.findViewById<View>(R.id.rlBottomNavigationViewContainer).translationY)
        } else {
            assertEquals(1f, activity.findViewById<View>(R.id.main_layout).alpha)
        }
        // once the logo is gone the screen turns with the phone (system auto-rotate on)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
    }

    @Test
    fun siteAppBackgroundIsTheDesignColourOrElseTheStoredImage() {
        if (SlitteApp.isChaynsApp) return // the chayns app has no container background
        // Clearing the SettingsManager singleton by reflection makes getINSTANCE build a fresh one
        // during launch, so the design read below is the one the activity used.
        ReflectionHelpers.setStaticField(SettingsManager::class.java, "INSTANCE", null) // a new process reads its settings anew
        val activity = StartHost.launch()
        val design = SettingsManager.getINSTANCE().locationSettings.design
        val main = activity.findViewById<View>(R.id.rlMainContent)
        assertEquals(Color.parseColor(design.backgroundColor), (main.background as ColorDrawable).color)
        // a design without a colour: the app background image stored for the site
        val colour = design.backgroundColor
        // The path is resolved through FileManager with the BackgroundImage type; the !! fails the
        // test at once if no path is returned.
        val file = File(FileManager.getImagePath(activity, FileManager.eImageTypes.BackgroundImage, "app_background.png")!!)
        // The finally block puts the design's colour back and deletes the image even if an
        // assertion fails. The design object lives in the SettingsManager singleton and would
        // otherwise carry a null colour into later tests.
        try {
            ReflectionHelpers.setField(design, "backgroundColor", null)
            file.parentFile!!.mkdirs()
            // A 40×30 PNG gives the width checked below, so a bitmap 40 wide shows the view took
            // this file and not another image.
            file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Posting OnAppBackgroundUpdate(true) makes the activity redo its background. With
            // backgroundColor now null, it has to fall back to the stored file.
            EventBus.getInstance().post(OnAppBackgroundUpdate(true))
            StartHost.settle()
            val image = activity.findViewById<ImageView>(R.id.ivContainerBg).drawable as BitmapDrawable
            assertEquals(40, image.bitmap.width)
        } finally {
            ReflectionHelpers.setField(design, "backgroundColor", colour)
            file.delete()
        }
    }

    @Test
    fun headerShowsTheLogoWhileTheFirstTappIsScrolledDown() {
        val activity = StartHost.launch()
        if (!SlitteApp.isChaynsApp) return // the chayns app's header
        val logo = activity.findViewById<View>(R.id.headerLogo)
        val text = activity.findViewById<View>(R.id.tvHeader)
        val page = StartHost.currentWebView(activity)!!
        // A scroll of 2000 px is enough to move the first tapp down so the header switches to the
        // logo; scrolling back to 0 must bring the title text back.
        page.scrollTo(0, 2000)
        StartHost.settle()
        assertEquals(View.VISIBLE, logo.visibility)
        assertEquals(View.GONE, text.visibility)
        page.scrollTo(0, 0)
        StartHost.settle()
        assertEquals(View.GONE, logo.visibility)
        assertEquals(View.VISIBLE, text.visibility)
    }

    @Test
    fun headerImageIsTheUsersPseudoQrWhichOpensTheUserQrAndAfterLogoutTheUnknownUser() {
        val activity = StartHost.launch()
        if (!SlitteApp.isChaynsApp) return // the chayns app's header
        val image = activity.findViewById<ImageView>(R.id.profileImage)
        // The decoded unknown_user bitmap is compared by pixels with sameAs, because the view's
        // drawable holds a different Bitmap instance.
        val unknown = BitmapFactory.decodeResource(activity.resources, R.drawable.unknown_user)
        fun shown() = (image.drawable as BitmapDrawable).bitmap
        assertTrue(shown().sameAs(unknown))
        assertTrue(LoginHost.login(LoginHost.ANNA))
        val pseudoQr = File(FileManager.getImagePath(activity, FileManager.eImageTypes.chaynsPseudoQR, "pseudoqr.png")!!)
        // The pseudo-QR file is produced by QRCodeUpdateService after the login. until keeps
        // running the started services until the file exists and the header no longer shows the
        // unknown user.
        until { runServices(); pseudoQr.exists() && !shown().sameAs(unknown) }
        // on the first tapp a tap on it opens the first tapp with the user's QR code
        activity.findViewById<View>(R.id.profileImageContainer).performClick()
        StartHost.settle()
        assertEquals(SlitteActivity.firstTappId, TabManager.getINSTANCE().currentTappId)
        assertTrue(StartHost.loadedUrl(activity)!!.contains("tappAction=showUserQr"))
        // logout(false) must delete the pseudo-QR file and bring back the unknown user image,
        // again waited for by running the services.
        LoginManager.instance!!.logout(false)
        until { runServices(); !pseudoQr.exists() && shown().sameAs(unknown) }
    }

    @Test
    fun backOnTheFirstTappWithNoHistorySendsTheAppToTheBackground() {
        val activity = StartHost.launch()
        // After a plain launch isAppFromBackground is false. Back on the first tapp with no page
        // history must set it, while isFinishing stays false.
        assertFalse(SlitteApp.isAppFromBackground())
        activity.onBackPressed()
        StartHost.settle()
        assertTrue(SlitteApp.isAppFromBackground())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aReturnFromTheBackgroundRenewsTheUsersExpiredWebToken() {
        val activity = StartHost.launch()
        assertTrue(LoginHost.login(LoginHost.CLEO)) // her web token lives 20 s
        StartHost.settle()
        val token = LoginManager.instance!!.webToken
        // Sleeps in 50 ms steps until the wall clock passes tobitSession.cacheConrol, so the token
        // is past that point when the app comes back.
        while (System.currentTimeMillis() <= LoginManager.instance!!.tobitSession!!.cacheConrol) Thread.sleep(50)
        // Android: the app's process left the foreground
        val process = android.app.ActivityManager.RunningAppProcessInfo(activity.packageName, android.os.Process.myPid(), null)
        // The shadow ActivityManager reports this process as IMPORTANCE_CACHED, so the app sees
        // its process out of the foreground when the activity stops.
        process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        shadowOf(activity.getSystemService(android.app.ActivityManager::class.java)).setProcesses(listOf(process))
        // Pause, stop, then restart, start, resume on the controller replays a trip to the
        // background and back; the settle in between lets stop-time work finish.
        StartHost.controller.pause().stop()
        StartHost.settle()
        StartHost.controller.restart().start().resume()
        LoginHost.awaitSession()
        assertTrue(LoginManager.instance!!.isLoggedIn)
        // A webToken different from the one read before the trip shows the session was renewed
        // rather than kept.
        assertFalse(token == LoginManager.instance!!.webToken)
    }

    @Test
    fun theSmartClientsInboxJoinsTheBarWhoseOverflowTheMoreViewLists() {
        StartHost.launch()
        if (!SlitteApp.isChaynsApp) return // the chayns app's bar
        // StoredLogin.set and PREF_DAVID3_AVAILABLE are only read at start. The activity is
        // therefore destroyed and launched again with newProcess = false, which keeps the tapps
        // the first launch loaded.
        StoredLogin.set()
        Preferences.setPreference(SlitteApp.appContext, "PREF_DAVID3_AVAILABLE", true)
        StartHost.controller.pause().stop().destroy()
        val activity = StartHost.launch(newProcess = false)
        val bar = activity.customBottomNavigationView!!.bottomTabs.map { it.tappID }
        // the default group's first tapp, the inbox, the fixed tapps, the settings last
        assertEquals(listOf(SlitteActivity.firstTappId, activity.resources.getInteger(R.integer.david3_tappid)), bar.take(2))
        assertEquals(-600, bar.last())
        // what doesn't fit the screen's 70 dp slots (one is the "more" entry) is in the more view
        val max = SlitteApp.maxNumberOfItems
        assertTrue(bar.size > max)
        // The more view lists the bar from index max-1 on, because one of the max slots is the
        // more entry. For example, with max = 5 and 8 ids, bar.drop(4) yields ids 4 to 7.
        assertEquals(bar.drop(max - 1), activity.moreBottomTabs!!.moreTabsList.map { it.tappID })
        StoredLogin.forget()
    }

    /** Runs the services the app started (data requests, the pseudo-QR update) as Android would. */
    private fun runServices() = StartHost.runStartedServices(RuntimeEnvironment.getApplication(),
            SlitteDataService::class.java, QRCodeUpdateService::class.java)

    /**
     * Each round advances the paused main looper by 100 ms of virtual time, then sleeps 50 ms of
     * real time so background threads can post their results. The assert fails the test once the
     * real-time deadline passes (30 s by default). The 1000L keeps the product a Long.
     */
    private fun until(seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }
}
