/*
 * Renders the settings panel for the home screen's top-right corner and its home message, inside
 * the caller's column. Corner mode buttons and photo removal go straight to the view model, while
 * the photo picker launcher comes from the caller, which handles the returned URIs. The message
 * text and its type are kept as a local draft seeded from settings and reach the view model only
 * when the save or clear button is pressed. A short-lived saved flag drives the save button's
 * label and is cleared by a timed effect.
 */
package app.dalremex.sapp.ui.family

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalremex.sapp.data.settings.CornerMode
import app.dalremex.sapp.data.settings.HomeMessageType
import app.dalremex.sapp.data.settings.SappSettings
import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.theme.SappColors
import app.dalremex.sapp.ui.theme.SappDimens
import coil3.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.delay

/**
 * The picker must be registered with a contract that takes an image-only PickVisualMediaRequest
 * and returns a list of URIs; this panel only launches it.
 */
@Composable
internal fun ColumnScope.HomeLookPanelContent(
    settings: SappSettings,
    viewModel: HomeLookViewModel,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
) {
    SectionTitle("Coin en haut à droite")
    ModeButton("Rien", "⬜", settings.cornerMode == CornerMode.NONE) {
        viewModel.setMode(CornerMode.NONE)
    }
    ModeButton("Une photo", "🖼️", settings.cornerMode == CornerMode.PHOTO) {
        viewModel.setMode(CornerMode.PHOTO)
    }
    ModeButton("Photos qui défilent", "🎞️", settings.cornerMode == CornerMode.SLIDESHOW) {
        viewModel.setMode(CornerMode.SLIDESHOW)
    }
    // Photo controls appear only for PHOTO and SLIDESHOW, and the note text tells those two modes
    // apart.
    if (settings.cornerMode != CornerMode.NONE) {
        Note(
            if (settings.cornerMode == CornerMode.PHOTO) {
                "La première photo de la liste est affichée."
            } else {
                "Une nouvelle photo toutes les 8 secondes. Sans photo choisie, ce sont les photos des contacts favoris."
            }
        )
        BigButton("Ajouter des photos", "➕", SappColors.family, Modifier.fillMaxWidth().height(88.dp)) {
            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        // Each stored path gets one row showing the local file as a thumbnail, and the same path
        // string is what removePhoto receives.
        for (path in settings.cornerPhotos) {
            Row(horizontalArrangement = Arrangement.spacedBy(SappDimens.gap)) {
                AsyncImage(
                    model = File(path),
                    contentDescription = null,
                    modifier = Modifier.size(96.dp).clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop,
                )
                // weight(1f) gives the button whatever row width is left after the 96 dp thumbnail
                // and the gap.
                BigButton("Retirer", "🗑️", SappColors.neutral, Modifier.weight(1f).height(96.dp)) {
                    viewModel.removePhoto(path)
                }
            }
        }
    }
    SectionTitle("Message sur l'accueil")
    Note("Un petit mot doux, ou un rappel affiché en gros (« Kiné mardi à 10 h »). Laissez vide pour ne rien afficher.")
    // Keyed on the stored value, so the draft survives recreation but is reset whenever the stored
    // message or type changes, for example after saving or clearing.
    var message by rememberSaveable(settings.homeMessage) { mutableStateOf(settings.homeMessage) }
    var type by rememberSaveable(settings.homeMessageType) { mutableStateOf(settings.homeMessageType) }
    // Plain remember, so the confirmation is not kept across recreation.
    var saved by remember { mutableStateOf(false) }
    // Any edit clears saved, so the label goes back to the unsaved text.
    OutlinedTextField(
        value = message,
        onValueChange = {
            message = it
            saved = false
        },
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(color = SappColors.onBackground, fontSize = 24.sp),
        label = { Text("Message") },
        minLines = 2,
    )
    ModeButton("Petit mot ❤️", "💌", type == HomeMessageType.NOTE) {
        type = HomeMessageType.NOTE
        saved = false
    }
    ModeButton("Rappel du jour", "📌", type == HomeMessageType.REMINDER) {
        type = HomeMessageType.REMINDER
        saved = false
    }
    BigButton(
        if (saved) "Enregistré ✓" else "Enregistrer le message",
        "💾",
        SappColors.yes,
        Modifier.fillMaxWidth().height(96.dp),
    ) {
        // Sends the current draft text and type together, then shows the confirmation label and
        // starts the timed reset below.
        viewModel.saveMessage(message, type)
        saved = true
    }
    // Shown based on the stored message, not the draft, so it appears even while the draft is
    // empty; clearing keeps the draft's type.
    if (settings.homeMessage.isNotBlank()) {
        BigButton("Effacer le message", "🗑️", SappColors.neutral, Modifier.fillMaxWidth().height(80.dp)) {
            message = ""
            viewModel.saveMessage("", type)
        }
    }
    // Hides the saved confirmation again after a few seconds.
    LaunchedEffect(saved) {
        // When saved changes, the running effect is cancelled and restarted, so an edit within the
        // 3000 ms drops the pending reset.
        if (saved) {
            delay(3000L)
            saved = false
        }
    }
}
