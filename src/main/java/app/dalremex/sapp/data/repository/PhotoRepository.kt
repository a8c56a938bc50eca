/*
 * Collects device images into two lists, the user's own camera photos and photos received from
 * elsewhere, working on the IO dispatcher. load fills shared mutable lists from MediaStore first,
 * then appends MMS image parts to the received list, and sorts both lists newest first. Each
 * source is checked against its own permission and wrapped in runCatching, so a missing permission
 * or a failing query gives fewer items instead of an exception.
 */
package app.dalremex.sapp.data.repository

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import app.dalremex.sapp.util.Perms
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PhotoRepository(private val context: Context) {

    /**
     * These are matched as substrings of the lowercased path and bucket, so a bucket named
     * "Downloads" matches "download".
     */
    private val receivedKeywords =
        listOf("whatsapp", "download", "bluetooth", "telegram", "signal", "messenger", "messages", "mms", "received")

    /**
     * Sorting runs only after both sources are loaded, so MMS items interleave with MediaStore
     * items by date. With neither permission granted, both lists come back empty.
     */
    suspend fun load(): PhotoAlbums = withContext(Dispatchers.IO) {
        val mine = mutableListOf<PhotoItem>()
        val received = mutableListOf<PhotoItem>()
        if (Perms.photosGranted(context)) loadMediaStore(mine, received)
        if (Perms.granted(context, Manifest.permission.READ_SMS)) loadMms(received)
        PhotoAlbums(mine.sortedByDescending { it.date }, received.sortedByDescending { it.date })
    }

    private fun loadMediaStore(mine: MutableList<PhotoItem>, received: MutableList<PhotoItem>) {
        val proj = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Images.Media.RELATIVE_PATH else MediaStore.Images.Media.DATA
        )
        runCatching {
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                proj, null, null, "${MediaStore.Images.Media.DATE_ADDED} DESC"
            )?.use { c ->
                while (c.moveToNext()) {
                    // Column indexes follow the order of proj.
                    val id = c.getLong(0)
                    val taken = c.getLong(1)
                    // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, so this scales to
                    // match: 1700000000 becomes 1700000000000.
                    val added = c.getLong(2) * 1000
                    val bucket = (c.getString(3) ?: "").lowercase()
                    val path = (c.getString(4) ?: "").lowercase()
                    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                    // A taken value of 0 or less, meaning unknown, falls back to the added time.
                    val item = PhotoItem(uri, if (taken > 0) taken else added)
                    when {
                        // Since && binds tighter than ||, a path under dcim/ without "screenshot",
                        // or any image in the "camera" bucket, counts as mine. This branch is
                        // tested first, and images matching neither branch are dropped.
                        path.contains("dcim/") && !path.contains("screenshot") || bucket == "camera" -> mine.add(item)
                        receivedKeywords.any { path.contains(it) || bucket.contains(it) } -> received.add(item)
                    }
                }
            }
        }
    }

    private fun loadMms(received: MutableList<PhotoItem>) {
        runCatching {
            // Map message id -> date
            val dates = HashMap<Long, Long>()
            // The MMS date is in seconds and is scaled to milliseconds so it compares with the
            // MediaStore dates.
            context.contentResolver.query(
                Uri.parse("content://mms"),
                arrayOf("_id", "date"), null, null, null
            )?.use { c ->
                while (c.moveToNext()) dates[c.getLong(0)] = c.getLong(1) * 1000
            }
            context.contentResolver.query(
                Uri.parse("content://mms/part"),
                arrayOf("_id", "mid", "ct"),
                "ct LIKE 'image/%'", null, null
            )?.use { c ->
                var count = 0
                // At most 300 image parts are read.
                while (c.moveToNext() && count < 300) {
                    count++
                    val partId = c.getLong(0)
                    val mid = c.getLong(1)
                    // A part whose message id has no entry in dates gets 0, so it sorts last.
                    received.add(PhotoItem(Uri.parse("content://mms/part/$partId"), dates[mid] ?: 0L))
                }
            }
        }
    }
}
