/*
 * Draws the favorites screen from the current value of a State list: a count line, an add button
 * while there is room, any pending message, an emergency warning and one row per favorite. Adding
 * a contact launches the system contact picker through the supplied launcher, so the result goes
 * to wherever that launcher was registered. The message is a shared MutableState that this screen
 * clears before each pick and shows whenever it is non-null.
 */
package app.dalremex.sapp.ui.family

import android.content.Intent
import android.provider.ContactsContract
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dalremex.sapp.data.db.ContactEntity
import app.dalremex.sapp.data.repository.ContactRepository
import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.theme.SappColors

/** Contenu de l'écran des contacts favoris (ajout depuis les contacts + liste). */
internal class FavoritesScreenContent(
    private val picker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val favorites: State<List<ContactEntity>>,
    private val message: MutableState<String?>,
    private val onEdit: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val list = favorites.value
        // Only counts above 1 add the "s": 1 gives "1 contact sur 8", 3 gives "3 contacts sur 8",
        // and 0 gives "0 contact sur 8".
        Body("${list.size} contact${if (list.size > 1) "s" else ""} sur 8. Ils apparaissent dans « Appeler » et « Envoyer à… ».")
        // The add button disappears once the list reaches ContactRepository.MAX_FAVORITES.
        if (list.size < ContactRepository.MAX_FAVORITES) {
            BigButton(
                "Ajouter un contact", "➕", SappColors.family,
                modifier = Modifier.fillMaxWidth().height(96.dp),
            ) {
                // Clears the previous result text so an old failure message does not stay visible
                // during a new pick.
                message.value = null
                // Picking from the Phone content URI returns a phone-number row, not a whole
                // contact.
                picker.launch(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
            }
        }
        message.value?.let { Body(it) }
        // The warning appears only when at least one favorite exists and none is marked as an
        // emergency contact; an empty list shows no warning.
        if (list.none { it.isEmergency } && list.isNotEmpty())
            Body("⚠️ Aucun contact d'urgence : touchez un contact puis « Contact d'urgence ».")
        // Tapping a row passes that contact's id to onEdit.
        list.forEach { c -> FavoriteRow(c) { onEdit(c.id) } }
    }
}
