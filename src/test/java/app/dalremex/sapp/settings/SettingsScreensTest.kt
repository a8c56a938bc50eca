/*
 * Drives the family settings screens from the app's start and checks both what is shown and what
 * the repositories store. PickerProvider answers the contacts picker's rows, and `answer` returns
 * a result to the activity the app started for one. `tap`, `type` and `waitFor` find nodes by
 * description or by field text and wait up to five seconds. The tests cover favourites, quick
 * replies, ring and voice, the permission rows, and the home photo and message.
 */
package app.dalremex.sapp.settings

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.*
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.MediaStore
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.dalremex.sapp.MainActivity
import app.dalremex.sapp.SappApp
import app.dalremex.sapp.data.db.ContactEntity
import app.dalremex.sapp.data.settings.CornerMode
import app.dalremex.sapp.data.settings.HomeMessageType
import app.dalremex.sapp.launchApp
import app.dalremex.sapp.shownTexts
import app.dalremex.sapp.stopAppScope
import app.dalremex.sapp.tap
import app.dalremex.sapp.util.Perms
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Contacts picker stand-in: data row 1 is Marie with a number and a photo; any other row is missing. */
class PickerProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Only data row 1 gets a row, holding a name, a number and a photo URI in that order; a
     * projection of any other width makes MatrixCursor throw. The photo file is written again on
     * each matching query.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply {
        if (uri.lastPathSegment == "1") addRow(arrayOf("Marie Dupont", "06 12 34 56 78", Uri.fromFile(photo("marie", "M")).toString()))
    }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/**
 * Top-level helpers, so PickerProvider, which has no test instance, can reach the application and
 * write photos.
 */
private fun app() = ApplicationProvider.getApplicationContext<SappApp>()
/**
 * The file's text marks it, so a copy kept elsewhere can be recognised by reading it back.
 */
private fun photo(name: String, content: String) = File(app().cacheDir, "$name.jpg").apply { writeText(content) }

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    @After fun stopApp() = stopAppScope()
    @get:Rule val compose = createEmptyComposeRule()
    private val container get() = app().container

    /** The settings store outlives one test in this JVM: put back what these tests change. */
    @After fun restoreSettings() = runBlocking<Unit> {
        with(container.settings) { setRing(true); setAnnounce(true); setCornerMode(CornerMode.NONE); setCornerPhotos(emptyList()) }
    }

    // Taps like a person: past the app-wide tap debounce, scrolled into view.
    private fun tap(description: String, index: Int = 0, scroll: Boolean = true) {
        // Matches descriptions exactly, and waits until at least index + 1 such nodes exist before
        // tapping the one at index.
        until { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().size > index }
        compose.tap(compose.onAllNodesWithContentDescription(description)[index], scroll)
    }

    private fun type(label: String, text: String) {
        // A text field is the node with a SetText action whose text, label included, contains
        // `label`.
        val field = hasSetTextAction() and hasText(label, substring = true)
        until { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        // Replaces the whole content rather than appending to it.
        compose.onNode(field).performScrollTo().performTextReplacement(text)
    }

    private fun until(done: () -> Boolean) = compose.waitUntil(5_000, done)

    /**
     * On timeout, it fails with every shown text in the message, so a miss can be read from the
     * log.
     */
    private fun waitFor(what: String) = try {
        until { compose.shows(what) }
    } catch (e: Throwable) {
        throw AssertionError("no \"$what\" in ${compose.shownTexts()}", e)
    }

    private fun ComposeTestRule.shows(what: String) = shownTexts().any { what in it }

    private fun openSettings(item: String) = tap("Réglages, pour les proches").also { tap(item) }

    // Answers the activity started for a result; gives back the intent it started.
    private fun answer(scenario: ActivityScenario<MainActivity>, data: Intent): Intent {
        // nextStartedActivityForResult takes the app's pending request, and receiveResult answers
        // it with RESULT_OK and `data`, which reaches the app's result callback.
        lateinit var started: Intent
        scenario.onActivity { started = shadowOf(it).nextStartedActivityForResult.intent; shadowOf(it).receiveResult(started, Activity.RESULT_OK, data) }
        return started
    }

    @Test
    fun favouritesAddFromPickerEditWithSaveChecksMoveAndRemove() {
        Robolectric.setupContentProvider(PickerProvider::class.java, ContactsContract.AUTHORITY)
        val dao = container.database.contactDao()
        // Seven favourites, so the list reads 7 of 8 and has no emergency contact yet.
        runBlocking { repeat(7) { dao.insert(ContactEntity(name = "Ami $it", phone = "0600000$it", position = it)) } }
        launchApp().use { scenario ->
            openSettings("Contacts favoris")
            waitFor("7 contacts sur 8")
            assertTrue(compose.shows("Aucun contact d'urgence"))

            tap("Ajouter un contact")
            // Row 9 is not in PickerProvider, so the add fails with an error message.
            answer(scenario, Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "9")))
            waitFor("Ce contact n'a pas pu être ajouté.")

            tap("Ajouter un contact")
            val pick = answer(scenario, Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")))
            // The picker is opened with ACTION_PICK on the phone numbers table.
            assertEquals(Intent.ACTION_PICK to Phone.CONTENT_URI, pick.action to pick.data)
            // The new contact comes last, at 8 of 8.
            waitFor("Position dans la liste : 8 sur 8")
            val marie = runBlocking { dao.getAll().last() }
            assertEquals("Marie Dupont" to "06 12 34 56 78", marie.name to marie.phone)
            // The photo is copied: its text is still M, and it sits one folder below the app's
            // files directory.
            assertEquals("M" to app().filesDir.path, File(marie.photoPath!!).let { it.readText() to it.parentFile!!.parent })

            tap("Changer la photo")
            answer(scenario, Intent().setData(Uri.fromFile(photo("new", "N"))))
            // Moving up takes the contact from place 8 to place 7.
            tap("Plus haut")
            waitFor("Position dans la liste : 7 sur 8")
            type("Lien", "ma fille")
            tap("Contact d'urgence : NON")
            // Neither pair is saved: after each try, with a two-digit number and then with a blank
            // first name, the edit screen with its position line stays up.
            for ((name, phone) in listOf("Marie" to "12", " " to "112")) {
                type("Prénom", name)
                type("Numéro", phone)
                tap("Enregistrer")
                assertTrue(compose.shows("Position dans la liste"))
            }
            // With the number 112 left from the loop, a first name is all the save still needs.
            type("Prénom", "Marie")
            tap("Enregistrer")
            waitFor("🆘 Contact d'urgence")
            assertTrue(compose.shows("8 contacts sur 8") && compose.shows("ma fille"))
            // The list is full, so the add button is gone, and the new emergency contact replaces
            // the no-emergency line.
            assertFalse(compose.shows("Ajouter un contact") || compose.shows("Aucun contact d'urgence"))
            val saved = runBlocking { dao.getById(marie.id)!! }
            assertEquals("N", File(saved.photoPath!!).readText())
            // The first copy is removed after the new photo is saved, and the test waits because
            // the deletion can come later.
            until { !File(marie.photoPath!!).exists() }
            // Position is zero-based: shown as 7 of 8 and stored as 6.
            assertEquals(listOf("Marie", "112", "ma fille", true, 6), saved.run { listOf(name, phone, relation, isEmergency, position) })

            tap("Modifier Marie")
            tap("Retirer des favoris")
            assertTrue(compose.shows("Retirer Marie des favoris ?"))
            // Removal needs this confirmation; then the count drops back to seven and the photo
            // copy is deleted.
            tap("OUI, retirer")
            waitFor("7 contacts sur 8")
            assertTrue(compose.shows("Ajouter un contact"))
            until { !File(saved.photoPath!!).exists() }
        }
    }

    @Test
    fun quickRepliesAddAndRemoveAfterConfirm() {
        launchApp().use {
            openSettings("Réponses rapides")
            type("Nouvelle réponse", "À ce soir t8")
            tap("Ajouter cette réponse")
            tap("Retirer la réponse À ce soir t8")
            assertTrue(compose.shows("Retirer cette réponse ?"))
            tap("OUI, retirer")
            // Waits for the repository to lose the reply before checking that the screen no longer
            // shows it.
            until { runBlocking { container.quickReplies.all.first() }.none { it.text == "À ce soir t8" } }
            assertFalse(compose.shows("À ce soir t8"))
        }
    }

    @Test
    fun ringAndVoiceTogglesAreStoredAndTestAnnounces() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Both start on, so the toggles read OUI and one tap on each turns it off.
        runBlocking { container.settings.setRing(true); container.settings.setAnnounce(true) }
        launchApp().use {
            openSettings("Sonnerie et voix")
            tap("Sonnerie : OUI")
            tap("Annonce à voix haute : OUI")
            waitFor("Annonce à voix haute : NON")
            val s = runBlocking { container.settings.current() }
            assertEquals(false to false, s.ringEnabled to s.announceEnabled)

            tap("Essayer")
            // Waits until the latest TextToSpeech was built with the application context before
            // using it.
            until { ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).context } === app() }
            val tts: TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()
            // The test fires onInit with SUCCESS itself, then idles the main looper so that
            // anything posted after init runs before the spoken text is read.
            shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Nouveau message de Marie", shadowOf(tts).lastSpokenText)
            val posted = shadowOf(app().getSystemService(android.app.NotificationManager::class.java)!!).allNotifications
            // android.title is the notification's title extra.
            assertEquals("Nouveau message de Marie", posted.single().extras.getString("android.title"))
            // Ring off: the notification still vibrates, without sound.
            val channel = app().getSystemService(android.app.NotificationManager::class.java)!!.getNotificationChannel(posted.single().channelId)
            // The channel vibrates at default importance or above, has no sound, and the
            // notification joins no group.
            assertEquals(listOf(true, true, null, null), listOf(channel.shouldVibrate(),
                channel.importance >= android.app.NotificationManager.IMPORTANCE_DEFAULT, channel.sound, posted.single().group))
        }
    }

    @Test
    fun permissionRowsShowStateAskAndOpenSystemScreens() {
        val shadowApp = shadowOf(app())
        // Calls and location are granted up front; contacts and the rest are left to be asked for.
        val granted = listOf(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowApp.grantPermissions(*granted.toTypedArray())
        // The call-screening role is available but not held.
        shadowOf(app().getSystemService(RoleManager::class.java)!!).addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        // A second home activity with priority 100 means the app is not the only answer to the
        // home intent.
        val otherHome = ComponentName("com.other.home", "com.other.home.Home")
        shadowOf(app().packageManager).apply {
            addActivityIfNotPresent(otherHome)
            addIntentFilterForActivity(otherHome, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT); priority = 100
            })
        }
        launchApp().use { scenario ->
            openSettings("Autorisations")
            // Takes the first status label after the row's title, in the order the texts are
            // shown.
            fun state(title: String) = compose.shownTexts().let { t -> t.drop(t.indexOf(title)).first { it == "Autoriser" || it == "✅ C'est fait" } }
            assertEquals(listOf("✅ C'est fait", "✅ C'est fait", "Autoriser"), listOf("Appels", "Position", "Contacts").map(::state))

            // Reads the permissions of the last request the activity made.
            fun asked() = mutableListOf<String>().also { l -> scenario.onActivity { l += shadowOf(it).lastRequestedPermission.requestedPermissions } }
            tap("Tout autoriser")
            // Only the runtime permissions not yet granted are asked for.
            assertEquals(Perms.allRuntime - granted, asked())
            fun autoriser(title: String) {
                // Finds the top edge of the title and taps the first Autoriser button lying lower
                // on the screen, taken as that row's button.
                val top = compose.onAllNodes(hasText(title), useUnmergedTree = true)[0].fetchSemanticsNode().positionInRoot.y
                tap("Autoriser", compose.onAllNodesWithContentDescription("Autoriser").fetchSemanticsNodes().indexOfFirst { it.positionInRoot.y > top })
            }
            autoriser("Contacts")
            assertEquals(listOf(Manifest.permission.READ_CONTACTS), asked())
            // The shadow grants nothing, so contacts are still refused and the second tap opens
            // the app's details screen.
            autoriser("Contacts")
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowApp.nextStartedActivity?.action)
            autoriser("Filtrer les appels")
            // Filtering calls asks for the call-screening role through a request started for a
            // result.
            scenario.onActivity { assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(it).nextStartedActivityForResult.intent.action) }
            // The other rows open system settings screens, each checked by the action it starts.
            for ((title, action) in listOf("Messages WhatsApp" to Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                    "Batterie" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "Écran d'accueil" to Settings.ACTION_HOME_SETTINGS)) {
                autoriser(title)
                assertEquals(action, shadowApp.nextStartedActivity?.action)
            }
        }
    }

    @Test
    fun homeLookCornerPhotosAndMessageReachHome() {
        runBlocking { with(container.settings) { setCornerPhotos(emptyList()); setHomeMessage("", HomeMessageType.NOTE) } }
        launchApp().use { scenario ->
            openSettings("Accueil : photo et message")
            tap("Photos qui défilent")
            // Two picked images, A and B, come back as clip data, the way a multiple pick returns
            // them.
            val clip = ClipData.newRawUri(null, Uri.fromFile(photo("a", "A"))).apply { addItem(ClipData.Item(Uri.fromFile(photo("b", "B")))) }
            tap("Ajouter des photos")
            val pick = answer(scenario, Intent().also { it.clipData = clip })
            assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.action)
            // One Retirer button for each photo shown.
            fun photos() = compose.onAllNodesWithContentDescription("Retirer").fetchSemanticsNodes().size
            until { photos() == 2 }
            val paths = runBlocking { container.settings.current() }.cornerPhotos
            // Copied in pick order under the app's files directory.
            assertEquals(listOf("A", "B"), paths.map { File(it).readText() })
            assertTrue(paths.all { it.startsWith(app().filesDir.path) })
            // Taps the first Retirer, so A's copy is deleted and B's is left.
            tap("Retirer")
            until { photos() == 1 }
            assertFalse(File(paths[0]).exists())

            type("Message", "Kiné mardi à 10 h")
            tap("Rappel du jour")
            tap("Enregistrer le message")
            waitFor("Enregistré ✓")
            // The label changes at the tap; the view model writes the store after it.
            until { runBlocking { container.settings.current() }.homeMessage.isNotEmpty() }
            val s = runBlocking { container.settings.current() }
            // The slideshow mode chosen at the start is stored, with only B left.
            assertEquals(CornerMode.SLIDESHOW to listOf(paths[1]), s.cornerMode to s.cornerPhotos)
            assertEquals("Kiné mardi à 10 h" to HomeMessageType.REMINDER, s.homeMessage to s.homeMessageType)
            tap("Retour à l'accueil", scroll = false)
            // The home screen shows the saved reminder.
            waitFor("Kiné mardi à 10 h")

            tap("Réglages, pour les proches")
            tap("Accueil : photo et message")
            tap("Effacer le message")
            // Clearing empties the stored message, and the home screen no longer shows it.
            until { runBlocking { container.settings.current() }.homeMessage.isEmpty() }
            tap("Retour à l'accueil", scroll = false)
            assertFalse(compose.shows("Kiné mardi"))
        }
    }
}
