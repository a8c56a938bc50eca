/*
 * Tests the settings repositories and one view model without any screen: favourites, quick
 * replies, stored settings and corner photos. `until` idles the main looper between checks, so
 * work posted there can finish before the result is read.
 */
package app.dalremex.sapp.settings

import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.test.core.app.ApplicationProvider
import app.dalremex.sapp.SappApp
import app.dalremex.sapp.data.db.ContactEntity
import app.dalremex.sapp.data.settings.CornerMode
import app.dalremex.sapp.data.settings.HomeMessageType
import app.dalremex.sapp.stopAppScope
import app.dalremex.sapp.ui.family.HomeLookViewModel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    @After fun stopApp() = stopAppScope()
    private val app = ApplicationProvider.getApplicationContext<SappApp>()
    /**
     * Read once when the test object is built, unlike the getters in the screen tests.
     */
    private val container = app.container

    private fun until(done: () -> Boolean) {
        // Up to 500 rounds of idling the main looper, checking and sleeping 10 ms, about five
        // seconds in all, before it fails.
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    /** The settings store outlives one test in this JVM: put back what these tests change. */
    @After fun restoreSettings() = runBlocking<Unit> {
        with(container.settings) { setTtsEngine(null); setTtsRate(0.9f); setCornerMode(CornerMode.NONE); setCornerPhotos(emptyList()); setHomeMessage("", HomeMessageType.NOTE) }
    }

    @Test
    fun favouritesStopAtEightKeepOneEmergencyAndMoveWithinTheEnds() = runBlocking<Unit> {
        // PickerProvider, from SettingsScreensTest, answers data row 1 with a name, a number and a
        // photo.
        Robolectric.setupContentProvider(PickerProvider::class.java, ContactsContract.AUTHORITY)
        val contacts = container.contacts
        val dao = container.database.contactDao()
        // Seven favourites at positions 0 to 6 leave one of the eight places free.
        repeat(7) { dao.insert(ContactEntity(name = "Ami $it", phone = "0600000$it", position = it)) }
        val marie = Uri.withAppendedPath(Phone.CONTENT_URI, "1")
        assertNotNull(contacts.addFromPicker(marie))
        // Adding the same row again, with eight favourites now stored, returns null and adds
        // nothing.
        assertNull(contacts.addFromPicker(marie))
        assertEquals(8, dao.count())

        val all = contacts.all()
        // Marking a second contact as the emergency one clears the first.
        contacts.save(all[0].copy(isEmergency = true))
        contacts.save(all[3].copy(isEmergency = true))
        assertEquals(listOf(all[3].id), contacts.all().filter { it.isEmergency }.map { it.id })

        val ids = all.map { it.id }
        // Moving the first contact up or the last one down changes nothing.
        contacts.move(ids.first(), up = true)
        contacts.move(ids.last(), up = false)
        assertEquals(ids, contacts.all().map { it.id })
        contacts.move(ids.last(), up = true)
        // Moving the last contact up swaps it with the one before it, giving ids 0 to 5, then id
        // 7, then id 6.
        assertEquals(ids.dropLast(2) + ids.last() + ids[6], contacts.all().map { it.id })
    }

    @Test
    fun repliesIgnoreBlankAndDefaultsAreSeededOnlyOnce() = runBlocking<Unit> {
        val replies = container.quickReplies
        // Waits for the seeding done at start, so the default replies cannot come back after the
        // deletion below.
        until { runBlocking { container.settings.areRepliesSeeded() } }
        replies.all.first().forEach { replies.delete(it) }
        // A blank reply is skipped, and a padded one is trimmed to Merci.
        replies.add("   ")
        replies.add("  Merci  ")
        assertEquals(listOf("Merci"), replies.all.first().map { it.text })
        replies.delete(replies.all.first().single())
        // The defaults are seeded only once, so this adds nothing to the empty list.
        replies.seedIfNeeded()
        assertEquals(emptyList<String>(), replies.all.first().map { it.text })
    }

    @Test
    fun settingsRoundTripWithRateClampAndEngineResettingVoice() = runBlocking<Unit> {
        val settings = container.settings
        // The rate is clamped to 0.5..1.5: 2 becomes 1.5, 0.1 becomes 0.5 and 1.2 stays as it is.
        assertEquals(listOf(1.5f, 0.5f, 1.2f), listOf(2f, 0.1f, 1.2f).map { settings.setTtsRate(it); settings.current().ttsRate })
        settings.setTtsVoice("fr-fr-x-1")
        assertEquals("fr-fr-x-1", settings.current().ttsVoice)
        // Choosing an engine resets the voice to null.
        settings.setTtsEngine("com.example.tts")
        assertEquals("com.example.tts" to null, settings.current().let { it.ttsEngine to it.ttsVoice })
        settings.setCornerMode(CornerMode.PHOTO)
        settings.setCornerPhotos(listOf("/a.jpg", "/b.jpg"))
        // The message is stored trimmed.
        settings.setHomeMessage("  Bisous  ", HomeMessageType.REMINDER)
        val s = settings.current()
        assertEquals(CornerMode.PHOTO to listOf("/a.jpg", "/b.jpg"), s.cornerMode to s.cornerPhotos)
        assertEquals("Bisous" to HomeMessageType.REMINDER, s.homeMessage to s.homeMessageType)
    }

    @Test
    fun cornerPhotosKeepTheThirtyLatestAndSkipUnreadable() {
        runBlocking { container.settings.setCornerPhotos(emptyList()) }
        val vm = HomeLookViewModel(app)
        // Each file holds its own name, so a copy can be told apart by reading it.
        val uris = (0 until 35).map { i -> Uri.fromFile(File(app.cacheDir, "p$i.jpg").apply { writeText("p$i") }) }
        // An unreadable file sits between p19 and p20; it is skipped, and the last 30 readable
        // photos, p5 to p34, are kept.
        vm.addPhotos(uris.take(20) + Uri.fromFile(File(app.cacheDir, "missing.jpg")) + uris.drop(20))
        until { runBlocking { container.settings.current() }.cornerPhotos.isNotEmpty() }
        val kept = runBlocking { container.settings.current() }.cornerPhotos
        assertEquals((5 until 35).map { "p$it" }, kept.map { File(it).readText() })
        // Every kept path points at a copy under the accueil folder of the app's files.
        assertTrue(kept.all { it.startsWith(File(app.filesDir, "accueil").path) })
        // The five photos left out keep no file in the app's storage.
        until { File(app.filesDir, "accueil").list()!!.size == 30 }
    }
}
