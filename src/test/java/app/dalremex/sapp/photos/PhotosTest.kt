/*
 * Checks the Photos screen and PhotoRepository against a MediaStore provider whose rows hold plain
 * ContentValues and whose bytes come from files in the cache directory. Each test inserts photos
 * through the resolver, and photo writes "image <id>" into the row's file, so any shared copy
 * shows which row was sent. Tests then either read albums from app.container.photos.load() or
 * drive the Compose UI. Shares are checked by taking the next started activity and reading the
 * file its EXTRA_STREAM names under cacheDir/share. setUp clears FileProvider's static path cache,
 * grants READ_MEDIA_IMAGES, registers the provider and sets the default SMS package before each
 * test.
 */
package app.dalremex.sapp.photos

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns
import android.provider.MediaStore.AUTHORITY
import android.provider.MediaStore.Images.Media
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.FileProvider
import androidx.core.content.contentValuesOf
import androidx.test.core.app.ApplicationProvider
import app.dalremex.sapp.SappApp
import app.dalremex.sapp.data.db.ContactEntity
import app.dalremex.sapp.launchApp
import app.dalremex.sapp.service.CallActions
import app.dalremex.sapp.stopAppScope
import app.dalremex.sapp.tap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony.ShadowSms
import java.io.File

/** Where the stand-in MediaStore keeps the bytes of the row [uri]. */
private fun mediaFile(uri: Uri) = File(ApplicationProvider.getApplicationContext<SappApp>().cacheDir, "media-${uri.lastPathSegment}")

/**
 * MediaStore stand-in: rows inserted through the resolver come back to PhotoRepository's query,
 * and their bytes are served from real files through [openFile], as a phone's MediaStore does.
 */
private class FakeMediaStore : ContentProvider() {
    // A row's position plus one is its _ID, so ids start at 1 in insertion order.
    private val rows = mutableListOf<ContentValues>()
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/jpeg"
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The id is set before the row is added: the first insert gets 1, the second 2.
        rows += ContentValues(values).apply { put(BaseColumns._ID, rows.size + 1L) }
        // After the add, the size equals the new row's id.
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }
    // Selection, arguments and sort are ignored, so every row comes back in insertion order and
    // any ordering is up to the repository. The projection must be non-null.
    override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply { rows.forEach { r -> addRow(projection!!.map { r.get(it) }) } }
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    // Serves the file named by the URI's last segment, read-only.
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(mediaFile(uri), ParcelFileDescriptor.MODE_READ_ONLY)
}

@RunWith(RobolectricTestRunner::class)
class PhotosTest {
    @After fun stopApp() = stopAppScope()
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<SappApp>()
    /**
     * The base time in milliseconds that every dated photo is offset from.
     */
    private val t = 1_700_000_000_000L

    @Before fun setUp() {
        // FileProvider's path cache is a static, bound to the first test's cache directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        shadowOf(app as Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Created under MediaStore's authority, so Media.EXTERNAL_CONTENT_URI resolves to this
        // provider.
        Robolectric.buildContentProvider(FakeMediaStore::class.java).create(AUTHORITY)
        // The package sharePhoto targets when WhatsApp is not installed.
        ShadowSms.setDefaultSmsPackage("com.android.messaging")
    }

    /**
     * DATE_TAKEN is in milliseconds but DATE_ADDED in seconds, and the app scales the latter, as
     * aPhotoWithoutDateTakenIsDatedWhenAdded shows.
     */
    private fun photo(path: String, bucket: String, taken: Long, addedSeconds: Long = 0): Uri =
        app.contentResolver.insert(
            Media.EXTERNAL_CONTENT_URI,
            contentValuesOf(Media.RELATIVE_PATH to path, Media.BUCKET_DISPLAY_NAME to bucket,
                Media.DATE_TAKEN to taken, Media.DATE_ADDED to addedSeconds),
        )!!.also { uri -> mediaFile(uri).writeText("image ${uri.lastPathSegment}") }

    /**
     * Makes the package manager report WhatsApp as installed.
     */
    private fun installWhatsApp() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })

    /**
     * Counts the grid tiles that are on screen.
     */
    private fun tiles() = compose.onAllNodesWithContentDescription("l'ouvrir en grand", substring = true)
        .fetchSemanticsNodes().size

    private fun sentIntent(): Intent {
        // Waits up to five seconds, then nextStartedActivity consumes the intent, so a second call
        // sees the following one.
        compose.waitUntil(5_000) { shadowOf(app as Application).peekNextStartedActivity() != null }
        return shadowOf(app as Application).nextStartedActivity
    }

    private fun sharedText(intent: Intent): String {
        val stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Shared through the app's own FileProvider authority. The copy is stored under
        // cacheDir/share by the URI's last segment.
        assertEquals("app.dalremex.sapp.files", stream.authority)
        return File(app.cacheDir, "share/${stream.lastPathSegment}").readText()
    }

    @Test
    fun photosShownInTabsOpenedBrowsedAndSentToAFavourite() {
        // Two camera photos and one WhatsApp photo: "Mes photos" shows 2 tiles and "Reçues" shows
        // 1.
        photo("DCIM/Camera/", "Camera", t)
        photo("DCIM/Camera/", "Camera", t + 2_000)
        photo("Pictures/WhatsApp/", "WhatsApp Images", t + 1_000)
        // Marie is the contact expected among the favourites to send to.
        runBlocking { app.container.database.contactDao().insert(ContactEntity(name = "Marie", phone = "+33 6 12 34 56 78")) }
        installWhatsApp()
        launchApp().use { scenario ->
            compose.tap(compose.onNodeWithText("Photos"))
            compose.waitUntil(5_000) { tiles() == 2 }
            compose.tap(compose.onNodeWithContentDescription("Afficher : Reçues"))
            compose.waitUntil(5_000) { tiles() == 1 }
            compose.tap(compose.onNodeWithContentDescription("Afficher : Mes photos"))
            compose.waitUntil(5_000) { tiles() == 2 }
            // Photo 1 is the newest camera picture (t + 2 000, row 2).
            compose.tap(compose.onNodeWithContentDescription("Photo 1 : l'ouvrir en grand"))
            compose.onNodeWithText("Photo 1 sur 2").assertExists()
            compose.tap(compose.onNodeWithText("Suivante", useUnmergedTree = true))
            compose.onNodeWithText("Photo 2 sur 2").assertExists()
            compose.tap(compose.onNodeWithText("Envoyer à…", useUnmergedTree = true))
            // The favourites come from Room on their own thread.
            compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Envoyer la photo à Marie").fetchSemanticsNodes().isNotEmpty() }
            compose.tap(compose.onNodeWithContentDescription("Envoyer la photo à Marie"))
            compose.onNodeWithText("WhatsApp va s'ouvrir", substring = true, useUnmergedTree = true).assertExists()
            compose.tap(compose.onNodeWithText("OUI, envoyer", useUnmergedTree = true))
            val share = sentIntent()
            assertEquals(Intent.ACTION_SEND, share.action)
            assertEquals("com.whatsapp", share.`package`)
            // The jid is the number's digits without the plus or spaces, followed by the WhatsApp
            // suffix.
            assertEquals("33612345678@s.whatsapp.net", share.getStringExtra("jid"))
            // Photo 2 of "Mes photos", newest first, is the older camera picture, row 1.
            assertEquals("image 1", sharedText(share))
            // Back closes the viewer onto the grid.
            scenario.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            compose.waitUntil(5_000) { tiles() == 2 }
        }
    }

    @Test
    fun albumsSortCameraAndReceivedByPathAndBucketNewestFirst() {
        val camera = photo("DCIM/Camera/", "Camera", t + 5)
        photo("DCIM/Screenshots/", "Screenshots", t + 6)
        val cameraBucket = photo("Pictures/", "Camera", t + 4)
        val dcimWhatsApp = photo("DCIM/WhatsApp/", "WhatsApp", t + 3)
        val whatsApp = photo("Android/media/com.whatsapp/WhatsApp/Media/", "WhatsApp Images", t + 2)
        val downloads = photo("Pictures/", "Downloads", t + 7)
        val bluetooth = photo("Bluetooth/", "Bluetooth", t + 1)
        photo("Pictures/Instagram/", "Instagram", t + 8)
        // Screenshots and Instagram fall in neither album. DCIM/WhatsApp and a "Camera" bucket
        // outside DCIM count as mine. Each list is newest first: mine t+5, t+4, t+3, and received
        // t+7, t+2, t+1.
        val albums = runBlocking { app.container.photos.load() }
        assertEquals(listOf(camera, cameraBucket, dcimWhatsApp), albums.mine.map { it.uri })
        assertEquals(listOf(downloads, whatsApp, bluetooth), albums.received.map { it.uri })
    }

    @Test
    fun aPhotoWithoutDateTakenIsDatedWhenAdded() {
        photo("DCIM/Camera/", "Camera", t)
        // DATE_TAKEN is 0, and the added time is t/1000 + 60 = 1 700 000 060 s, which gives t + 60
        // 000 ms, newer than the first photo.
        val undated = photo("DCIM/Camera/", "Camera", 0, addedSeconds = t / 1000 + 60)
        val mine = runBlocking { app.container.photos.load() }.mine
        assertEquals(undated, mine.first().uri)
        assertEquals(t + 60_000, mine.first().date)
    }

    @Test
    fun slideshowAdvancesEveryFiveSecondsAndWraps() {
        photo("DCIM/Camera/", "Camera", t)
        photo("DCIM/Camera/", "Camera", t + 1)
        launchApp().use {
            compose.tap(compose.onNodeWithText("Photos"))
            compose.waitUntil(5_000) { tiles() == 2 }
            compose.tap(compose.onNodeWithText("Regarder en diaporama", useUnmergedTree = true))
            compose.onNodeWithText("Photo 1 sur 2").assertExists()
            // Moves the Compose clock just past five seconds. Two steps take photo 1 to 2 and back
            // to 1.
            compose.mainClock.advanceTimeBy(5_100)
            compose.onNodeWithText("Photo 2 sur 2").assertExists()
            compose.mainClock.advanceTimeBy(5_100)
            compose.onNodeWithText("Photo 1 sur 2").assertExists()
            compose.tap(compose.onNodeWithText("Arrêter le diaporama", useUnmergedTree = true))
            // Stopping leaves the viewer open, with its Suivante button.
            compose.onNodeWithText("Suivante", useUnmergedTree = true).assertExists()
        }
    }

    @Test
    fun sharedPhotoGoesToWhatsAppChatWhenInstalledElseToTheSmsApp() {
        val uri = photo("DCIM/Camera/", "Camera", t)
        val marie = ContactEntity(name = "Marie", phone = "+33 6 12 34 56 78")
        // WhatsApp is not installed yet, so the photo goes to the default SMS package, with the
        // raw phone number and a read grant on the stream.
        runBlocking { CallActions.sharePhoto(app, uri, marie) }
        val sms = sentIntent()
        assertEquals("com.android.messaging", sms.`package`)
        assertEquals("+33 6 12 34 56 78", sms.getStringExtra("address"))
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, sms.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertEquals("image 1", sharedText(sms))

        // Once WhatsApp is installed, the same photo goes to Marie's WhatsApp chat instead.
        installWhatsApp()
        runBlocking { CallActions.sharePhoto(app, uri, marie) }
        val whatsApp = sentIntent()
        assertEquals("com.whatsapp", whatsApp.`package`)
        assertEquals("33612345678@s.whatsapp.net", whatsApp.getStringExtra("jid"))
        assertEquals("image 1", sharedText(whatsApp))
    }
}
