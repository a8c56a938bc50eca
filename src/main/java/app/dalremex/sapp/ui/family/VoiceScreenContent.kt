/*
 * Draws the voice settings as two on/off buttons and a test button, stacked in the caller's
 * Column. It reads one fixed SappSettings snapshot, and each click goes to FamilyViewModel. New
 * values only show once the caller builds this class again with fresher settings.
 */
package app.dalremex.sapp.ui.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.dalremex.sapp.data.settings.SappSettings
import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.theme.SappColors

class VoiceScreenContent(
    private val settings: SappSettings,
    private val model: FamilyViewModel,
) {
    /**
     * As an extension on ColumnScope, Content can only be called inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Body("Quand un message arrive :")
        BigButton(
            text = if (settings.ringEnabled) "Sonnerie : OUI" else "Sonnerie : NON",
            icon = "🔔",
            containerColor = if (settings.ringEnabled) SappColors.yes else SappColors.neutral,
            modifier = Modifier.fillMaxWidth().height(96.dp),
            onClick = { model.setRing(!settings.ringEnabled) },
        )
        BigButton(
            text = if (settings.announceEnabled) "Annonce à voix haute : OUI"
            else "Annonce à voix haute : NON",
            icon = "🗣️",
            containerColor = if (settings.announceEnabled) SappColors.yes else SappColors.neutral,
            modifier = Modifier.fillMaxWidth().height(96.dp),
            onClick = { model.setAnnounce(!settings.announceEnabled) },
        )
        Body("L'annonce dit par exemple : « Nouveau message de Marie ». Le téléphone vibre toujours.")
        BigButton(
            text = "Essayer",
            icon = "🔊",
            containerColor = SappColors.family,
            modifier = Modifier.fillMaxWidth().height(88.dp),
            onClick = { model.testAnnounce() },
        )
    }
}
