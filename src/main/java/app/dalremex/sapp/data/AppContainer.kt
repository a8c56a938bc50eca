package app.dalremex.sapp.data

import android.content.Context
import app.dalremex.sapp.data.db.MessageEntity
import app.dalremex.sapp.data.db.MessageSource
import app.dalremex.sapp.data.db.SappDatabase
import app.dalremex.sapp.data.repository.CallFilterRepository
import app.dalremex.sapp.data.repository.ContactRepository
import app.dalremex.sapp.data.repository.MessageRepository
import app.dalremex.sapp.data.repository.NameResolver
import app.dalremex.sapp.data.repository.PhotoRepository
import app.dalremex.sapp.data.repository.QuickReplyRepository
import app.dalremex.sapp.data.repository.ScamLevel
import app.dalremex.sapp.data.repository.ScamRepository
import app.dalremex.sapp.data.repository.ScamVerdict
import app.dalremex.sapp.data.repository.SmsRepository
import app.dalremex.sapp.data.repository.WhatsAppRepository
import app.dalremex.sapp.data.settings.SettingsRepository
import app.dalremex.sapp.data.system.DeviceStatusRepository
import app.dalremex.sapp.service.Notifier
import app.dalremex.sapp.service.SappVoiceManager
import app.dalremex.sapp.service.Speaker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Manual dependency container. Most collaborators are created lazily on first use.
 *
 * Repositories are grouped by domain; the sender-trust rule lives in exactly one
 * place ([isKnownSender]) so the scam assessment and the incoming-message
 * announcement never disagree about whether a sender is familiar.
 */
class AppContainer(context: Context) {

    val appContext = context.applicationContext
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // — Core ———————————————————————————————————————————————————
    val database by lazy { SappDatabase.build(appContext) }
    val settings = SettingsRepository(appContext)
    val deviceStatus by lazy { DeviceStatusRepository(appContext) }
    val sappVoices = SappVoiceManager(appContext)
    val speaker = Speaker(appContext, settings, appScope, sappVoices)
    val notifier = Notifier(appContext)

    // — Contacts & vocabulary ——————————————————————————————————
    val contacts by lazy {
        ContactRepository(appContext, database, database.contactDao())
    }
    val quickReplies by lazy {
        QuickReplyRepository(database.quickReplyDao(), settings)
    }

    // — Messaging ——————————————————————————————————————————————
    val messages by lazy {
        MessageRepository(database.messageDao(), database.contactDao())
    }
    val names by lazy {
        NameResolver(appContext, database.contactDao())
    }
    val photos by lazy { PhotoRepository(appContext) }
    val sms by lazy {
        SmsRepository(appContext, database.messageDao(), names, settings, appScope) { key, name, preview, address ->
            announceNewMessage(key, name, preview, viaWhatsApp = false, address = address)
        }
    }
    val whatsApp by lazy {
        WhatsAppRepository(appContext, database.messageDao(), database.contactDao(), appScope) { key, name, preview, address ->
            announceNewMessage(key, name.orEmpty(), preview, viaWhatsApp = true, address = address)
        }
    }

    // — Anti-spam & security ——————————————————————————————————
    val callFilter by lazy {
        CallFilterRepository(appContext, database.callFilterDao(), names, settings)
    }
    val scams by lazy {
        ScamRepository(appContext, database, database.phishingDao(), settings)
    }

    init {
        // A sender that clears the call filter is always introduced by name.
        names.allowedCheck = { number -> database.callFilterDao().isAllowed(number) > 0 }
    }

    // — Shared policy ——————————————————————————————————————————

    /**
     * True when the sender is someone the user knows: for SMS, an [address] the
     * name resolver recognises; for WhatsApp, a chat [name] that is not a bare
     * number. Shared by the scam assessment and the message announcement.
     */
    suspend fun isKnownSender(source: MessageSource, name: String?, address: String?): Boolean =
        when (source) {
            MessageSource.SMS -> address != null && names.isKnown(address)
            // A chat whose name is a readable label rather than a number is familiar.
            MessageSource.WHATSAPP -> !names.looksLikeNumber(name)
        }

    /** The ready-to-announce verdict for an incoming message. */
    suspend fun assess(message: MessageEntity): ScamVerdict {
        if (!message.isIncoming) return ScamVerdict.SAFE
        return scams.assess(
            body = message.body,
            knownSender = isKnownSender(message.source, message.conversationName, message.address),
        )
    }

    /** Notifies and, when enabled, speaks about a freshly received message. */
    fun announceNewMessage(key: String, name: String, preview: String, viaWhatsApp: Boolean, address: String?) {
        appScope.launch {
            val current = settings.current()
            val source = if (viaWhatsApp) MessageSource.WHATSAPP else MessageSource.SMS
            val known = isKnownSender(source, name, address)
            val verdict = scams.assess(preview, known)

            val who = if (known) "de ${name}" else "d'un numéro inconnu"
            val kind = if (viaWhatsApp) "WhatsApp " else ""
            val header = "Nouveau message $kind$who"
            val shown = if (verdict.level == ScamLevel.DANGER) {
                // Never show a danger message's content in the notification.
                "⚠️ Attention : ce message ressemble à une arnaque."
            } else {
                preview
            }
            notifier.newMessage(key, header, shown, current.ringEnabled)
            if (current.announceEnabled) {
                // Let the ring cadence finish, then speak.
                if (current.ringEnabled) delay(2500)
                val toSpeak = if (verdict.level == ScamLevel.DANGER) {
                    "$header. Attention, il ressemble à une arnaque. Ne touchez à aucun lien."
                } else header
                speaker.speak(toSpeak)
            }
        }
    }
}
