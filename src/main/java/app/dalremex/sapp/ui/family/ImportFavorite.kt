package app.dalremex.sapp.ui.family

import android.net.Uri
import androidx.compose.runtime.MutableState

/** Ajoute le contact choisi aux favoris et ouvre son édition, sinon affiche un message d'échec. */
internal suspend fun importFavorite(model: FamilyViewModel, uri: Uri, onEdit: (Long) -> Unit, message: MutableState<String?>) {
    // A null id shows the failure message instead of opening editing.
    model.addFromPicker(uri)?.let(onEdit) ?: run { message.value = "Ce contact n'a pas pu être ajouté." }
}
