/*
 * Mirrors the system SMS provider into the app's message database and sends SMS through
 * SmsManager. A content observer on the provider schedules debounced syncs, and each sync runs
 * under a mutex, scans up to 500 of the newest provider rows and inserts the ones not yet stored.
 * Messages that arrive as PDUs are stored at once with a made-up external id, and a later sync
 * swaps in the provider id when text and time match. Sending waits up to 20 seconds for the sent
 * broadcast, maps its code to a SendResult and then schedules a sync.
 */
package app.dalremex.sapp.data.repository

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import android.telephony.SmsManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import app.dalremex.sapp.data.db.MessageDao
import app.dalremex.sapp.data.db.MessageEntity
import app.dalremex.sapp.data.db.MessageSource
import app.dalremex.sapp.data.settings.SettingsRepository
import app.dalremex.sapp.util.Perms
import app.dalremex.sapp.util.PhoneUtil

import java.util.UUID

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SmsRepository(
    private val context: Context,
    private val dao: MessageDao,
    private val names: NameResolver,
    private val settings: SettingsRepository,
    private val scope: CoroutineScope,
    private val onNewIncoming: (key: String, title: String, body: String, sender: String?) -> Unit,
) {
    private val mutex = Mutex()
    /**
     * Set only after registration succeeds, so if registration throws, a later startIfAllowed call
     * tries again; a non-null value stops a second registration.
     */
    private var observer: ContentObserver? = null
    /**
     * Kept so syncSoon can cancel the previous delayed sync before it starts.
     */
    private var pendingSync: Job? = null

    /**
     * Without READ_SMS this neither registers the observer nor syncs.
     */
    fun startIfAllowed() {
        if (!Perms.granted(context, Manifest.permission.READ_SMS)) return
        if (observer == null) {
            val handler = Handler(Looper.getMainLooper())
            val obs = object : ContentObserver(handler) {
                // Runs on the main looper and only schedules work; the import itself happens later
                // on the IO dispatcher.
                override fun onChange(selfChange: Boolean) = syncSoon()
            }
            runCatching {
                context.contentResolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, obs)
                observer = obs
            }
        }
        syncSoon()
    }

    /** Gathers frequent onChange calls into one delayed sync. */
    fun syncSoon() {
        // Each call restarts the 700 ms wait: three changes 200 ms apart give a single sync about
        // 700 ms after the last one.
        pendingSync?.cancel()
        pendingSync = scope.launch {
            delay(700)
            sync()
        }
    }

    /** Imports the available SMS into the database. On the first run, the whole capped history, without notifications. */
    suspend fun sync() = mutex.withLock {
        withContext(Dispatchers.IO) {
            if (!Perms.granted(context, Manifest.permission.READ_SMS)) return@withContext
            val firstRun = !settings.isSmsImportDone()
            // Provider row ids that are already stored; matching rows are skipped, so running sync
            // again is harmless.
            val existing = dao.externalIds(MessageSource.SMS).toHashSet()
            val nameCache = HashMap<String, String>()

            // A failed query or a null cursor ends the sync quietly, so the first-run flag stays
            // unset and the next sync counts as the first run again.
            val cursor = runCatching {
                context.contentResolver.query(
                    Telephony.Sms.CONTENT_URI,
                    arrayOf("_id", "address", "body", "date", "type"),
                    "type IN (1, 2, 4, 5, 6)",
                    null,
                    "date DESC",
                )
            }.getOrNull() ?: return@withContext
            // Rows are read newest first (the cap keeps the newest) and inserted oldest first, so a
            // conversation's newest message gets its largest id.
            val batch = ArrayList<MessageEntity>()
            cursor.use { c ->
                var imported = 0
                // The counter rises before the checks below, so skipped rows count too: if the 500
                // newest rows are all stored already, no older row is read.
                while (c.moveToNext() && imported < 500) {
                    imported++
                    val id = c.getLong(0).toString()
                    if (id in existing) continue
                    val address = c.getString(1) ?: continue
                    val body = c.getString(2).orEmpty()
                    val date = c.getLong(3)
                    // Only inbox rows are incoming; the other types the query selects all count as
                    // outgoing.
                    val incoming = c.getInt(4) == Telephony.Sms.MESSAGE_TYPE_INBOX
                    val key = conversationKey(address)

                    if (incoming) {
                        // If the PDU already stored this message, only the system id is set.
                        val pending = dao.findPendingSms(key, body, date - 120_000, date + 120_000)
                        if (pending != null) {
                            dao.updateExternalId(pending.id, id)
                            continue
                        }
                    }

                    // Each address is resolved only once per sync, and the raw address stands in
                    // when no name is found.
                    val name = nameCache.getOrPut(address) { names.nameFor(address) ?: address }
                    batch.add(
                        MessageEntity(
                            source = MessageSource.SMS,
                            externalId = id,
                            conversationKey = key,
                            conversationName = name,
                            address = address,
                            body = body,
                            timestamp = date,
                            isIncoming = incoming,
                            isRead = firstRun || !incoming, // the first import and outgoing messages do not ring
                        ),
                    )
                }
            }
            batch.asReversed().forEach { dao.insert(it) }
            // The flag is set only after every insert has run, so later syncs notify normally.
            if (firstRun) settings.markSmsImportDone()
        }
    }

    /** Stores an incoming SMS received directly (PDU) and reports it. */
    suspend fun onSmsReceived(address: String, body: String) {
        val now = System.currentTimeMillis()
        val key = conversationKey(address)
        val name = names.nameFor(address) ?: address
        val id = dao.insert(
            MessageEntity(
                source = MessageSource.SMS,
                externalId = "to+$key:$now:${body.hashCode()}",
                conversationKey = key,
                conversationName = name,
                address = address,
                body = body,
                timestamp = now,
                isIncoming = true,
                isRead = false,
            ),
        )
        // A returned id of -1 means nothing was stored, and then no notification callback is made.
        if (id != -1L) onNewIncoming(key, name, body, address)
        // Schedules a sync to pick up the provider's copy of the message.
        syncSoon()
    }

    /** Whether a recent incoming SMS with the same text as the notification is already stored. */
    suspend fun isDuplicateNotification(sbn: StatusBarNotification): Boolean {
        val style = NotificationCompat.MessagingStyle
            .extractMessagingStyleFromNotification(sbn.notification)
        // Takes the last MessagingStyle message and falls back to the notification's main text; a
        // notification with neither is never treated as a duplicate.
        val lastText = style?.messages?.lastOrNull()?.text?.toString()
            ?: sbn.notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
            ?: return false
        // Only incoming SMS stored in the last five minutes are compared.
        val since = System.currentTimeMillis() - 5 * 60_000
        return dao.countRecentIncomingSms(lastText, since) > 0
    }

    /** Sends an SMS and waits for SmsManager's real result. */
    suspend fun send(address: String, text: String): SendResult = withContext(Dispatchers.Main) {
        if (!Perms.granted(context, Manifest.permission.SEND_SMS)) return@withContext SendResult.FAILED

        // A random action per send, so that two sends in progress never receive each other's
        // results.
        val action = "${context.packageName}.SMS_SENT.${UUID.randomUUID()}"
        // Timing out cancels the coroutine, and invokeOnCancellation then unregisters the
        // receiver.
        val code = withTimeoutOrNull(20_000) {
            suspendCancellableCoroutine<Int> { cont ->
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(ctx: Context, intent: Intent) {
                        // Unregistering on the first broadcast means that for a multipart send,
                        // the first part to report decides the result.
                        runCatching { context.unregisterReceiver(this) }
                        if (cont.isActive) cont.resume(resultCode)
                    }
                }
                ContextCompat.registerReceiver(
                    context, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED,
                )
                cont.invokeOnCancellation { runCatching { context.unregisterReceiver(receiver) } }

                // Request code 0 is shared by every send, but the unique action keeps each
                // PendingIntent separate.
                val sentIntent = PendingIntent.getBroadcast(
                    context, 0,
                    Intent(action).setPackage(context.packageName),
                    PendingIntent.FLAG_IMMUTABLE,
                )
                val sent = try {
                    val manager = smsManager()
                    val parts = manager.divideMessage(text)
                    if (parts.size <= 1) {
                        manager.sendTextMessage(address, null, text, sentIntent, null)
                    } else {
                        val intents = ArrayList<PendingIntent>().apply {
                            // The same sent intent is reused for every part.
                            repeat(parts.size) { add(sentIntent) }
                        }
                        manager.sendMultipartTextMessage(address, null, parts, intents, null)
                    }
                    true
                } catch (e: Exception) {
                    false
                }
                if (!sent) {
                    runCatching { context.unregisterReceiver(receiver) }
                    // own code: SmsManager refused before sending
                    if (cont.isActive) cont.resume(-999)
                }
            }
        }
        // Runs after every outcome, timeout included, so the provider's copy of the sent message
        // is imported.
        syncSoon()
        when (code) {
            null -> SendResult.PENDING // no result within 20 seconds
            Activity.RESULT_OK -> SendResult.SENT
            SmsManager.RESULT_ERROR_NO_SERVICE,
            SmsManager.RESULT_ERROR_RADIO_OFF -> SendResult.NO_NETWORK
            else -> SendResult.FAILED
        }
    }

    @Suppress("DEPRECATION")
    private fun smsManager(): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // If getSystemService returns null, this falls back to the default manager.
            context.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()
        } else {
            SmsManager.getDefault()
        }

    companion object {
        /**
         * Shared by the PDU path and sync, so that both file a given number under the same
         * conversation.
         */
        fun conversationKey(address: String): String = "sms:" + PhoneUtil.key(address)
    }
}
