/*
 * Checks that posting an album-selection event on the app's event bus starts the album activity
 * with the album's name, description and images from the app's SQLite database, and that its title
 * is legible. Rows go straight into the database file after the main activity has set it up. The
 * started-activity queue is drained before each post, so the next intent read belongs to that
 * post. The album is selected by its id and then by its name, and each selection builds a new
 * album activity. Its drawn window is rendered into a bitmap for a pixel contrast check. An
 * unknown id must start nothing.
 */
package com.Renrivo.android.slitte.screens

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.Renrivo.android.database.manager.DBAlbumsManager
import com.Renrivo.android.slitte.PhotoAlbumImagesActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.events.OnSelectAlbumEvent
import com.Renrivo.android.slitte.utils.events.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The album-selection event opens the album (by id or by name) with its images from the device's database, its name readable on the bar. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoAlbumTest {
    @Test
    fun albumSelectionOpensTheAlbumWithItsImages() {
        val main = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        // the site's album as the device keeps it
        assertNull(DBAlbumsManager.getInstance().getAlbum(7))
        val app = RuntimeEnvironment.getApplication()
        // OPEN_READWRITE without the create flag needs the file to exist already, so this depends
        // on the main activity's setup having created the database.
        SQLiteDatabase.openDatabase(app.getDatabasePath("renrivo.db").path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            db.execSQL("INSERT INTO albums (id, name, description) VALUES (?, ?, ?)", arrayOf<Any>(7, "Sommerfest", "Bilder vom Fest"))
            for (i in 0 until 3)
                // Three image rows at positions 0 to 2 are inserted, which is why the gallery
                // adapter must report a count of 3.
                db.execSQL("INSERT INTO album_images (album_id, position, url) VALUES (?, ?, ?)", arrayOf<Any>(7, i, "https://cdn.app.example/albums/7/$i.jpg"))
        }
        while (shadowOf(main).nextStartedActivity != null) { /* what the start opened */ }

        // The same album is opened once by the string "7" and once by the name "Sommerfest", so
        // both lookups must reach the same rows.
        for (selected in listOf("7", "Sommerfest")) {
            EventBus.getInstance().post(OnSelectAlbumEvent(selected))
            val intent = shadowOf(main).nextStartedActivity
            // The first argument is the assertion message, so a failure names the selection that
            // was being tried.
            assertEquals(selected, PhotoAlbumImagesActivity::class.java.name, intent?.component?.className)
            val album = Robolectric.buildActivity(PhotoAlbumImagesActivity::class.java, intent).setup().get()
            assertEquals("Sommerfest", album.supportActionBar!!.title.toString())
            assertEquals(View.VISIBLE, album.findViewById<View>(R.id.vAlbumInfoHeader).visibility)
            assertEquals("Bilder vom Fest", album.findViewById<View>(R.id.vAlbumInfoHeader).findViewById<TextView>(R.id.tvText).text.toString())
            assertEquals(3, album.findViewById<GridView>(R.id.gvPhotoAlbumGallery).adapter.count)
            // the drawn screen: the album's name stands out from its bar
            val screen = album.window.decorView
            // The class's NATIVE graphics mode makes this draw produce real pixels, not a blank
            // bitmap.
            val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { screen.draw(Canvas(it)) }
            // single() fails unless exactly one view in the window shows the album's name.
            val title = ArrayList<View>().also { screen.findViewsWithText(it, "Sommerfest", View.FIND_VIEWS_WITH_TEXT) }.single()
            val at = IntArray(2).also { title.getLocationInWindow(it) }
            // The bar's colour is sampled in the window's right-most column, level with the
            // title's vertical centre, where no title text lies.
            val bar = Color.luminance(shot.getPixel(screen.width - 1, at[1] + title.height / 2))
            // Each index maps to a pixel of the title's box: with a title 100 pixels wide, index
            // 250 is column 50 and row 2 from the title's top-left corner.
            val text = (0 until title.width * title.height).map { Color.luminance(shot.getPixel(at[0] + it % title.width, at[1] + it / title.width)) }
            // Only the title pixel that contrasts most is counted, so one text pixel is enough:
            // luminance 1.0 on a bar of 0.0 gives 1.05 / 0.05 = 21, while equal luminances give 1.
            val contrast = text.maxOf { (maxOf(it, bar) + 0.05) / (minOf(it, bar) + 0.05) }
            assertTrue("title contrast $contrast", contrast >= 4.5)
        }
        // an album the device doesn't know opens nothing
        EventBus.getInstance().post(OnSelectAlbumEvent("8"))
        // Null here means the event for the unknown id started no activity at all.
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
