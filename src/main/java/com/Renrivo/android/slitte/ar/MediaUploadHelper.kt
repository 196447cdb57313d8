/*
 * Uploads a list of media files one after another on a background thread. Files ending in ".jpeg"
 * go to the image service as a raw body, and every other file goes to the video service as a
 * multipart form; both requests carry the login web token as a bearer header. Each request body
 * streams its file in chunks and reports the bytes sent so far. uploadMedia adds those bytes to
 * the size of files already uploaded, so the caller sees progress against the total size of the
 * batch. A companion flag drops calls made while a batch is running, and when the loop ends
 * onResult receives the links collected and the files left unsent.
 */
package com.Renrivo.android.slitte.ar

import com.Renrivo.android.slitte.manager.LoginManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.renrivo.utilities.logger.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.internal.Util
import okio.BufferedSink
import okio.Okio
import okio.Source

class MediaUploadHelper {
    companion object {
        private val TAG: String = MediaUploadHelper::class.java.name

        private const val UPLOAD_IMAGE_URL = "https://api.image-host.example/image"
        private const val UPLOAD_VIDEO_URL = "https://streaming.video-host.example/Video"

        /**
         * This is read on each access, so every request uses the token current at that moment.
         */
        private val webToken: String?
            get() = LoginManager.getInstance()?.webToken

        /**
         * The one-minute write timeout covers sending the request body; the other timeouts keep
         * the OkHttp defaults.
         */
        private val okHttpClient = OkHttpClient.Builder().writeTimeout(1L, TimeUnit.MINUTES).build()
        private val gson = Gson()

        /**
         * The flag is set before the worker thread starts and cleared after the loop. A call made
         * while a batch runs returns at once and invokes neither callback.
         */
        private var isUploading = false

        fun uploadMedia(files: ArrayList<File>,
                        onProgress: (Long, Long) -> Unit,
                        onResult: (links: ArrayList<String>, remaining: ArrayList<File>) -> Unit) {
            if (isUploading) {
                return
            }
            isUploading = true

            thread {
                val links = arrayListOf<String>()
                // This copies the input, and files are removed as they succeed, so what remains
                // are the files that returned null or threw.
                val remaining = ArrayList(files)

                // The total is taken once, up front. For example, with files of 3 MB and 5 MB the
                // total is 8 MB, and during the second upload progress reports 3 MB plus the bytes
                // sent so far.
                val allBytesSize = getSizeInBytes(remaining)
                var uploadedBytes = 0L

                files.forEach { file ->
                    try {
                        // uploadedBytes grows only after a file succeeds. A failed file's bytes
                        // are therefore never added, and progress drops back when the next file
                        // starts.
                        val onFileProgress = { transferredBytes: Long ->
                            onProgress(uploadedBytes + transferredBytes, allBytesSize)
                        }

                        // Only a ".jpeg" suffix, in any letter case, picks the image path; ".jpg",
                        // ".png" and all other names take the video path.
                        val result = when (file.name.endsWith(".jpeg", ignoreCase = true)) {
                            true -> uploadImage(file, onFileProgress)

                            else -> uploadVideo(file, onFileProgress)
                        }

                        if (result != null) {
                            remaining.remove(file)

                            links.add(result.url)

                            // The length is read again here, so it matches its share of
                            // allBytesSize only if the file is unchanged.
                            uploadedBytes += file.length()
                        }
                    } catch (exception: Exception) {
                        // Anything the upload functions do not catch is logged here, and the loop
                        // moves on to the next file.
                        Log.e(TAG, exception, "Unknown exception during upload")
                    }
                }

                // The flag is cleared before onResult, so the callback can start a new batch.
                isUploading = false

                // Both callbacks run on the worker thread, not on the caller's thread.
                onResult(links, remaining)
            }
        }

        /**
         * Uploads the provided image file to the image service.
         */
        internal fun uploadImage(
                file: File,
                progressListener: (transferredBytes: Long) -> Unit): MediaUploadResult? =
                try {
                    val request =
                            Request.Builder().url(UPLOAD_IMAGE_URL).post(CountingFileRequestBody(file, progressListener))
                                    .header("Authorization", "Bearer $webToken").header("Content-Type", "image/*")
                                    .build()

                    val response = okHttpClient.newCall(request).execute()

                    // Only a status of exactly 200 counts as success; any other code, other 2xx
                    // codes included, gives null.
                    if (response.code() == 200) {
                        val reader = response.body()?.string() ?: return null

                        val json = gson.fromJson(reader, JsonObject::class.java)

                        // The link joins the response's "base" and "key" strings. If either field
                        // is absent, asString throws, which reaches uploadMedia's catch.
                        ImageResult(json["base"].asString, json["key"].asString)
                    } else null
                } catch (e: IOException) {
                    Log.d(TAG, e, "Failed to upload image!")

                    null
                } catch (e: JsonParseException) {
                    Log.e(TAG, e, "Received malformed image result.")

                    null
                }

        /**
         * Uploads the provided video file to the video streaming service.
         */
        internal fun uploadVideo(
                file: File,
                progressListener: (transferredBytes: Long) -> Unit
        ): MediaUploadResult? =
                try {
                    // The file goes in the "files" part, and the form also carries
                    // "disableIntercom" set to "true".
                    val body = MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("files", file.name, CountingFileRequestBody(file, progressListener))
                            .addFormDataPart("disableIntercom", "true").build()

                    val request = Request.Builder().url(UPLOAD_VIDEO_URL).header("Authorization", "Bearer $webToken")
                            .addHeader("Content-Type", "multipart/form-data").post(body).build()

                    val response = okHttpClient.newCall(request).execute()

                    // The video service signals success with 202. Its body is a JSON array, and
                    // only the first element's url is used; an empty array makes get(0) throw into
                    // uploadMedia's catch.
                    if (response.code() == 202) {
                        val reader = response.body()?.string() ?: return null

                        // The anonymous TypeToken subclass keeps the generic element type so Gson
                        // can build MediaUploadResult items.
                        val type = object: TypeToken<ArrayList<MediaUploadResult>>() {}.type
                        val results = gson.fromJson<ArrayList<MediaUploadResult>>(reader, type)

                        results?.get(0)
                    } else null
                } catch (e: IOException) {
                    Log.d(TAG, "Failed to upload video!")

                    null
                } catch (e: JsonParseException) {
                    Log.e(TAG, "Received malformed video result(s).")

                    null
                }

        /**
         * Returns the combined size of all provided [files] in megabytes.
         */
        fun getSizeInMegaBytes(files: List<File>): Double {
            return convertToMB(getSizeInBytes(files))
        }

        /**
         * Returns the combined size of all provided [files] in bytes as a long.
         */
        fun getSizeInBytes(files: List<File>): Long {
            // An empty list gives 0. A path that does not exist adds 0, because File.length
            // returns 0 for it.
            if (files.isEmpty()) return 0

            return files.sumOf { it.length() }
        }

        /**
         * 1048576 is 1024 × 1024, so 5,242,880 bytes give 5.0.
         */
        fun convertToMB(bytes: Long) = bytes.toDouble() / 1048576

        open class MediaUploadResult(val url: String)

        /**
         * The url is base and key joined by a slash; for example, base "b" and key "k" give "b/k".
         */
        data class ImageResult(private val base: String, private val key: String): MediaUploadResult("$base/$key")

        private class CountingFileRequestBody(private val file: File,
                private val progressListener: (transferredBytes: Long) -> Unit) : RequestBody() {

            /**
             * Returning null adds no content type from the body, leaving the request headers to
             * set one.
             */
            override fun contentType(): MediaType? = null

            override fun contentLength() = file.length()

            /**
             * The file is copied into the sink 2048 bytes at a time, with a flush after each
             * chunk, so the running total passed to the listener counts bytes already pushed out.
             * The source is closed in the finally block even when reading or writing throws.
             */
            override fun writeTo(sink: BufferedSink) {
                var source: Source? = null

                try {
                    source = Okio.source(file)

                    var total = 0L

                    while (true) {
                        val read = source.read(sink.buffer(), 2048L)

                        if (read == -1L) break

                        total += read

                        sink.flush()

                        progressListener(total)
                    }
                } finally {
                    Util.closeQuietly(source)
                }
            }
        }
    }
}
