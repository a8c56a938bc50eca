package app.dalremex.sapp.ui.messages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.theme.SappColors

/** The choice step: the three big ways to answer. */
internal fun replyChoiceButtons(
    name: String,
    replyStep: MutableState<ReplyStep?>,
    startDictation: () -> Unit,
): @Composable () -> Unit = {
    Text(
        text = "Comment voulez-vous répondre à $name ?",
        style = MaterialTheme.typography.titleLarge,
        color = SappColors.onBackground,
    )
    BigButton(
        text = "Réponse rapide",
        icon = "💬",
        containerColor = SappColors.messages,
        modifier = Modifier.fillMaxWidth().height(96.dp),
        onClick = { replyStep.value = ReplyStep.Quick },
    )
    BigButton(
        text = "Parler",
        icon = "🎤",
        containerColor = SappColors.messages,
        modifier = Modifier.fillMaxWidth().height(96.dp),
        onClick = { startDictation() },
    )
    BigButton(
        text = "Écrire",
        icon = "⌨️",
        containerColor = SappColors.messages,
        modifier = Modifier.fillMaxWidth().height(96.dp),
        onClick = { replyStep.value = ReplyStep.Write },
    )
}
