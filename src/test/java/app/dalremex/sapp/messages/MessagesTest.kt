/*
 * Drives the app under Robolectric through incoming SMS, the message list and home badge, spoken
 * announcements, quick replies and WhatsApp notifications, and checks the repository rules those
 * flows rest on. Incoming SMS are built as raw PDUs and broadcast to the app, and WhatsApp
 * messages are handed straight to NotificationListener or WhatsAppRepository. Results are read
 * back from the shadow NotificationManager, the Compose semantics tree, the Room DAO and the
 * shadow SmsManager. Every wait goes through the file-level waitFor, which drains Compose and the
 * main looper in turn and polls a condition for up to five seconds. Tests that send an SMS call
 * installPhoneSmsService first, and every test ends with stopAppScope.
 */
package app.dalremex.sapp.messages

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.Notification.EXTRA_BIG_TEXT
import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.RemoteInput
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.os.ServiceManager
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import android.telephony.SmsManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.core.content.contentValuesOf
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.dalremex.sapp.SappApp
import app.dalremex.sapp.data.db.ContactEntity
import app.dalremex.sapp.data.db.MessageEntity
import app.dalremex.sapp.data.db.MessageSource
import app.dalremex.sapp.data.repository.SendResult
import app.dalremex.sapp.data.repository.SmsRepository
import app.dalremex.sapp.data.repository.WhatsAppRepository
import app.dalremex.sapp.data.settings.sappDataStore
import app.dalremex.sapp.launchApp
import app.dalremex.sapp.service.NotificationListener
import app.dalremex.sapp.shownTexts
import app.dalremex.sapp.stopAppScope
import app.dalremex.sapp.tap
import app.dalremex.sapp.util.Perms
import app.dalremex.sapp.util.PhoneUtil
import com.android.internal.telephony.ISms
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowTextToSpeech

/** Jobs 4 to 8, from the app's start: SMS in, the list and badge, announcement, reply, WhatsApp. */
@RunWith(RobolectricTestRunner::class)
class MessagesJobsTest {
    /**
     * An empty rule: the activity comes from launchApp, so the rule only gives access to the
     * semantics tree and to idling.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SappApp>()
    private val c get() = app.container
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Runs before each test so the SMS receiver can act and the app can post notifications.
     */
    @Before fun grant() {
        shadowOf(app).grantPermissions(*Perms.sms.toTypedArray(), Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun stopApp() = stopAppScope()

    /** A GSM SMS-DELIVER PDU from an international number, UCS-2 text, part [part] of [parts]. */
    private fun pdu(from: String, text: String, part: Int = 1, parts: Int = 1): ByteArray {
        // The header is added only for multipart messages, and all parts of one message carry the
        // same bytes except the part number.
        val udh = if (parts > 1) byteArrayOf(5, 0, 3, 7, parts.toByte(), part.toByte()) else byteArrayOf()
        // The text is appended as UTF-16BE, with no terminator.
        val ud = udh + text.toByteArray(Charsets.UTF_16BE)
        // Trace for "+32470123456": drop the plus to get "32470123456" (11 digits), pad to 12 with
        // 'F', then chunk "32","47","01","23","45","6F" and swap each pair into
        // "23","74","10","32","54","F6", read as hex.
        val number = from.drop(1).padEnd(from.length / 2 * 2, 'F').chunked(2).map { "${it[1]}${it[0]}".toInt(16) }
        // The address length is the digit count without the plus (11 above). The last header value
        // is ud.size, so ud must stay under 256 bytes, because toByte keeps only the low 8 bits.
        val head = listOf(0, if (parts > 1) 0x44 else 4, from.length - 1, 0x91) + number + listOf(0, 8, 0x52, 0x30, 0x21, 1, 0, 0, 0, ud.size)
        // Values above 127 wrap to negative Bytes but keep the same bit pattern.
        return head.map { it.toByte() }.toByteArray() + ud
    }

    /**
     * The package is set so only this app's receiver gets the broadcast, and the PDUs go in as an
     * Object array under "pdus" with the "3gpp" format.
     */
    private fun smsArrives(vararg pdus: ByteArray) = app.sendBroadcast(
        Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).setPackage(app.packageName)
            .putExtra("pdus", arrayOf<Any>(*pdus)).putExtra("format", "3gpp"),
    )

    /** A person's tap once [description] shows, a moment after the last (TapGuard reads the uptime clock). */
    private fun tap(description: String) {
        // Fails with "timed out" if the node does not appear within five seconds.
        waitFor { shown(description) }
        // A substring match lets "Messages" also hit labels such as "Messages, 1 nouveau".
        compose.tap(compose.onNodeWithContentDescription(description, substring = true))
    }

    /** Started from the launcher, on the home screen. */
    private fun onHome(block: () -> Unit) = launchApp().use { compose.waitForIdle(); block() }

    /**
     * Fetching the nodes and testing for emptiness returns false instead of throwing when nothing
     * matches.
     */
    private fun shown(description: String) =
        compose.onAllNodesWithContentDescription(description, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** From the list: the conversation [card], Répondre, Réponse rapide, the added reply, confirm. */
    private fun quickReply(card: String) =
        listOf(card, "Répondre", "Réponse rapide", "À tout à l'heure", "OUI, envoyer").forEach(::tap)

    /**
     * Passes the rule so each poll also lets Compose settle.
     */
    private fun waitFor(what: () -> Boolean) = waitFor(compose, what)

    @Test
    fun multiPartSmsReachesBadgeListAndConversationWhichMarksItRead() {
        // The contact is stored in local format, but the SMS comes from the international one. The
        // card is titled with the name only if both map to the same key (sms:470123456, as
        // conversationKeysAndNumberMatching shows).
        runBlocking { c.database.contactDao().insert(ContactEntity(name = "Mamie Rose", phone = "0470 12 34 56")) }
        onHome {
            // Both parts arrive in one broadcast and must be joined into a single message, so the
            // badge counts 1.
            smsArrives(pdu("+32470123456", "Coucou, on passe ", 1, 2), pdu("+32470123456", "dimanche !", 2, 2))
            waitFor { shown("Messages, 1 nouveau") && nm.allNotifications.isNotEmpty() }
            // single() also checks that the two parts produced one notification, not two.
            assertEquals("Coucou, on passe dimanche !", nm.allNotifications.single().extras.getString(EXTRA_TEXT))
            tap("Messages")
            tap("Message de Mamie Rose")
            waitFor { shown("Écouter ce message") && "Coucou, on passe dimanche !" in compose.shownTexts() }
            // Opening the conversation marks it read, which must remove its notification and later
            // the "nouveau" badge text.
            waitFor { nm.allNotifications.isEmpty() }
            tap("Retour à l'accueil")
            waitFor { shown("Messages") && !shown("nouveau") }
        }
    }

    @Test
    fun dangerSmsIsAnnouncedWithoutItsBodyAndFlaggedInTheList() {
        // Clears earlier instances so getLastTextToSpeechInstance can only return one made in this
        // test.
        ShadowTextToSpeech.reset()
        // The ring setting is switched off and restored in finally, so later tests find it on.
        // With the ring off, the notification is expected on the messages_silent channel.
        runBlocking { c.settings.setRing(false) }
        try {
            onHome {
                smsArrives(pdu("+33612345678", "Votre colis est bloqué, payez les frais : bit.ly/x1"))
                waitFor { nm.allNotifications.isNotEmpty() }
                val n = nm.allNotifications.single()
                val warning = "⚠️ Attention : ce message ressemble à une arnaque."
                // The title says the sender is unknown, and both the short and the big text show
                // only the warning, never the body.
                assertEquals(listOf("Nouveau message d'un numéro inconnu", warning, warning),
                    listOf(EXTRA_TITLE, EXTRA_TEXT, EXTRA_BIG_TEXT).map { n.extras.getCharSequence(it).toString() })
                assertEquals("messages_silent", n.channelId)
                // The notification opens the conversation by key, and the key drops the country
                // code: +33612345678 gives sms:612345678.
                assertEquals("sms:612345678",
                    shadowOf(n.contentIntent).savedIntent.getStringExtra("app.dalremex.sapp.OPEN_CONVERSATION"))
                // Waits until the app itself has built its TextToSpeech with the application
                // context.
                waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).context } === app }
                val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
                // onInit is called by hand with SUCCESS. Spoken text is only awaited after that.
                tts.onInitListener.onInit(TextToSpeech.SUCCESS)
                waitFor { tts.lastSpokenText != null }
                assertEquals("Nouveau message d'un numéro inconnu. Attention, il ressemble à une arnaque. " +
                    "Ne touchez à aucun lien.", tts.lastSpokenText)
                tap("Messages")
                waitFor { "⚠️ Message suspect" in compose.shownTexts() }
            }
        } finally {
            runBlocking { c.settings.setRing(true) }
        }
    }

    @Test
    fun quickReplyLeavesThroughSmsManagerAndShowsTheResult() {
        // Must run before any send, so SmsManager finds a phone SMS service.
        installPhoneSmsService()
        runBlocking {
            c.quickReplies.add("À tout à l'heure")
            // Stored without a broadcast and with no matching contact, so the card shows the raw
            // number.
            c.sms.onSmsReceived("+32470555555", "Tu m'appelles ?")
        }
        launchApp().use {
            tap("Messages")
            quickReply("Message de +32470555555")
            // Falls back to getDefault when the system service is null.
            val sms = shadowOf(app.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault())
            waitFor { sms.lastSentTextMessageParams != null }
            val sent = sms.lastSentTextMessageParams
            assertEquals(listOf("+32470555555", "À tout à l'heure"), listOf(sent.destinationAddress, sent.text))
            // Fires the sent PendingIntent with RESULT_OK as the radio would. The confirmation
            // text is expected only after this.
            sent.sentIntent.send(Activity.RESULT_OK)
            waitFor { "Message envoyé à +32470555555" in compose.shownTexts() }
        }
    }

    @Test
    fun whatsAppNotificationReachesTheListAndItsReplyGoesThroughTheAction() {
        runBlocking { c.quickReplies.add("À tout à l'heure") }
        // FLAG_MUTABLE lets the sender fill in the RemoteInput results when it fires the intent.
        val replyTo = PendingIntent.getBroadcast(app, 1, Intent("test.WA_REPLY"), PendingIntent.FLAG_MUTABLE)
        val action = Notification.Action.Builder(null, "Répondre", replyTo)
            .addRemoteInput(RemoteInput.Builder("reply_text").build()).build()
        val style = Notification.MessagingStyle(Person.Builder().setName("Moi").build())
            .addMessage("Bisous de Lyon", System.currentTimeMillis(), Person.Builder().setName("Anna").build())
        onHome {
            // setupService builds the listener, and the posting callback is then called directly.
            Robolectric.setupService(NotificationListener::class.java)
                .onNotificationPosted(sbn("com.whatsapp", Notification.Builder(app, "wa").setContentTitle("Anna").setStyle(style).addAction(action)))
            waitFor { shown("Messages, 1 nouveau") }
            tap("Messages")
            waitFor { "Bisous de Lyon" in compose.shownTexts() }
            quickReply("Message de Anna")
            waitFor { "Message envoyé à Anna" in compose.shownTexts() }
            // The app replies by firing the action's PendingIntent, and its RemoteInput results
            // hold the chosen reply under "reply_text".
            val sent = shadowOf(app).broadcastIntents.last { it.action == "test.WA_REPLY" }
            assertEquals("À tout à l'heure", RemoteInput.getResultsFromIntent(sent).getCharSequence("reply_text").toString())
        }
    }
}

/** Lets the app work (main looper, background) until [what] holds, 5 s at most. */
private fun waitFor(compose: ComposeTestRule? = null, what: () -> Boolean) {
    // Deadline five seconds of wall-clock time from the first call.
    val end = System.currentTimeMillis() + 5_000
    while (true) {
        // Compose is idled only when a rule is given, and the main looper's queued tasks run each
        // round.
        compose?.waitForIdle(); shadowOf(Looper.getMainLooper()).idle()
        if (what()) return
        // Fails once the deadline has passed. The 20 ms sleep gives background threads time
        // between polls.
        assertTrue("timed out", System.currentTimeMillis() < end); Thread.sleep(20)
    }
}

/** A notification as another app ([pkg]) posts it. */
private fun sbn(pkg: String, n: Notification.Builder) = StatusBarNotification(pkg, pkg, 1, null, 0, 0,
    n.setSmallIcon(android.R.drawable.stat_notify_chat).build(), Process.myUserHandle(), null, System.currentTimeMillis())

/** The SMS provider as the phone's SMS app keeps it (content://sms). */
private class FakeSmsProvider : ContentProvider() {
    // A lazily created in-memory database whose untyped columns take whatever the test inserts.
    // _id as INTEGER PRIMARY KEY makes each insert return the new row id.
    private val db by lazy { SQLiteDatabase.create(null).apply { execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address, body, date, type)") } }
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = db.query("sms", p, s, a, null, null, o)
    // The returned URI ends with the new row id, which the tests read back as lastPathSegment.
    override fun insert(u: Uri, v: ContentValues?): Uri = ContentUris.withAppendedId(u, db.insert("sms", null, v))
    override fun getType(u: Uri) = null
    // Delete and update change nothing and report 0 rows.
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** The phone's SMS service ("isms") that SmsManager.divideMessage asks; Robolectric registers none. */
private fun installPhoneSmsService() {
    // Answers every ISms call by return type: asBinder gives the registered "isms" binder, int
    // methods 0, boolean methods false, all others null.
    val service = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, m, _ ->
        when { m.name == "asBinder" -> ServiceManager.getService("isms"); m.returnType == Integer.TYPE -> 0
            m.returnType == java.lang.Boolean.TYPE -> false; else -> null }
    } as ISms
    // Registered under "isms", the name SmsManager looks up.
    ShadowServiceManager.addBinderService("isms", ISms::class.java, service)
}

/** The rules the message jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class MessageRulesTest {
    private val app = ApplicationProvider.getApplicationContext<SappApp>()
    private val c get() = app.container
    private val dao get() = c.database.messageDao()

    @After fun stopApp() = stopAppScope()

    /**
     * Takes the first emission of the conversation flow, its rows at that moment.
     */
    private fun rows(key: String) = runBlocking { dao.observeConversation(key).first() }

    @Test
    fun conversationKeysAndNumberMatching() {
        // The +32 prefix and the national leading 0 are both dropped and separators ignored, so
        // both formats meet on one key.
        assertEquals("sms:470123456", SmsRepository.conversationKey("+32 470 12 34 56"))
        assertEquals("sms:470123456", SmsRepository.conversationKey("0470/12.34.56"))
        // Keys are trimmed and lowercased.
        assertEquals("ing belgique", PhoneUtil.key(" ING Belgique "))
        assertFalse(PhoneUtil.sameNumber("0470123456", "0470123457"))
        // Two empty numbers do not match, so blank numbers never merge conversations.
        assertFalse(PhoneUtil.sameNumber("", ""))
        // WhatsApp keys are the trimmed, lowercased name behind "wa:".
        assertEquals("wa:anna", WhatsAppRepository.conversationKey(" Anna "))
    }

    @Test
    fun syncFirstImportReadLaterUnreadSilentAndAttachesProviderId() = runBlocking {
        // READ_SMS only, so sync can read the provider. SEND_SMS is not granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.POST_NOTIFICATIONS)
        // Removing the flag makes the next sync a first import, since the data store keeps it
        // between tests.
        app.sappDataStore.edit { it.remove(booleanPreferencesKey("sms_import_done")) } // outlives the test app
        // Registered under the authority "sms", which Telephony.Sms.CONTENT_URI points at.
        Robolectric.setupContentProvider(FakeSmsProvider::class.java, "sms")
        val now = System.currentTimeMillis()
        // Returns the provider id of the new row as a string.
        fun row(address: String, body: String, ago: Long, type: Int = 1) = app.contentResolver.insert(Telephony.Sms.CONTENT_URI,
            contentValuesOf("address" to address, "body" to body, "date" to now - ago, "type" to type))!!.lastPathSegment
        // The first two rows share one number in two formats, and type 2 marks the second as sent.
        // Ages are 2 h, 1 h and 1.5 h.
        row("+32470111111", "Ancien", 7_200_000)
        row("0470 11 11 11", "Réponse", 3_600_000, 2)
        row("+32470999999", "Autre", 5_400_000)
        c.sms.sync()
        // Newest conversation first: the one ending with the sent reply an hour ago, whose preview
        // gets "Vous : ", then "Autre" from 1.5 h ago.
        assertEquals(listOf("Vous : Réponse", "Autre"), c.messages.conversations.first().map { it.preview })
        row("+32470111111", "Nouveau", 60_000)
        c.sms.sync()
        // Rows from the first import come in read. A row found by a later sync comes in unread.
        assertEquals(listOf("Ancien" to true, "Réponse" to true, "Nouveau" to false), rows("sms:470111111").map { it.body to it.isRead })
        c.sms.onSmsReceived("+32470222222", "Par le réseau")
        // The same SMS now also shows up in the provider after it arrived through the network
        // path.
        val id = row("+32470222222", "Par le réseau", 0)
        c.sms.sync()
        // Sync attaches the provider id to the stored row instead of adding a second one.
        assertEquals(listOf(id), rows("sms:470222222").map { it.externalId })
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { nm.allNotifications.isNotEmpty() }
        // Only the network SMS notified. The unread "Nouveau" from the later sync posted nothing.
        assertEquals(listOf("Par le réseau"), nm.allNotifications.map { it.extras.getString(EXTRA_TEXT) })
    }

    @Test
    fun smsAppNotificationIsDuplicateOnlyForRecentStoredSms() = runBlocking {
        // Stored through the network path just before, so it counts as recent.
        c.sms.onSmsReceived("+32470333333", "Rendez-vous à 15h")
        fun smsAppSays(text: String) = runBlocking {
            // Builds a notification as the phone's SMS app would post it, with only a content
            // text.
            c.sms.isDuplicateNotification(sbn("com.google.android.apps.messaging", Notification.Builder(app, "sms").setContentText(text)))
        }
        assertTrue(smsAppSays("Rendez-vous à 15h"))
        assertFalse(smsAppSays("Autre chose"))
    }

    @Test
    fun sendResultFollowsTheSentBroadcast() {
        installPhoneSmsService()
        val main = shadowOf(Looper.getMainLooper())
        // Starts send on the main dispatcher, then either fires the sent PendingIntent with code
        // or, for null, moves the main clock 21 s with no answer.
        fun sendWith(code: Int?): SendResult {
            val result = CoroutineScope(Dispatchers.Main).async { c.sms.send("+32470444444", "Test") }
            main.idle()
            val sms = shadowOf(app.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault())
            if (code == null) main.idleFor(Duration.ofSeconds(21)) else sms.lastSentTextMessageParams.sentIntent.send(code)
            main.idle()
            // Checked before await, so a send still waiting fails the assertion instead of
            // blocking.
            assertTrue(result.isCompleted)
            return runBlocking { result.await() }
        }
        // Without SEND_SMS the send fails even though no result code arrives.
        assertEquals(SendResult.FAILED, sendWith(null)) // no SEND_SMS permission
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        assertEquals(SendResult.SENT, sendWith(Activity.RESULT_OK))
        assertEquals(SendResult.NO_NETWORK, sendWith(SmsManager.RESULT_ERROR_NO_SERVICE))
        assertEquals(SendResult.FAILED, sendWith(SmsManager.RESULT_ERROR_GENERIC_FAILURE))
        // With permission but no sent broadcast within 21 s, send reports PENDING.
        assertEquals(SendResult.PENDING, sendWith(null))
    }

    @Test
    fun whatsAppTitleLosesCountAndLinesAreStoredOnceWithAuthors() {
        val now = System.currentTimeMillis()
        // Builds a group MessagingStyle notification. A null author marks a line as the user's
        // own.
        fun post(title: String, vararg lines: Triple<String?, String, Long>) {
            val style = Notification.MessagingStyle(Person.Builder().setName("Moi").build())
                .setConversationTitle(title).setGroupConversation(true)
            lines.forEach { (who, text, t) -> style.addMessage(text, t, who?.let { Person.Builder().setName(it).build() }) }
            c.whatsApp.onNotification(sbn("com.whatsapp", Notification.Builder(app, "wa").setStyle(style)))
        }
        val hello = Triple<String?, String, Long>("Paul", "Bonjour", now - 5_000)
        // The title carries a message count, yet the key is wa:famille.
        post("Famille (2 messages)", hello)
        waitFor { rows("wa:famille").size == 1 }
        // A reply stored locally with its own id and conversation name "x", dated between Bonjour
        // and the later Salut line.
        runBlocking { dao.insert(MessageEntity(source = MessageSource.WHATSAPP, externalId = "local:1", conversationKey = "wa:famille",
            conversationName = "x", body = "Salut", timestamp = now - 3_000, isIncoming = false, isRead = true)) } // sent from Sapp
        // The repost repeats Bonjour and lists the user's Salut, and only Coucou is new.
        post("Famille (3 messages)", hello, Triple(null, "Salut", now - 2_000), Triple("Julie", "Coucou", now - 1_000))
        waitFor { rows("wa:famille").any { it.body == "Coucou" } }
        // Expected: Bonjour stored once, the user's Salut kept as the local row (name "x", no
        // author), and incoming rows named after the title without its count.
        assertEquals(listOf("Famille Paul Bonjour true false", "x null Salut false true", "Famille Julie Coucou true false"),
            rows("wa:famille").map { "${it.conversationName} ${it.author} ${it.body} ${it.isIncoming} ${it.isRead}" })
    }
}
