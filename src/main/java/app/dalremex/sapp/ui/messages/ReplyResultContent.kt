/*
 * Builds the result-step composable. It maps the Done step's outcome to an emoji and a message,
 * adds a retry or WhatsApp button when that outcome calls for one, and always ends with a button
 * that sets replyStep to null to close the reply flow. The step is cast to ReplyStep.Done, so
 * callers must pass only that kind of step.
 */
package app.dalremex.sapp.ui.messages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.components.Emoji
import app.dalremex.sapp.ui.theme.SappColors

/** Content of the result step: shows the outcome with a matching next action. */
internal fun replyResultContent(
    step: ReplyStep,
    name: String,
    vm: ConversationViewModel,
    replyStep: MutableState<ReplyStep?>,
    sendNow: (String) -> Unit,
): @Composable () -> Unit = {
    val result = step as ReplyStep.Done
    val (emoji, text) = when (result.outcome) {
        // SENT and PENDING show the same check mark and differ only in wording, so both read as
        // success.
        SendOutcome.SENT -> "✅" to "Message envoyé à $name"
        SendOutcome.PENDING ->
            "✅" to "Votre message pour $name est en route."
        SendOutcome.NO_NETWORK ->
            "📶" to "Pas de réseau pour le moment. Réessayez dans un petit moment."
        SendOutcome.FAILED ->
            "🙂" to "Le message n'est pas parti. Réessayez dans un petit moment."
        SendOutcome.NEEDS_WHATSAPP ->
            "🟢" to "Pour répondre à $name, il faut ouvrir WhatsApp."
    }
    Emoji(emoji, fontSize = 72.sp)
    Text(
        text = text,
        style = MaterialTheme.typography.headlineLarge,
        textAlign = TextAlign.Center,
        color = SappColors.onBackground,
    )
    when (result.outcome) {
        // Both failure outcomes offer a retry that hands the original result.text back to sendNow.
        // The button itself leaves replyStep unchanged, so any change of step is left to sendNow.
        SendOutcome.NO_NETWORK,
        SendOutcome.FAILED -> BigButton(
            text = "Réessayer",
            icon = "🔁",
            containerColor = SappColors.messages,
            modifier = Modifier.fillMaxWidth().height(96.dp),
            onClick = { sendNow(result.text) },
        )
        // replyStep is cleared before openWhatsApp is called, so the reply flow is already closed
        // when the user is sent to WhatsApp.
        SendOutcome.NEEDS_WHATSAPP -> BigButton(
            text = "Ouvrir WhatsApp",
            icon = "🟢",
            containerColor = SappColors.photos,
            modifier = Modifier.fillMaxWidth().height(96.dp),
            onClick = {
                replyStep.value = null
                vm.openWhatsApp(name)
            },
        )
        else -> Unit
    }
    BigButton(
        text = "D'accord",
        icon = "👍",
        containerColor = SappColors.neutral,
        modifier = Modifier.fillMaxWidth().height(96.dp),
        onClick = { replyStep.value = null },
    )
}
