/*
 * Shows the edit form for one favorite contact: photo, name, relation, phone, emergency flag, list
 * position, save and remove. The caller owns every edited value in MutableState holders, so this
 * form only writes into them. Nothing reaches the view model until Enregistrer is pressed, except
 * reordering, which goes to the view model at once using the stored contact's id.
 */
package app.dalremex.sapp.ui.family

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.dalremex.sapp.data.db.ContactEntity
import app.dalremex.sapp.ui.components.Avatar
import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.theme.SappColors
import app.dalremex.sapp.ui.theme.SappDimens
import app.dalremex.sapp.util.PhoneUtil

@Composable
fun ColumnScope.ContactEditContent(
    nameState: MutableState<String>,
    relationState: MutableState<String>,
    phoneState: MutableState<String>,
    emergencyState: MutableState<Boolean>,
    viewModel: FamilyViewModel,
    contact: ContactEntity,
    photoPathState: MutableState<String?>,
    onDone: () -> Unit,
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    favoritesState: State<List<ContactEntity>>,
    confirmDeleteState: MutableState<Boolean>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A blank name falls back to "?" so the avatar always has something to show.
        Avatar(nameState.value.ifBlank { "?" }, photoPathState.value, 96.dp)
        Spacer(Modifier.width(16.dp))
        BigButton(
            text = "Changer la photo",
            icon = "🖼️",
            containerColor = SappColors.family,
            modifier = Modifier.weight(1f).height(88.dp)
        ) {
            // The picker is limited to images, and the chosen Uri goes to the caller's launcher
            // callback rather than to this function.
            photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }
    EditField("Prénom (affiché en gros)", nameState.value) { nameState.value = it }
    EditField("Lien, par exemple « ma fille »", relationState.value) { relationState.value = it }
    EditField("Numéro de téléphone", phoneState.value, KeyboardType.Phone) { phoneState.value = it }

    BigButton(
        text = if (emergencyState.value) "Contact d'urgence : OUI" else "Contact d'urgence : NON",
        icon = "🆘",
        containerColor = if (emergencyState.value) SappColors.sos else SappColors.neutral,
        modifier = Modifier.fillMaxWidth().height(88.dp)
    ) { emergencyState.value = !emergencyState.value }

    // indexOfFirst gives -1 when the contact is absent from favoritesState, so the text then reads
    // "0 sur N". The third of five contacts reads "3 sur 5". The text recomposes whenever the
    // favorites list changes, for example after a move.
    Body("Position dans la liste : ${favoritesState.value
        .indexOfFirst { it.id == contact.id } + 1} sur ${favoritesState.value.size}")
    Row(horizontalArrangement = Arrangement.spacedBy(SappDimens.gap), verticalAlignment = Alignment.Top) {
        // true moves the contact up and false moves it down. The move is applied straight away, so
        // unsaved field edits stay in their state holders.
        BigButton(
            text = "Plus haut",
            icon = "⬆️",
            containerColor = SappColors.neutral,
            modifier = Modifier.weight(1f).height(80.dp)
        ) { viewModel.move(contact.id, true) }
        BigButton(
            text = "Plus bas",
            icon = "⬇️",
            containerColor = SappColors.neutral,
            modifier = Modifier.weight(1f).height(80.dp)
        ) { viewModel.move(contact.id, false) }
    }

    BigButton(
        text = "Enregistrer",
        icon = "💾",
        containerColor = SappColors.yes,
        modifier = Modifier.fillMaxWidth().height(96.dp)
    ) {
        // Saving needs a non-blank name and at least three characters in PhoneUtil.digits of the
        // phone. Otherwise the press does nothing and the form stays open.
        if (nameState.value.isNotBlank() && PhoneUtil.digits(phoneState.value).length >= 3) {
            // copy keeps the contact's id and any fields not listed here, so this updates the same
            // row. Text is stored trimmed, and the phone is kept as typed, not reduced to digits.
            viewModel.save(
                contact.copy(
                    name = nameState.value.trim(),
                    relation = relationState.value.trim(),
                    phone = phoneState.value.trim(),
                    photoPath = photoPathState.value,
                    isEmergency = emergencyState.value
                )
            )
            // onDone runs only after save has been called, and only when validation passed.
            onDone()
        }
    }
    // This only raises the flag; the caller is expected to show the confirmation and do the
    // removal.
    BigButton(
        text = "Retirer des favoris",
        icon = "🗑️",
        containerColor = SappColors.sos,
        modifier = Modifier.fillMaxWidth().height(88.dp)
    ) { confirmDeleteState.value = true }
}
