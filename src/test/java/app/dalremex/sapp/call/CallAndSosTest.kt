/*
 * Drives the call and SOS paths under Robolectric: favourites are added through the contact-picker
 * URI path, taps go through the screens, and the intents and SMS that leave the app are read back
 * from Robolectric's shadows. A fake contact provider and a fake phone SMS service are registered
 * before each test, and the app scope is stopped after it. Three tests call CallActions, Locator
 * and SosViewModel directly, without a screen.
 */
package app.dalremex.sapp.call

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.ServiceManager
import android.telephony.SmsManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import app.dalremex.sapp.SappApp
import app.dalremex.sapp.launchApp
import app.dalremex.sapp.service.CallActions
import app.dalremex.sapp.service.Locator
import app.dalremex.sapp.shownTexts
import app.dalremex.sapp.stopAppScope
import app.dalremex.sapp.tap
import app.dalremex.sapp.ui.sos.SosViewModel
import com.android.internal.telephony.ISms
import java.lang.reflect.Proxy
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** The system contact picker's answer: content://t6.picker/<name>/<number>. */
private class PickedContact : ContentProvider() {
    override fun onCreate() = true
    /**
     * Answers any query with one row: the URI's first path segment as the name, the second as the
     * number, and null in the third column, under whatever column names the caller passes.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(p).apply { addRow(arrayOf(uri.pathSegments[0], uri.pathSegments[1], null)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class CallAndSosTest {
    @After fun stopApp() = stopAppScope()
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<SappApp>()
    /**
     * Robolectric records here the last text SmsManager was asked to send; the default SmsManager
     * is used when the service lookup gives none.
     */
    private val sms get() = shadowOf(app.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault())

    @Before
    fun setUp() {
        // Registered under t6.picker, so the URIs that addFavourite builds resolve to
        // PickedContact.
        Robolectric.buildContentProvider(PickedContact::class.java).create("t6.picker")
        // The phone's SMS service ("isms") that SmsManager.divideMessage asks; Robolectric has none.
        val isms = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, m, _ ->
            when (m.returnType) {
                // The proxy answers each call by return type: false for booleans, 0 for ints, the
                // registered binder for asBinder, and null otherwise.
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                else -> if (m.name == "asBinder") ServiceManager.getService("isms") else null
            }
        } as ISms
        ShadowServiceManager.addBinderService("isms", ISms::class.java, isms)
    }

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * Adds a favourite the way a pick does, then saves it again with the relation and the
     * emergency flag. The number is URI-encoded so that pathSegments gives it back unchanged, and
     * the !! fails the test if the pick was refused.
     */
    private fun addFavourite(name: String, phone: String, relation: String, emergency: Boolean) = runBlocking {
        val repo = app.container.contacts
        val id = repo.addFromPicker(Uri.parse("content://t6.picker/$name/${Uri.encode(phone)}"))!!
        repo.save(repo.all().first { it.id == id }.copy(relation = relation, isEmergency = emergency))
    }

    private fun tap(description: String) = compose.tap(compose.onNodeWithContentDescription(description))

    /**
     * Each poll idles the main looper before it checks, so that work posted there runs; it gives
     * up after five seconds as compose counts them.
     */
    private fun until(what: () -> Boolean) =
        compose.waitUntil(timeoutMillis = 5_000) { shadowOf(Looper.getMainLooper()).idle(); what() }

    /**
     * Pops the next activity the app started, or null when there is none, so each read sees a new
     * start.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun favouriteIsCalledAfterConfirmAndVideoCalledThroughWhatsApp() {
        // CALL_PHONE is granted, so the confirmed call goes out as ACTION_CALL rather than through
        // the dialer.
        grant(Manifest.permission.CALL_PHONE)
        // A package named com.whatsapp is installed; the video intent is later checked against it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        addFavourite("Marie", "+33612345678", "Fille", emergency = false)
        launchApp().use {
            tap("Appeler un proche")
            until { "Marie" in compose.shownTexts() }
            tap("Appeler Marie")
            // NON closes the confirmation without calling; the second tap shows the favourite's
            // relation under the question.
            tap("NON")
            compose.onNodeWithText("Appeler Marie ?").assertDoesNotExist()
            tap("Appeler Marie")
            compose.onNodeWithText("Appeler Marie ?").assertExists()
            compose.onNodeWithText("Fille").assertExists()
            tap("OUI, appeler")
            val call = started()
            assertEquals(Intent.ACTION_CALL, call.action)
            // The call keeps the stored number, + included.
            assertEquals("+33612345678", call.data!!.schemeSpecificPart)

            tap("Appeler Marie")
            tap("Appel vidéo WhatsApp")
            // The video start is polled for instead of being read at once.
            until { shadowOf(app).peekNextStartedActivity() != null }
            val video = started()
            assertEquals("com.whatsapp", video.`package`)
            // The link carries the number's digits without the +, so +33612345678 gives
            // wa.me/33612345678.
            assertEquals("https://wa.me/33612345678", video.dataString)
        }
    }

    @Test
    fun numberDialledFromThePadIsCalledAfterConfirm() {
        grant(Manifest.permission.CALL_PHONE)
        launchApp().use {
            tap("Appeler un proche")
            assertTrue(compose.shownTexts().any { it.startsWith("Aucun contact pour l'instant") })
            tap("Composer un numéro")
            "06123456789".forEach { tap("Chiffre $it") }
            tap("Effacer")
            compose.onNodeWithText("06 12 34 56 78").assertExists()
            tap("Appeler")
            compose.onNodeWithText("Appeler le 06 12 34 56 78 ?").assertExists()
            tap("OUI, appeler")
            val call = started()
            assertEquals(Intent.ACTION_CALL, call.action)
            assertEquals("tel:0612345678", call.dataString)
        }
    }

    @Test
    fun dialPadKeepsTwentyCharactersAndNeverConfirmsAnEmptyNumber() {
        grant(Manifest.permission.CALL_PHONE)
        launchApp().use {
            tap("Appeler un proche")
            tap("Composer un numéro")
            // With nothing typed, Appeler asks for the number instead of confirming a call.
            tap("Appeler")
            compose.onNodeWithText("Tapez le numéro").assertExists()
            // Of 22 taps only 20 digits stay, shown as ten pairs of 77.
            repeat(22) { tap("Chiffre 7") }
            compose.onNodeWithText(List(10) { "77" }.joinToString(" ")).assertExists()
        }
    }

    @Test
    fun sosWithoutThenWithEmergencyContactCallsAndTextsThePosition() {
        grant(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION)
        // GPS is enabled, with a last position stamped with the current time, which the SOS text
        // should carry.
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 50.8503; longitude = 4.3517; time = System.currentTimeMillis()
            },
        )
        launchApp().use {
            // First round, with no emergency contact: the app says so, D'accord leads back home,
            // and no activity is started.
            tap("À l'aide : appeler mon contact d'urgence")
            compose.onNodeWithText("Avez-vous besoin d'aide ?").assertExists()
            tap("OUI, appeler")
            until { compose.shownTexts().any { it.startsWith("Aucun contact d'urgence") } }
            tap("D'accord")
            compose.onNodeWithContentDescription("Appeler un proche").assertExists()
            assertNull(shadowOf(app).nextStartedActivity)

            // Second round, with Paul as the emergency contact: a call and a position SMS both go
            // to his number.
            addFavourite("Paul", "0612345678", "Fils", emergency = true)
            tap("À l'aide : appeler mon contact d'urgence")
            tap("OUI, appeler")
            until { compose.shownTexts().any { it.startsWith("Sapp appelle Paul.") } }
            assertTrue(compose.shownTexts().any { it.contains("Un message avec votre position") })
            val call = started()
            assertEquals(Intent.ACTION_CALL, call.action)
            assertEquals("tel:0612345678", call.dataString)
            // The SMS is polled for rather than read at once.
            until { sms.lastSentTextMessageParams != null }
            assertEquals("0612345678", sms.lastSentTextMessageParams.destinationAddress)
            // The coordinates have six decimals, so 50.8503 becomes 50.850300.
            assertEquals(
                "Message de Sapp : j'ai besoin d'aide. Ma position : https://maps.google.com/?q=50.850300,4.351700",
                sms.lastSentTextMessageParams.text,
            )
            tap("D'accord")
            compose.onNodeWithContentDescription("Appeler un proche").assertExists()
        }
    }

    @Test
    fun callPlacesTheCallWithThePermissionElseOpensTheDialer() {
        // Without CALL_PHONE the call still returns true but opens the dialer; with the
        // permission, the number is called directly.
        assertTrue(CallActions.call(app, "0612345678"))
        assertEquals(Intent.ACTION_DIAL, started().action)
        grant(Manifest.permission.CALL_PHONE)
        assertTrue(CallActions.call(app, "0612345678"))
        val call = started()
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:0612345678", call.dataString)
    }

    /**
     * The French locale writes decimals with a comma, but the link must keep a dot and the minus
     * sign: -33.8688 becomes -33.868800.
     */
    @Test
    fun mapsLinkHasSixDecimalsWithADotWhateverTheLocale() {
        val before = Locale.getDefault()
        Locale.setDefault(Locale.FRANCE)
        try {
            val here = Location("t").apply { latitude = -33.8688; longitude = 151.2093 }
            assertEquals("https://maps.google.com/?q=-33.868800,151.209300", Locator.mapsLink(here))
        } finally {
            Locale.setDefault(before)
        }
    }

    /**
     * Without SEND_SMS, trigger still finds Paul but reports and sends no SMS. Once the permission
     * is granted, the SMS goes out, and since this test sets no position, it says the position is
     * unknown.
     */
    @Test
    fun sosTextNeedsSmsPermissionAndSaysWhenThePositionIsUnknown() {
        addFavourite("Paul", "0612345678", "Fils", emergency = true)
        val vm = SosViewModel(app)
        val silent = runBlocking { vm.trigger(app) }!!
        assertEquals("Paul", silent.name)
        assertFalse(silent.smsSent)
        assertNull(sms.lastSentTextMessageParams)

        grant(Manifest.permission.SEND_SMS)
        assertTrue(runBlocking { vm.trigger(app) }!!.smsSent)
        until { sms.lastSentTextMessageParams != null }
        assertEquals(
            "Message de Sapp : j'ai besoin d'aide. Je n'ai pas pu trouver ma position.",
            sms.lastSentTextMessageParams.text,
        )
    }
}
