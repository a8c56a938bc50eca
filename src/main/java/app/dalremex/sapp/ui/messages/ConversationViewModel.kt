package app.dalremex.sapp.ui.messages

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope

import app.dalremex.sapp.SappApp
import app.dalremex.sapp.data.db.MessageEntity
import app.dalremex.sapp.data.db.MessageSource
import app.dalremex.sapp.data.db.QuickReplyEntity
import app.dalremex.sapp.data.repository.ScamVerdict
import app.dalremex.sapp.data.repository.SendResult

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Une conversation : messages, réponses rapides, lecture, lecture à voix haute et envoi de réponse.
 *
 * L'envoi est routé selon la source du dernier message (SMS ou WhatsApp).
 */
class ConversationViewModel(
    application: Application,
    handle: SavedStateHandle,
) : AndroidViewModel(application) {

    private val container = (application as SappApp).container

    /** Clé de conversation. */
    val key: String = checkNotNull(handle["key"])

    val messages: StateFlow<List<MessageEntity>> = container.messages.conversation(key).stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList(),
    )

    val quickReplies: StateFlow<List<QuickReplyEntity>> = container.quickReplies.all.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList(),
    )

    /**
     * Analyse anti-arnaque de chaque message entrant, recalculée quand la conversation change.
     * Clé : id du message → verdict.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val verdicts: StateFlow<Map<Long, ScamVerdict>> = container.messages.conversation(key)
        .mapLatest { list -> list.filter { it.isIncoming }.associate { it.id to container.assess(it) } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /** Marque la conversation comme lue (et retire sa notification). */
    fun markRead() {
        // The notification is cancelled at once, without waiting for the database update in this
        // coroutine.
        viewModelScope.launch { container.messages.markRead(key) }
        container.notifier.cancel(key)
    }

    /** « Lire à voix haute » un message. */
    fun speak(text: String) {
        container.speaker.speak(text)
    }

    fun stopSpeaking() {
        container.speaker.stop()
    }

    /**
     * Envoie une réponse selon la source du dernier message : par SMS, ou en réponse WhatsApp.
     */
    suspend fun send(text: String): SendOutcome {
        // This is a snapshot. It stays empty until the list has been collected at least once, so
        // sending before then returns FAILED.
        val value = messages.value
        val last = value.lastOrNull() ?: return SendOutcome.FAILED
        return when (last.source) {
            MessageSource.SMS -> {
                // The number comes from the newest message that has an address, which may be older
                // than the last message.
                val number = value.lastOrNull { it.address != null }?.address
                    ?: return SendOutcome.FAILED
                // Maps each SendResult to the matching outcome. The `when` must stay exhaustive.
                when (container.sms.send(number, text)) {
                    SendResult.SENT -> SendOutcome.SENT
                    SendResult.PENDING -> SendOutcome.PENDING
                    SendResult.NO_NETWORK -> SendOutcome.NO_NETWORK
                    SendResult.FAILED -> SendOutcome.FAILED
                }
            }
            MessageSource.WHATSAPP -> {
                // The reply uses the conversation name of the last message. A false result means
                // WhatsApp could not send it, so the caller is told WhatsApp is needed rather than
                // given a plain failure.
                val ok = container.whatsApp.reply(key, last.conversationName, text)
                if (ok) SendOutcome.SENT else SendOutcome.NEEDS_WHATSAPP
            }
        }
    }

    /** Ouvre la conversation correspondante dans WhatsApp (pour les conversations WhatsApp). */
    fun openWhatsApp(name: String) {
        viewModelScope.launch { container.whatsApp.open(name) }
    }
}
