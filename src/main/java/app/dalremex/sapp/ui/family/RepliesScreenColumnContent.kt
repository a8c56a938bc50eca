/*
 * Renders the body of the quick-replies editor. It lists the stored replies as buttons, then shows
 * a text field and an add button. All state is hoisted to the caller: repliesState supplies the
 * list, draftState holds the field text, and toDeleteState receives the reply chosen for removal.
 * Deletion is not performed here; only the chosen entity is stored for whoever reads
 * toDeleteState.
 */
package app.dalremex.sapp.ui.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalremex.sapp.data.db.QuickReplyEntity
import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.theme.SappColors

internal class RepliesScreenColumnContent(
    private val draftState: MutableState<String>,
    private val vm: FamilyViewModel,
    private val repliesState: State<List<QuickReplyEntity>>,
    private val toDeleteState: MutableState<QuickReplyEntity?>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Body("Phrases proposées par « Réponse rapide ». Touchez une phrase pour la retirer.")
        // Tapping a reply only marks it in toDeleteState, and nothing is removed at this point.
        // Tapping another reply replaces the earlier choice.
        repliesState.value.forEach { r ->
            BigButton(
                text = r.text,
                icon = "🗑️",
                containerColor = SappColors.neutral,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(80.dp),
                contentDescription = "Retirer la réponse ${r.text}",
                onClick = { toDeleteState.value = r }
            )
        }
        val draft = draftState.value
        // The field is fully controlled: it shows draftState and writes every edit back to
        // draftState.
        OutlinedTextField(
            value = draft,
            onValueChange = { draftState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nouvelle réponse") },
            textStyle = TextStyle(color = SappColors.onBackground, fontSize = 24.sp)
        )
        BigButton(
            text = "Ajouter cette réponse",
            icon = "➕",
            containerColor = SappColors.family,
            modifier = Modifier
                .fillMaxWidth()
                .height(88.dp),
            onClick = {
                if (draftState.value.isNotBlank()) {
                    // This is reached only when the draft has a non-whitespace character, so "   "
                    // is ignored. The text is passed as typed, without trimming, and the field is
                    // then cleared for the next entry.
                    vm.addReply(draftState.value)
                    draftState.value = ""
                }
            }
        )
    }
}
