package app.dalremex.sapp.ui.family

import android.net.Uri
import androidx.compose.runtime.MutableState

/** Copie une photo choisie et applique son chemin. */
internal suspend fun importPhoto(model: FamilyViewModel, uri: Uri, photoPath: MutableState<String?>) {
    // A null result from copyPhoto leaves the current photo path unchanged.
    model.copyPhoto(uri)?.let { photoPath.value = it }
}
