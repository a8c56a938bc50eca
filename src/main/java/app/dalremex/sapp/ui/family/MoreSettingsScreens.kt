/*
 * Compose settings screens for anti-scam protection, reading voice choice and home-screen look,
 * plus small shared building blocks (scrolling panel, note text, section title, toggle, mode
 * button, list rows). Each screen gets its view model through viewModel(), collects its flows with
 * lifecycle awareness, and draws a SectionScaffold whose body is a Panel filled by a separate
 * content function. The protection screen re-reads the screening role state through a counter that
 * is bumped on resume and when the role request activity returns. The voice and home-look screens
 * show only the scaffold until their settings flow emits a non-null value.
 */
package app.dalremex.sapp.ui.family

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.dalremex.sapp.data.db.AllowedNumberEntity
import app.dalremex.sapp.data.db.FilteredCallEntity
import app.dalremex.sapp.service.SappVoiceStatus
import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.components.SectionScaffold
import app.dalremex.sapp.ui.theme.SappColors
import app.dalremex.sapp.ui.theme.SappDimens
import app.dalremex.sapp.util.PhoneUtil
import app.dalremex.sapp.util.TimeText

/** Colonne défilante commune aux écrans de réglages. */
@Composable
private fun Panel(content: @Composable ColumnScope.() -> Unit) {
    // The scroll modifier comes before padding, so the padding sits inside the scrolling area and
    // scrolls with the content; spacing between children comes only from the shared gap.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(SappDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(SappDimens.gap),
    ) {
        // Content runs with the ColumnScope receiver, so callers can use column-only modifiers
        // such as weight or align.
        content()
    }
}

@Composable
internal fun Note(text: String, bold: Boolean = false) {
    // Size and line height are fixed; the bold flag changes only the weight.
    Text(
        text = text,
        color = SappColors.onBackground,
        fontSize = 22.sp,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        lineHeight = 30.sp,
    )
}

@Composable
internal fun SectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 8.dp),
        color = SappColors.onBackground,
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 34.sp,
    )
}

/** Bouton à deux états : vert quand activé, neutre sinon. */
@Composable
internal fun Toggle(label: String, icon: String, value: Boolean, onChange: (Boolean) -> Unit) {
    // Toggle holds no state: a tap sends the negation of the current value, and the label (for
    // example "Sons : OUI") and colour change only once the caller passes the new value back in.
    BigButton(
        text = label + " : " + if (value) "OUI" else "NON",
        icon = icon,
        containerColor = if (value) SappColors.yes else SappColors.neutral,
        modifier = Modifier.fillMaxWidth().height(96.dp),
        onClick = { onChange(!value) },
    )
}

// ---------- Protection anti-arnaque ----------

/** Réglages de la protection anti-arnaque. */
@Composable
fun ProtectionScreen(onBack: () -> Unit, onHome: () -> Unit) {
    val vm: ProtectionViewModel = viewModel()
    // These flows are kept as State objects rather than delegated values, so they are read inside
    // the content function, where recomposition happens when they change.
    val settings = vm.settings.collectAsStateWithLifecycle()
    val calls = vm.calls.collectAsStateWithLifecycle()
    val allowed = vm.allowed.collectAsStateWithLifecycle()
    val domainCount = vm.domainCount.collectAsStateWithLifecycle()
    val lastRefresh = vm.lastRefresh.collectAsStateWithLifecycle()
    val updating = vm.updating.collectAsStateWithLifecycle()

    // Incrémenté au retour sur l'écran pour relire l'état du rôle.
    var screeningTick by remember { mutableIntStateOf(0) }
    // Each return to the screen bumps the counter, for example from 0 to 1, which forces the role
    // check below to run again.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { screeningTick++ }
    // vm.hasRole() runs only on first composition and whenever the counter changes, not on every
    // recomposition.
    val hasRole = remember(screeningTick) { vm.hasRole() }
    // The activity result itself is ignored; its only effect is to bump the counter so the role is
    // checked again after the system screen closes.
    val roleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { screeningTick++ }
    val context = LocalContext.current

    SectionScaffold("Protection anti-arnaque", "🛡️", onBack, onHome) {
        Panel {
            ProtectionScreenColumnContent(
                hasRole = hasRole,
                context = context,
                roleLauncher = roleLauncher,
                vm = vm,
                settings = settings,
                calls = calls,
                allowed = allowed,
                domains = domainCount,
                lastRefresh = lastRefresh,
                updating = updating,
            )
        }
    }
}

/** Une ligne de la liste des appels filtrés. */
@Composable
internal fun FilteredCallRow(
    call: FilteredCallEntity,
    allowed: List<AllowedNumberEntity>,
    onAllow: () -> Unit,
) {
    // The same shape is used for clipping and for the border, so the outline follows the rounded
    // corners.
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(2.dp, SappColors.family, shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A blank number is shown as a masked caller instead of being formatted.
        val number = if (call.number.isBlank()) "Numéro masqué" else PhoneUtil.spaced(call.number)
        Text(text = number, color = SappColors.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        // letThrough marks a call that rang because it was a second attempt; every other filtered
        // call is shown as refused.
        val mode = if (call.letThrough) " · a sonné (2e appel)" else " · refusé"
        Text(
            text = TimeText.full(call.timestamp) + mode,
            color = SappColors.secondary,
            fontSize = 20.sp,
        )
        // Un numéro masqué ne peut pas être ajouté à la liste blanche.
        if (call.number.isNotBlank()) {
            // The match uses numberKey rather than the displayed number, and a blank key never
            // counts as already allowed, even if the list holds an entry with a blank key.
            val already = call.numberKey.isNotBlank() && allowed.any { it.numberKey == call.numberKey }
            if (already) {
                Text("✅ Toujours autorisé", color = SappColors.yes, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            } else {
                BigButton(
                    "Toujours laisser passer",
                    "✅",
                    SappColors.family,
                    Modifier.fillMaxWidth().height(80.dp),
                    onClick = onAllow,
                )
            }
        }
    }
}

// ---------- Voix de lecture ----------

/** Choix du moteur et de la voix de lecture, avec téléchargement des voix SAPP. */
@Composable
fun VoicePickScreen(onBack: () -> Unit, onHome: () -> Unit) {
    val vm: VoiceViewModel = viewModel()
    // Unlike the other flows, settings is delegated, so the null check below reads its current
    // value directly.
    val settings by vm.settings.collectAsStateWithLifecycle()
    val engines = vm.engines.collectAsStateWithLifecycle()
    val voices = vm.voices.collectAsStateWithLifecycle()
    val sappStatus = vm.sappStatus.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Rafraîchit à chaque retour sur l'écran.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refresh() }
    SectionScaffold("Voix de lecture", "🗣️", onBack, onHome) {
        // While settings is still null, the scaffold shows no body; the panel appears once the
        // view model emits.
        val s = settings ?: return@SectionScaffold
        Panel {
            // VoicePickColumnContent returns a composable lambda, which is invoked here with the
            // panel's ColumnScope as its receiver.
            VoicePickColumnContent(vm, s, context, engines, sappStatus, voices)(this)
        }
    }
}

@Composable
internal fun SappVoiceRow(
    text: String,
    sizeMb: Int,
    status: SappVoiceStatus,
    selected: Boolean,
    onDownload: () -> Unit,
    onUse: () -> Unit,
    onDelete: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(if (selected) 4.dp else 2.dp, if (selected) SappColors.yes else SappColors.family, shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = text + if (selected) " ✓" else "",
            color = SappColors.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold,
        )
        // The status picks the controls: download for missing or failed voices, a progress line
        // while downloading, and use or delete once installed.
        when (status) {
            // A failed download offers the same download button as a missing voice, with an error
            // line shown above it.
            SappVoiceStatus.NotInstalled, SappVoiceStatus.Failed -> {
                if (status == SappVoiceStatus.Failed) {
                    Text("Le téléchargement n'a pas abouti. Vérifiez Internet et réessayez.", color = SappColors.sos, fontSize = 20.sp)
                }
                BigButton("Télécharger (${sizeMb} Mo)", "⬇️", SappColors.family, Modifier.fillMaxWidth().height(80.dp), onClick = onDownload)
            }
            is SappVoiceStatus.Downloading -> Text(
                "Téléchargement en cours : ${status.percent} %",
                color = SappColors.family, fontSize = 24.sp, fontWeight = FontWeight.Bold,
            )
            SappVoiceStatus.Installed -> {
                // The use button is hidden for the voice already selected, while delete stays
                // available for any installed voice.
                if (!selected) BigButton("Utiliser cette voix", "✅", SappColors.yes, Modifier.fillMaxWidth().height(80.dp), onClick = onUse)
                BigButton("Supprimer la voix", "🗑️", SappColors.neutral, Modifier.fillMaxWidth().height(72.dp), onClick = onDelete)
            }
        }
    }
}

/** Choix des photos et du prénom affichés sur l'écran d'accueil. */
@Composable
fun HomeLookScreen(onBack: () -> Unit, onHome: () -> Unit) {
    val vm: HomeLookViewModel = viewModel()
    val settings by vm.settings.collectAsStateWithLifecycle()
    // A single pick returns at most 30 images, and an empty result, such as a cancelled picker,
    // does not call the view model.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 30),
    ) { uris -> if (uris.isNotEmpty()) vm.addPhotos(uris) }
    SectionScaffold("Accueil : photo et message", "🖼️", onBack, onHome) {
        // As on the voice screen, nothing is drawn inside the scaffold until settings is non-null.
        val s = settings ?: return@SectionScaffold
        Panel {
            HomeLookPanelContent(s, vm, photoPicker)
        }
    }
}

/** Bouton de choix de mode : vert quand il est le mode actif. */
@Composable
internal fun ModeButton(label: String, icon: String, selected: Boolean, onClick: () -> Unit) {
    // The selected mode turns green with a check mark; the click is still forwarded when it is
    // already selected, so the caller must handle repeated selection.
    BigButton(
        text = label + if (selected) " ✓" else "",
        icon = icon,
        containerColor = if (selected) SappColors.yes else SappColors.family,
        modifier = Modifier.fillMaxWidth().height(84.dp),
        onClick = onClick,
    )
}
