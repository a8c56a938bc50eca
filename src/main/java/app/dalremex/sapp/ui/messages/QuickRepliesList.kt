/*
 * Returns a composable lambda that draws a heading, then either an empty-list notice or one button
 * per stored quick reply. Tapping a button writes ReplyStep.ConfirmQuick, carrying that reply's
 * text, into the shared replyStep state, which moves the caller to the confirmation step. The
 * lambda reads quickReplies.value as it runs, so the buttons follow the current list.
 */
package app.dalremex.sapp.ui.messages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalremex.sapp.data.db.QuickReplyEntity
import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.theme.SappColors

/** The quick-reply list. Tapping one moves to a confirmation step. */
internal fun quickRepliesList(
    quickReplies: State<List<QuickReplyEntity>>,
    replyStep: MutableState<ReplyStep?>,
): @Composable () -> Unit = {
    Text(
        text = "Choisissez une réponse :",
        style = MaterialTheme.typography.titleLarge,
        color = SappColors.onBackground,
    )
    if (quickReplies.value.isEmpty()) {
        // This notice appears only when the list is empty. The loop below then draws no buttons,
        // so the heading and this notice are all the user sees.
        Text(
            text = "Aucune réponse rapide. " +
                "Un proche peut en ajouter dans les Réglages.",
            fontSize = 24.sp,
            color = SappColors.onBackground,
        )
    }
    quickReplies.value.forEach { reply ->
        BigButton(
            text = reply.text,
            icon = "💬",
            containerColor = SappColors.messages,
            modifier = Modifier.fillMaxWidth().height(88.dp),
            onClick = {
                replyStep.value = ReplyStep.ConfirmQuick(reply.text)
            },
        )
    }
}
