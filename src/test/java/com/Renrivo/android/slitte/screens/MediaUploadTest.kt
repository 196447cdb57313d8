/*
 * Tests MediaUploadHelper.uploadMedia against both hosts at once, using one photo file and one
 * video file written to the cache directory. The helper reports progress through one callback and
 * ends through another. The final callback gives the links in the same order as the input files,
 * together with any files that were not uploaded. A latch holds the test thread until that
 * callback runs.
 */
package com.Renrivo.android.slitte.screens

import com.Renrivo.android.slitte.ar.MediaUploadHelper
import com.Renrivo.android.slitte.login.LoginHost
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A photo goes to the image host, a video to the video host; both come back as links that serve what was sent. */
@RunWith(RobolectricTestRunner::class)
class MediaUploadTest {
    @After
    fun forget() = LoginHost.reset()

    @Test
    fun uploadsPhotoAndVideoToTheirHosts() {
        // Uploading needs a logged-in account, and the @After reset logs it out again.
        assertTrue(LoginHost.login(LoginHost.ANNA))
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val photo = File(dir, "scene.jpeg").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        val video = File(dir, "scene.mp4").apply { writeBytes(ByteArray(3000) { (it * 7).toByte() }) }
        // This holds the last progress pair reported, as (sent, total).
        var progress = 0L to 0L
        var links = ArrayList<String>()
        var remaining = ArrayList<File>()
        // The final callback comes from another thread, so the test waits on this latch with a 30
        // s limit.
        val done = CountDownLatch(1)

        MediaUploadHelper.uploadMedia(arrayListOf(photo, video), { sent, total -> progress = sent to total }) { l, r ->
            links = l; remaining = r; done.countDown()
        }
        assertTrue(done.await(30, TimeUnit.SECONDS))

        // An empty list of remaining files means both uploads succeeded.
        assertEquals(emptyList<File>(), remaining)
        // The total is 5000 photo bytes plus 3000 video bytes, 8000 in all, and the last report
        // shows all of it sent.
        assertEquals(8000L to 8000L, progress)
        assertEquals(2, links.size)
        // The first link belongs to the photo and the second to the video, matching the order of
        // the input list.
        assertTrue(links[0], links[0].startsWith("https://api.image-host.example/image/"))
        assertTrue(links[1], links[1].startsWith("https://streaming.video-host.example/Video/"))
        // Reading each link back must return exactly the bytes that were sent.
        assertArrayEquals(photo.readBytes(), URL(links[0]).readBytes())
        assertArrayEquals(video.readBytes(), URL(links[1]).readBytes())
    }
}
