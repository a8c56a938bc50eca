/*
 * Draws the voice settings column: a test button, speed step buttons, one button per speech
 * engine, and then either the built-in Sapp voice catalogue or the phone engine's French voices
 * with a shortcut to the system voice settings. Current choices are read from settings and from
 * the three State holders while composing, so a change to any of them redraws the column. Each
 * button only forwards to one VoiceViewModel call and changes nothing itself. Which voice section
 * appears depends only on whether settings.ttsEngine equals the built-in engine's package name.
 */
package app.dalremex.sapp.ui.family

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dalremex.sapp.data.settings.SappSettings
import app.dalremex.sapp.service.EngineChoice
import app.dalremex.sapp.service.SappVoiceManager
import app.dalremex.sapp.service.SappVoiceStatus
import app.dalremex.sapp.service.VoiceChoice
import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.theme.SappColors
import app.dalremex.sapp.ui.theme.SappDimens
import app.dalremex.sapp.util.safeStart

/**
 * Keeps the view model, settings, context and observed lists together so the column can be drawn
 * by calling the instance like a composable function.
 */
internal class VoicePickColumnContent(
    private val vm: VoiceViewModel,
    private val settings: SappSettings,
    private val context: Context,
    private val engines: State<List<EngineChoice>>,
    private val sappStatus: State<Map<String, SappVoiceStatus>>,
    private val voices: State<List<VoiceChoice>>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // The click lambda is remembered with vm as its key, so the same lambda is reused across
        // recompositions until the view model changes.
        BigButton(
            text = "Essayer la voix",
            icon = "🔊",
            containerColor = SappColors.yes,
            modifier = Modifier
                .fillMaxWidth()
                .height(96.dp),
            onClick = remember(vm) {
                {
                    vm.test()
                }
            },
        )
        SectionTitle("Vitesse")
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(SappDimens.gap),
        ) {
            // The lambda reads settings.ttsRate when it is tapped, not when it is composed, so
            // repeated taps step from the latest stored rate, for example 1.0 then 0.9 then 0.8.
            // No lower or upper bound is applied here.
            BigButton(
                text = "Plus lent",
                icon = "🐢",
                containerColor = SappColors.neutral,
                modifier = Modifier
                    .weight(1f)
                    .height(80.dp),
                onClick = remember(vm, settings) {
                    {
                        vm.setRate(settings.ttsRate - 0.1f)
                    }
                },
            )
            BigButton(
                text = "Plus vite",
                icon = "🐇",
                containerColor = SappColors.neutral,
                modifier = Modifier
                    .weight(1f)
                    .height(80.dp),
                onClick = remember(vm, settings) {
                    {
                        vm.setRate(settings.ttsRate + 0.1f)
                    }
                },
            )
        }
        // The rate is shown as a whole percentage, so 0.9 displays as "90 %" and 1.25 as "125 %".
        Note("Vitesse actuelle : ${"%.0f".format(settings.ttsRate * 100)} %")

        SectionTitle("Moteur de voix")
        Note(
            "Deux possibilités : la voix intégrée à Sapp, naturelle et identique " +
                "sur tous les téléphones, ou le moteur du téléphone (Google, Samsung…).",
        )
        // The engine in use is read once per composition and only matters when no engine has been
        // saved in settings.
        val inUse = vm.engineInUse()
        for (e in engines.value) {
            // An engine counts as selected when it matches the saved engine or, when none is
            // saved, the engine reported in use.
            val selected = e.packageName == (settings.ttsEngine ?: inUse)
            BigButton(
                text = e.label + if (selected) " ✓" else "",
                icon = if (e.packageName == "app.dalremex.sapp.voix") "⭐" else "⚙️",
                containerColor = if (selected) SappColors.yes else SappColors.family,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(88.dp),
                onClick =
                    remember(vm, e) {
                        {
                            vm.chooseEngine(e.packageName)
                        }
                    },
            )
        }

        // When ttsEngine is null, the phone voice section is shown, even if the engine in use is
        // the built-in one.
        if (settings.ttsEngine == "app.dalremex.sapp.voix") {
            // Catalogue des voix intégrées à Sapp (téléchargées à la demande).
            SectionTitle("Voix Sapp")
            Note(
                "Chaque voix se télécharge une seule fois (environ 65 Mo, de " +
                    "préférence en Wi-Fi). Ensuite, elle fonctionne sans Internet.",
            )
            for (v in SappVoiceManager.VOICES) {
                // A voice that is missing from the status map is treated as not installed.
                val st = sappStatus.value[v.id] ?: SappVoiceStatus.NotInstalled
                // A voice is ticked only if it matches the saved voice's spec and is also
                // installed, so a chosen voice that has not been downloaded shows no tick.
                val isSelected = SappVoiceManager.spec(settings.ttsVoice).id == v.id &&
                    st == SappVoiceStatus.Installed
                SappVoiceRow(
                    text = v.label,
                    sizeMb = v.sizeMb,
                    status = st,
                    selected = isSelected,
                    onDownload = remember(vm, v) {
                        {
                            vm.downloadSappVoice(v.id)
                        }
                    },
                    onUse = remember(vm, v) {
                        {
                            // chooseVoice tests the voice once it applies, so the user hears the new
                            // voice at once.
                            vm.chooseVoice(v.id)
                        }
                    },
                    onDelete = remember(vm, v) {
                        {
                            vm.deleteSappVoice(v.id)
                        }
                    },
                )
            }
            // This checks the whole catalogue so that the fallback note below appears only when no
            // Sapp voice is installed.
            val anyInstalled = SappVoiceManager.VOICES.any {
                sappStatus.value[it.id] == SappVoiceStatus.Installed
            }
            if (!anyInstalled) {
                Note(
                    "Tant qu'aucune voix n'est téléchargée, Sapp utilise le moteur du téléphone.",
                )
            }
        } else {
            SectionTitle("Voix française du téléphone")
            // With an empty list, only this note is shown and the loop below draws no buttons.
            if (voices.value.isEmpty()) {
                Note(
                    "Aucune voix française trouvée dans ce moteur pour l'instant. " +
                        "Choisissez un autre moteur, ou la voix intégrée à Sapp.",
                )
            }
            for (v in voices.value) {
                // When no voice is saved, the first listed voice is marked as selected. Voices
                // whose names match the saved one are all ticked.
                val isSelected = v.name == settings.ttsVoice ||
                    (settings.ttsVoice == null && v == voices.value.first())
                BigButton(
                    text = v.label + if (isSelected) " ✓" else "",
                    icon = "🗣️",
                    containerColor = if (isSelected) SappColors.yes else SappColors.family,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(80.dp),
                    onClick =
                        remember(vm, v) {
                            {
                                vm.chooseVoice(v.name)
                            }
                        },
                )
            }
            // Raccourci vers les réglages de voix du système.
            BigButton(
                text = "Réglages de voix du téléphone",
                icon = "⚙️",
                containerColor = SappColors.neutral,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(80.dp),
                onClick =
                    remember(context) {
                        {
                            // The intent action opens the system text-to-speech settings screen,
                            // and the launch goes through safeStart.
                            safeStart(context, Intent("com.android.settings.TTS_SETTINGS"))
                        }
                    },
            )
        }
    }
}
