/*
 * Builds a spoken prefix with the sender and the full time, adds a warning when the message is
 * flagged, then passes the prefix followed by the body to the view model's speak.
 */
package app.dalremex.sapp.ui.messages

import androidx.compose.runtime.State

import app.dalremex.sapp.data.db.MessageEntity
import app.dalremex.sapp.data.repository.ScamLevel
import app.dalremex.sapp.data.repository.ScamVerdict
import app.dalremex.sapp.util.TimeText

/** Speaks a message aloud, with a warning before the body if it is flagged as a scam. */
internal fun speakMessage(
    entity: MessageEntity,
    model: ConversationViewModel,
    name: String,
    verdicts: State<Map<Long, ScamVerdict>>,
) {
    // Only a DANGER verdict adds the warning. A missing verdict or any other level gives false.
    val isScam = verdicts.value[entity.id]?.level == ScamLevel.DANGER
    // When the message has no author, the conversation name is used instead.
    val sender = entity.author ?: name
    val prefix = buildString {
        append("Message de ")
        append(sender)
        append(", ")
        append(TimeText.full(entity.timestamp))
        append(". ")
        if (isScam) {
            append("Attention, ce message ressemble à une arnaque. ")
            append("Ne touchez à aucun lien. ")
        }
    }
    model.speak(prefix + entity.body)
}
