/*
 * Drives the app's scam protection from its own start under Robolectric, in three tests that share
 * the app container through `c`. The first serves a domain list through StandInServer and updates
 * it from the protection screen. It then feeds an SMS to `c.sms` and follows the warning from the
 * notification into the conversation. The second lets `callFilter` reject a number, then allows
 * it, removes it and switches the filter from the same screen. The third calls CallScreener
 * directly and polls its shadow for each response.
 */
package app.dalremex.sapp.scam

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.role.RoleManager
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.CallScreeningService.CallResponse
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import app.dalremex.sapp.SappApp
import app.dalremex.sapp.data.db.ContactEntity
import app.dalremex.sapp.data.repository.CallDecision
import app.dalremex.sapp.launchApp
import app.dalremex.sapp.service.CallScreener
import app.dalremex.sapp.shownTexts
import app.dalremex.sapp.stopAppScope
import app.dalremex.sapp.tap
import androidx.datastore.preferences.core.edit
import app.dalremex.sapp.data.settings.sappDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import standin.StandInServer

/** Jobs 9, 19 and 20 from the app's own start. */
@RunWith(RobolectricTestRunner::class)
class ScamJobsTest {
    @After fun stopApp() = stopAppScope()
    /**
     * An empty rule launches no activity: launchApp opens it, and the rule only finds nodes and
     * waits on them.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SappApp>()
    /**
     * A getter, so each use reads app.container at that moment instead of once when the test
     * object is built.
     */
    private val c get() = app.container

    /** The settings outlive a test in the sandbox. */
    @Before fun defaults() {
        // runBlocking returns only after the cleared preferences are written, so no test step
        // reads old values.
        runBlocking { app.sappDataStore.edit { it.clear() } }
    }

    /**
     * Matches any node whose description contains the text; onNode fails if more than one node
     * matches.
     */
    private fun tap(description: String, scroll: Boolean = true) =
        compose.tap(compose.onNode(hasContentDescription(description, substring = true)), scroll)

    /**
     * Polls every shown text for up to five seconds and fails with a timeout if none contains
     * `what`.
     */
    private fun waitFor(what: String) = compose.waitUntil(5_000) { compose.shownTexts().any { what in it } }

    @Test
    fun listedDomainIsDangerAfterUpdateNowInAnnouncementListAndConversation() {
        StandInServer.install()
        // 121 domains: p1-job9.com to p120-job9.com, then evil-job9.com; ScamRulesTest shows that
        // a list needs at least 100 entries to be kept.
        StandInServer.file(FILTER_URL).writeText(((1..120).map { "p$it-job9.com" } + "evil-job9.com").joinToString("\n"))
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS,
        )
        // A known sender with a plain link is safe: only the downloaded list can make it DANGER.
        runBlocking { c.database.contactDao().insert(ContactEntity(name = "Marie", phone = "0470111222")) }
        launchApp().use {
            tap("Réglages, pour les proches")
            tap("Protection anti-arnaque")
            tap("Mettre à jour maintenant")
            waitFor(", liste mise à jour")

            // Called directly, without an SMS broadcast; the link's host is a subdomain of the
            // listed domain, which the blocklist still matches.
            runBlocking { c.sms.onSmsReceived("0470111222", "Regarde les photos https://album.login.evil-job9.com/x") }
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            compose.waitUntil(5_000) { nm.allNotifications.isNotEmpty() }
            // single() also checks that exactly one notification was posted for the one message.
            val text = nm.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
            assertEquals("⚠️ Attention : ce message ressemble à une arnaque.", text)

            tap("Retour à l'accueil", scroll = false)
            tap("Messages, 1 nouveau")
            val card = hasContentDescription("Message de Marie", substring = true)
            // Waits for the sender's card to load before tapping the warning badge.
            compose.waitUntil(5_000) { compose.onAllNodes(card).fetchSemanticsNodes().isNotEmpty() }
            tap("attention, message suspect", scroll = false)
            waitFor("Ce lien mène vers un site connu pour les arnaques.")
        }
    }

    @Test
    fun protectionScreenAllowsAFilteredNumberRemovesItAndSwitchesTheFilter() {
        // The role is made available and held before any call decision is taken.
        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        // The unknown number is rejected and logged, and the protection screen lists that row in
        // pairs as 04 70 99 88 77.
        assertEquals(CallDecision.REJECT, runBlocking { c.callFilter.decide("0470998877") })
        launchApp().use {
            tap("Réglages, pour les proches")
            tap("Protection anti-arnaque")
            waitFor("04 70 99 88 77")
            assertTrue(compose.shownTexts().any { it.endsWith(" · refusé") })
            tap("Toujours laisser passer")
            waitFor("✅ Toujours autorisé")
            assertEquals(CallDecision.ALLOW, runBlocking { c.callFilter.decide("0470998877") })

            // Removing the number empties the allowed list and brings back the allow button on the
            // row.
            tap("Retirer 04 70 99 88 77")
            waitFor("Toujours laisser passer")
            assertTrue(runBlocking { c.callFilter.allowed.first() }.isEmpty())

            // The switch label shows the current state, so OUI turns to NON and callFilterEnabled
            // is stored as false.
            tap("Refuser les appels inconnus : OUI")
            waitFor("Refuser les appels inconnus : NON")
            assertFalse(runBlocking { c.settings.current() }.callFilterEnabled)
        }
    }

    @Test
    fun callScreenerRejectsUnknownLetsAllowedRingAndIgnoresOutgoing() {
        val screener = Robolectric.setupService(CallScreener::class.java)
        // Builds Call.Details for the given direction and a tel: handle, hands them to
        // onScreenCall, then polls the shadow's last response for up to five seconds. The ===
        // check accepts only the response to this very details object, never one left by an
        // earlier call.
        fun screen(number: String, direction: Int = Call.Details.DIRECTION_INCOMING): CallResponse {
            val details = CallDetailsBuilder.newBuilder().setCallDirection(direction)
                .setHandle(Uri.fromParts("tel", number, null)).build()
            screener.onScreenCall(details)
            val end = System.currentTimeMillis() + 5_000
            while (true) {
                val last = shadowOf(screener).lastRespondToCallInput.orElse(null)
                if (last?.callDetails === details) return last.callResponse
                assertTrue("no response", System.currentTimeMillis() < end)
                // Idling runs tasks posted to the main looper; the short sleep lets work on other
                // threads go on before the next check.
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
            }
        }
        val rejected = screen("+32 470 12 34 56")
        // An unknown number is refused without ringing or a notification, but it still goes into
        // the system call log.
        assertTrue(rejected.disallowCall && rejected.rejectCall && rejected.skipNotification)
        assertFalse(rejected.skipCallLog)
        // The rejected call is kept with the number exactly as it came in, with its spaces and
        // +32.
        assertEquals(listOf("+32 470 12 34 56"), runBlocking { c.callFilter.calls.first() }.map { it.number })

        // Stored with spaces and screened without them, so the two forms are expected to match.
        runBlocking { c.callFilter.allow("0470 55 66 77") }
        assertFalse(screen("0470556677").disallowCall)
        assertFalse(screen("0470000001", Call.Details.DIRECTION_OUTGOING).disallowCall)
        // Still one row: neither the allowed call nor the outgoing call adds to the filtered-call
        // list.
        assertEquals(1, runBlocking { c.callFilter.calls.first() }.size)
    }

    companion object {
        const val FILTER_URL = "https://malware-filter.gitlab.io/malware-filter/phishing-filter-domains.txt"
    }
}
