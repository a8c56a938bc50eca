/*
 * Tests the app's start-up work and home screen: notification channels, seeded quick replies, the
 * home role, the home tiles and the framed screens they open, the unread badge, opening a
 * conversation from an intent, and the settings hub. Messages go straight into the Room database
 * and settings straight into the settings repository, and results are polled in real time. The
 * settings DataStore singleton is cleared around every test, and the app scope is stopped after
 * each one.
 */
package app.dalremex.sapp.home

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import app.dalremex.sapp.MainActivity
import app.dalremex.sapp.SappApp
import app.dalremex.sapp.data.db.MessageEntity
import app.dalremex.sapp.data.db.MessageSource
import app.dalremex.sapp.data.settings.CornerMode
import app.dalremex.sapp.data.settings.HomeMessageType
import app.dalremex.sapp.launchApp
import app.dalremex.sapp.shownTexts
import app.dalremex.sapp.stopAppScope
import app.dalremex.sapp.tap
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    @After fun stopApp() = stopAppScope()
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<SappApp>()
    private val container get() = app.container

    // The settings DataStore's singleton outlives each test's new SappApp in the shared sandbox (an
    // earlier test's settings). It is taken when SappApp starts, so it is cleared before the class
    // and after each test.
    @After fun clearAfter() = clearSettingsStore()

    companion object {
        @JvmStatic @BeforeClass fun clearBefore() = clearSettingsStore()

        // Uses reflection to reach the delegate behind the top-level sappDataStore property and
        // nulls its INSTANCE field, dropping the store cached there.
        private fun clearSettingsStore() {
            val delegate = Class.forName("app.dalremex.sapp.data.settings.SettingsRepositoryKt")
                .getDeclaredField("sappDataStore\$delegate").apply { isAccessible = true }.get(null)
            delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        }
    }

    private fun tap(description: String, scroll: Boolean = false) =
        compose.tap(compose.onNodeWithContentDescription(description), scroll)

    private fun texts(): List<String> { compose.waitForIdle(); return compose.shownTexts() }

    /**
     * A framed screen shows its title with Retour and Accueil, and the home's settings tile is
     * gone.
     */
    private fun assertOn(title: String) {
        val t = texts()
        assertTrue("$title expected in $t", title in t && "Retour" in t && "Accueil" in t)
        assertTrue("still home: $t", !onHomeScreen())
    }

    /**
     * Home is recognised by its settings tile's description.
     */
    private fun onHomeScreen() =
        compose.onAllNodesWithContentDescription("Réglages, pour les proches").fetchSemanticsNodes().isNotEmpty()

    private fun assertHome() {
        val t = texts()
        assertTrue("home expected: $t", onHomeScreen() && "Retour" !in t)
    }

    /**
     * Inserts an unread incoming SMS straight into the database. The external id comes from the
     * body, so each distinct body is its own row. The address is +33 plus the key, so 612345678
     * gives +33612345678.
     */
    private fun store(key: String, body: String, name: String = "Mamie") = runBlocking {
        container.database.messageDao().insert(
            MessageEntity(
                source = MessageSource.SMS, externalId = "t-$body", conversationKey = key,
                conversationName = name, address = "+33$key", body = body,
                timestamp = System.currentTimeMillis(), isIncoming = true, isRead = false,
            )
        )
    }

    // Room and the app scope work on real threads, while compose's waitUntil counts Robolectric's
    // clock: poll in real time instead.
    private fun waitFor(what: String, condition: () -> Boolean) {
        // Up to 250 polls, 20 ms apart: about five seconds of real time before the test fails with
        // the texts on screen.
        repeat(250) { compose.waitForIdle(); if (condition()) return; Thread.sleep(20) }
        throw AssertionError("$what not reached: ${compose.shownTexts()}")
    }

    private fun waitForText(predicate: (String) -> Boolean) = waitFor("text") { compose.shownTexts().any(predicate) }

    @Test
    fun appStartCreatesChannelsSeedsRepliesOnceAndServesAsHome() {
        // Both channels exist before any activity starts, so SappApp creates them itself.
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels
        assertEquals(setOf("messages", "messages_silent"), channels.map { it.id }.toSet())
        launchApp().use {
            // Waits for the four seeded replies, then seeds again: the list must still hold
            // exactly the same four, in order.
            waitFor("4 replies") { runBlocking { container.quickReplies.all.first() }.size == 4 }
            runBlocking { container.quickReplies.seedIfNeeded() }
            val replies = runBlocking { container.quickReplies.all.first() }.map { it.text }
            assertEquals(listOf("Je vais bien, merci ❤️", "Appelle-moi", "D'accord", "Bisous"), replies)
        }
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.packageName)
        // A HOME intent for this package resolves to MainActivity, so the app can serve as the
        // phone's home screen.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(home, 0)?.activityInfo?.name)
    }

    @Test
    fun homeShowsRealStateAndEveryTileOpensItsFramedScreen() {
        // The battery is at level 16 of scale 50, which is 32 percent, and discharging: the low
        // band.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 16).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
        )
        // The corner shows photos, here a single ten-byte file, and the home shows a reminder
        // message; all are stored before launch.
        val photo = File(app.filesDir, "coin.jpg").apply { writeBytes(ByteArray(10)) }
        runBlocking {
            container.settings.setHomeMessage("Le médecin passe jeudi", HomeMessageType.REMINDER)
            container.settings.setCornerMode(CornerMode.PHOTO)
            container.settings.setCornerPhotos(listOf(photo.path))
        }
        launchApp().use { scenario ->
            waitForText { it == "Le médecin passe jeudi" }
            assertTrue(texts().toString(), "Batterie : faible, pensez à la brancher" in texts())
            waitFor("corner photo") {
                compose.onAllNodesWithContentDescription("Photo de famille").fetchSemanticsNodes().size == 1
            }
            val tiles = listOf(
                "Messages" to "Messages", "Photos" to "Photos", "Appeler un proche" to "Appeler",
                "À l'aide : appeler mon contact d'urgence" to "À l'aide", "Réglages, pour les proches" to "Réglages",
            )
            // Each tile opens its titled screen. i % 3 rotates the way back over the back button,
            // the home button and the system back, so the five tiles use each way at least once.
            tiles.forEachIndexed { i, (tile, title) ->
                tap(tile, scroll = true)
                assertOn(title)
                when (i % 3) {
                    0 -> tap("Retour à l'écran précédent")
                    1 -> tap("Retour à l'accueil")
                    else -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                }
                assertHome()
            }
        }
    }

    @Test
    fun badgeCountsUnreadMessages() {
        launchApp().use {
            compose.waitForIdle()
            assertTrue(texts().none { it.contains("nouveau") })
            store("612345678", "Coucou")
            // The badge counts unread messages across conversations, singular for one and plural
            // for three, and it disappears once both conversations are marked read.
            waitForText { it == "1 nouveau" }
            store("612345678", "Tu viens ?")
            store("698765432", "Bonjour", name = "Paul")
            waitForText { it == "3 nouveaux" }
            runBlocking { container.messages.markRead("612345678"); container.messages.markRead("698765432") }
            waitFor("no badge") { compose.shownTexts().none { it.contains("nouveau") } }
        }
    }

    @Test
    fun openRequestShowsConversationThenBackListsAndHomeReturns() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS)
        store("612345678", "Coucou ma chérie")
        // An intent with the conversation key in OPEN_CONVERSATION opens that conversation, titled
        // with its name, Mamie; Écouter shows it has loaded.
        fun open() = Intent(app, MainActivity::class.java).putExtra("app.dalremex.sapp.OPEN_CONVERSATION", "612345678")
        launchApp(open()).use { scenario ->
            waitForText { it == "Écouter" }
            assertOn("Mamie")
            assertTrue("Coucou ma chérie" in texts())
            // System back from the conversation leads to the Messages list, whose rows begin with
            // the SMS mark.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitForText { it.startsWith("✉️ SMS") }
            assertOn("Messages")
            tap("Retour à l'accueil")
            tap("Réglages, pour les proches", scroll = true)
            assertOn("Réglages")
            // A HOME intent delivered to the running activity returns home from the settings;
            // delivering the open intent again reopens the conversation.
            scenario.deliver(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            assertHome()
            scenario.deliver(open())
            waitForText { it == "Écouter" }
            assertOn("Mamie")
        }
    }

    private fun ActivityScenario<MainActivity>.deliver(intent: Intent) {
        // Hands the intent to the live activity through onNewIntent, then lets the screen settle.
        onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        compose.waitForIdle()
    }

    @Test
    fun settingsHubOpensEachEntryHomeSettingsAndVersion() {
        launchApp().use {
            tap("Réglages, pour les proches", scroll = true)
            val hubMark = "À régler de préférence avec un proche."
            assertTrue(texts().any { it.contains("Sapp — Version 1.0 (build 1)") })
            for (entry in listOf(
                "Contacts favoris", "Protection anti-arnaque", "Accueil : photo et message", "Voix de lecture",
                "Réponses rapides", "Sonnerie et voix", "Autorisations",
            )) {
                tap(entry, scroll = true)
                // Each entry counts as reached once its title shows and the hub's mark is gone;
                // going back must bring the mark back.
                waitFor(entry) { compose.shownTexts().let { entry in it && hubMark !in it } }
                assertOn(entry)
                tap("Retour à l'écran précédent")
                assertTrue(entry, hubMark in texts())
            }
            val shadowApp = shadowOf(app)
            // Drains every activity started so far, so the next read is the one the home-settings
            // entry starts.
            while (shadowApp.nextStartedActivity != null) Unit
            tap("Écran d'accueil du téléphone", scroll = true)
            // That entry opens the system's home settings.
            assertEquals(Settings.ACTION_HOME_SETTINGS, shadowApp.nextStartedActivity?.action)
        }
    }
}
