/*
 * Checks the scam rules below the screens by calling the container's repositories directly.
 * `level` runs `c.scams.assess` on a message body. The refresh test serves lists through
 * StandInServer and switches the network between metered and unmetered. The call tests drive
 * `callFilter.decide`, with AddressBookProvider answering contact lookups. Each test starts from
 * cleared settings and stops the app scope afterwards.
 */
package app.dalremex.sapp.scam

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.ContactsContract
import androidx.test.core.app.ApplicationProvider
import app.dalremex.sapp.SappApp
import app.dalremex.sapp.data.db.ContactEntity
import app.dalremex.sapp.data.db.FilteredCallEntity
import app.dalremex.sapp.data.db.PhishingDomainEntity
import app.dalremex.sapp.data.repository.CallDecision.ALLOW
import app.dalremex.sapp.data.repository.CallDecision.REJECT
import app.dalremex.sapp.data.repository.CallFilterRepository
import app.dalremex.sapp.data.repository.ScamLevel
import app.dalremex.sapp.data.repository.ScamLevel.CAUTION
import app.dalremex.sapp.data.repository.ScamLevel.DANGER
import app.dalremex.sapp.data.repository.ScamLevel.NONE
import app.dalremex.sapp.stopAppScope
import app.dalremex.sapp.util.PhoneUtil
import androidx.datastore.preferences.core.edit
import app.dalremex.sapp.data.settings.sappDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.StandInServer

/** The phone's address book, as PhoneLookup answers it: one contact, 0471000111. */
class AddressBookProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Returns a cursor with the requested columns and one row only when the last path segment is
     * 0471000111; any other number gets an empty cursor. The row holds one value, and MatrixCursor
     * rejects a row whose length differs from the column count, so a lookup must ask for a single
     * column.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(p).apply { if (u.lastPathSegment == "0471000111") addRow(arrayOf("Jean")) }
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ScamRulesTest {
    @After fun stopApp() = stopAppScope()
    private val app = ApplicationProvider.getApplicationContext<SappApp>()
    private val c get() = app.container

    /** Settings outlive a test in the sandbox: each test starts from the defaults. */
    @Before fun defaultSettings() = runBlocking { app.sappDataStore.edit { it.clear() }; Unit }
    private val filter get() = c.callFilter

    private fun level(body: String, known: Boolean): ScamLevel = runBlocking { c.scams.assess(body, known).level }

    @Test
    fun blocklistMatchesParentDomainsAndShortenersDependOnTheSender() {
        // Its own source: the start-up refresh of a served list replaces only that list's rows.
        runBlocking { c.database.phishingDao().insertAll(listOf(PhishingDomainEntity("evil-rules.com", "rules-test"))) }
        assertEquals(DANGER, level("Voir https://login.pay.evil-rules.com/a", known = true))
        assertEquals(DANGER, level("Voir www.evil-rules.com", known = true))
        assertEquals(DANGER, level("Voir evil-rules.com.", known = true))
        // A shortener is CAUTION from a known sender, even when it is only named in parentheses
        // with no link; as a link from an unknown sender it is DANGER.
        assertEquals(CAUTION, level("Photos (bit.ly), bisous", known = true))
        assertEquals(NONE, level("Voir https://notevil-rules.com/a", known = true))
        assertEquals(CAUTION, level("Photos : https://bit.ly/3abc", known = true))
        assertEquals(DANGER, level("Photos : https://bit.ly/3abc", known = false))
    }

    @Test
    fun scamWordingAndUnknownSenders() {
        // Read down the cases: scam wording alone from a known sender is CAUTION and wording with
        // a link is DANGER. Any link or scam wording from an unknown sender is DANGER. Plain text
        // is CAUTION from an unknown sender and NONE from a known one.
        assertEquals(CAUTION, level("Ta livraison échouée, tu passes ?", known = true))
        assertEquals(DANGER, level("Votre colis est bloqué https://example.org/c", known = true))
        assertEquals(DANGER, level("Votre colis est bloqué, rappelez-nous", known = false))
        assertEquals(DANGER, level("Regarde https://example.org/c", known = false))
        assertEquals(NONE, level("Regarde https://example.org/c", known = true))
        assertEquals(CAUTION, level("Bonjour, à demain", known = false))
        assertEquals(NONE, level("Bonjour, à demain", known = true))
    }

    @Test
    fun refreshKeepsListsOf100AndMoreAndSkipsTheWifiOnlyListOnAMeteredNetwork() {
        StandInServer.install()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Replaces the active network's capabilities; without NET_CAPABILITY_NOT_METERED the
        // network counts as metered.
        fun network(unmetered: Boolean) = shadowOf(cm).setNetworkCapabilities(
            cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                if (unmetered) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            },
        )
        // Writes a commented header line, then n domains from p1-tag.com to pn-tag.com, as the
        // body served at that address.
        fun serve(url: String, tag: String, n: Int) =
            StandInServer.file(url).writeText("# list\n" + (1..n).joinToString("\n") { "p$it-$tag.com" })
        // Looking up the first domain tells whether the whole list was stored.
        fun known(tag: String) = runBlocking { c.database.phishingDao().findKnown(listOf("p1-$tag.com")) }.isNotEmpty()
        fun refresh(force: Boolean = true) = runBlocking { c.scams.refreshIfNeeded(force) }

        network(unmetered = false)
        refresh(force = false) // lets the start's own refresh finish first
        // The list at DATABASE_URL is the wifi-only one; with 99 entries the other list falls one
        // short of the 100 it needs.
        serve(DATABASE_URL, "wifi", 150)
        serve(ScamJobsTest.FILTER_URL, "f99", 99)
        refresh()
        // Neither list is stored: 99 is under 100, and the wifi-only list is skipped on the
        // metered network.
        assertEquals(false to false, known("f99") to known("wifi"))

        serve(ScamJobsTest.FILTER_URL, "f100", 100)
        refresh()
        // 100 entries are enough; the network is still metered, so the wifi-only list stays out.
        assertEquals(true to false, known("f100") to known("wifi"))
        assertEquals(true, runBlocking { c.scams.lastRefresh.first() } > 0)

        serve(ScamJobsTest.FILTER_URL, "later", 100)
        network(unmetered = true)
        refresh(force = false) // the first list is not due again within 12 hours
        // The wifi-only list, not yet stored, is fetched once the network is unmetered, while the
        // newly served list with the later tag is not.
        assertEquals(false to true, known("later") to known("wifi"))
    }

    @Test
    fun hiddenNumbersRejectedKnownAndAllowedNumbersRingUnlogged() {
        // READ_CONTACTS lets the filter look numbers up in AddressBookProvider, which is
        // registered on the contacts authority.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(AddressBookProvider::class.java, ContactsContract.AUTHORITY)
        runBlocking {
            c.database.contactDao().insert(ContactEntity(name = "Marie", phone = "0470111222"))
            filter.allow("0470 55 66 77")
            // A null number and an empty number are both hidden callers, and both are rejected.
            assertEquals(listOf(REJECT, REJECT), listOf(filter.decide(null), filter.decide("")))
            // These calls are let through by the app's own contacts, the address book and the
            // allowed list, in that order.
            assertEquals(ALLOW, filter.decide("0470111222"))
            assertEquals(ALLOW, filter.decide("0471000111"))
            assertEquals(ALLOW, filter.decide("0470556677"))
            // Only the two hidden calls are logged, and the null one is stored as an empty number.
            assertEquals(listOf("", ""), filter.calls.first().map { it.number })
        }
    }

    @Test
    fun repeatWithinThreeMinutesRingsAndTheFilterOffLetsAllThroughUnlogged() {
        runBlocking {
            // One minute older than the repeat window, so this earlier rejection does not count as
            // a recent try.
            val old = System.currentTimeMillis() - CallFilterRepository.REPEAT_WINDOW_MS - 60_000
            c.database.callFilterDao().insertCall(FilteredCallEntity(number = "0470000002", numberKey = PhoneUtil.key("0470000002"), timestamp = old, letThrough = false))
            // The first call is rejected and starts the window; the same number calling again at
            // once rings.
            assertEquals(REJECT, filter.decide("0470000002"))
            assertEquals(ALLOW, filter.decide("0470000002"))
            // Newest first: the call let through, then the rejection just made, then the old
            // seeded row.
            assertEquals(listOf(true, false, false), filter.calls.first().map { it.letThrough })

            // With the filter off, even a hidden number rings and neither call adds a row, so the
            // count stays at 3.
            filter.setEnabled(false)
            assertEquals(listOf(ALLOW, ALLOW), listOf(filter.decide("0470000003"), filter.decide(null)))
            assertEquals(3, filter.calls.first().size)
        }
    }

    companion object {
        const val DATABASE_URL = "https://raw.githubusercontent.com/mitchellkrogza/Phishing.Database/master/phishing-domains-ACTIVE.txt"
    }
}
