/*
 * Launches the app, prints what its first screen shows (location id, layout variant, the server's
 * tapps, the bottom bar, the tapp in front and the loaded page), then renders the window's decor
 * view into a bitmap and writes it to a PNG file. StartHost supplies both the launched activity
 * and the loaded URL.
 */
package com.Renrivo.android.slitte

import android.graphics.Bitmap
import android.graphics.Canvas
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.start.StartHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app (README "Start the app"): `mvn -B test -Dtest=StartExample` [-Dlocationid=N].
 * The stand-in server serves the site; the app is launched from its manifest's launcher; the first screen is
 * printed and saved as a PNG (-Dstart.screenshot, default target/start-screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        val activity = StartHost.launch()
        // The location id comes from the R.integer.locationid resource, not from a runtime
        // setting.
        val locationId = activity.resources.getInteger(R.integer.locationid)
        println("== Slitte, location $locationId (" + (if (SlitteApp.isChaynsApp) "chayns app: activity_main_chayns" else "a site's own app: activity_main_normal") + ")")
        println("site tapps from the server: " + TabManager.getINSTANCE().tabGroups?.flatMap { g -> g.tabs.map { "${it.tappID} ${it.name}" } })
        val menu = activity.bottomNavigationView?.menu
        val material = (0 until (menu?.size() ?: 0)).map { menu!!.getItem(it).title.toString() }
        // This is non-null only when the custom bottom bar exists and has current tabs; otherwise
        // the material menu's titles are printed, and with no menu that list is empty.
        val custom = activity.customBottomNavigationView?.let { activity.currentBottomTabs?.map { it.name } }
        println("bottom bar: " + (custom ?: material))
        println("tapp in front: " + TabManager.getINSTANCE().currentTappId + ", page loaded: " + StartHost.loadedUrl(activity))
        val root = activity.window.decorView
        // Bitmap.createBitmap throws for a zero width or height, so a decor view that has not been
        // laid out yields a 1x1 bitmap.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("start.screenshot", "target/start-screen.png"))
        // Taking the absolute file first gives a bare file name a parent directory, so mkdirs can
        // create it before the stream opens.
        file.absoluteFile.parentFile.mkdirs()
        // PNG is lossless, so the quality of 100 has no effect; use closes the stream even if
        // compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: " + file.absolutePath + " (" + bitmap.width + "x" + bitmap.height + ")")
    }
}
