package com.Renrivo.android.slitte.screens

import android.database.sqlite.SQLiteDatabase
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The album-selection event opens the album (by id or by name) with its images from the device's database. */
@RunWith(RobolectricTestRunner::class)
class PhotoAlbumTest {
    @Test
    fun albumSelectionOpensTheAlbumWithItsImages() {
        val main = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        // the site's album as the device keeps it
        assertNull(DBAlbumsManager.getInstance().getAlbum(7))
        val app = RuntimeEnvironment.getApplication()
        SQLiteDatabase.openDatabase(app.getDatabasePath("renrivo.db").path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            db.execSQL("INSERT INTO albums (id, name, description) VALUES (?, ?, ?)", arrayOf<Any>(7, "Sommerfest", "Bilder vom Fest"))
            for (i in 0 until 3)
                db.execSQL("INSERT INTO album_images (album_id, position, url) VALUES (?, ?, ?)", arrayOf<Any>(7, i, "https://cdn.app.example/albums/7/$i.jpg"))
        }
        while (shadowOf(main).nextStartedActivity != null) { /* what the start opened */ }

        for (selected in listOf("7", "Sommerfest")) {
            EventBus.getInstance().post(OnSelectAlbumEvent(selected))
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(selected, PhotoAlbumImagesActivity::class.java.name, intent?.component?.className)
            val album = Robolectric.buildActivity(PhotoAlbumImagesActivity::class.java, intent).setup().get()
            assertEquals("Sommerfest", album.supportActionBar!!.title)
            assertEquals(View.VISIBLE, album.findViewById<View>(R.id.vAlbumInfoHeader).visibility)
            assertEquals("Bilder vom Fest", album.findViewById<View>(R.id.vAlbumInfoHeader).findViewById<TextView>(R.id.tvText).text.toString())
            assertEquals(3, album.findViewById<GridView>(R.id.gvPhotoAlbumGallery).adapter.count)
        }
        // an album the device doesn't know opens nothing
        EventBus.getInstance().post(OnSelectAlbumEvent("8"))
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
