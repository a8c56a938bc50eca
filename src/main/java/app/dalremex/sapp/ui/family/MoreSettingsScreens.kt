package app.dalremex.sapp.ui.family

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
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
import androidx.compose.material3.TextField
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
import app.dalremex.sapp.R
import app.dalremex.sapp.data.db.AllowedNumberEntity
import app.dalremex.sapp.data.db.FilteredCallEntity
import app.dalremex.sapp.data.settings.SappSettings
import app.dalremex.sapp.service.EngineChoice
import app.dalremex.sapp.service.SappVoiceStatus
import app.dalremex.sapp.service.VoiceChoice
import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.components.SectionScaffold
import app.dalremex.sapp.ui.theme.SappColors
import app.dalremex.sapp.ui.theme.SappDimens
import app.dalremex.sapp.util.PhoneUtil
import app.dalremex.sapp.util.TimeText

/** Colonne défilante commune aux écrans de réglages. */
@Composable
private fun Panel(content: @Composable ColumnScope.() -> Unit) {
    // Padding comes after verticalScroll, so it sits inside the scrolling area and scrolls with
    // the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(SappDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(SappDimens.gap),
    ) {
        content()
    }
}

@Composable
private fun Note(text: String, bold: Boolean = false) {
    Text(
        text = text,
        color = SappColors.onBackground,
        fontSize = 22.sp,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        lineHeight = 30.sp,
    )
}

@Composable
private fun SectionTitle(text: String) {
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
private fun Toggle(label: String, icon: String, value: Boolean, onChange: (Boolean) -> Unit) {
    // The click passes the opposite of the shown value. The button changes only once the new value
    // comes back through settings.
    BigButton(
        text = label + " : " + if (value) "OUI" else "NON",
        icon = icon,
        color = if (value) SappColors.yes else SappColors.neutral,
        modifier = Modifier.fillMaxWidth().height(96.dp),
        onClick = { onChange(!value) },
    )
}

// ---------- Protection anti-arnaque ----------

/** Réglages de la protection anti-arnaque. */
@Composable
fun ProtectionScreen(onBack: () -> Unit, onHome: () -> Unit) {
    val vm: ProtectionViewModel = viewModel()
    val settings by vm.settings.collectAsStateWithLifecycle()
    val calls by vm.calls.collectAsStateWithLifecycle()
    val allowed by vm.allowed.collectAsStateWithLifecycle()
    val domainCount by vm.domainCount.collectAsStateWithLifecycle()
    val lastRefresh by vm.lastRefresh.collectAsStateWithLifecycle()
    val updating by vm.updating.collectAsStateWithLifecycle()

    // Incrémenté au retour sur l'écran pour relire l'état du rôle.
    var screeningTick by remember { mutableIntStateOf(0) }
    // The role can be granted or revoked outside the app, so it is checked again on each return to
    // the screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { screeningTick++ }
    // hasRole is read again only when screeningTick changes. That happens on every resume and when
    // the role activity returns, so a grant made in system settings shows up without leaving the
    // screen.
    val hasRole = remember(screeningTick) { vm.hasRole() }
    val roleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { screeningTick++ }
    val context = LocalContext.current

    SectionScaffold("Protection anti-arnaque", "🛡️", onBack, onHome) {
        Panel {
            ProtectionPanelContent(
                hasRole = hasRole,
                onRequestRole = screenRoleRequestIntent(context)?.let { intent ->
                    { roleLauncher.launch(intent) }
                },
                vm = vm,
                settings = settings,
                calls = calls,
                allowed = allowed,
                domainCount = domainCount,
                lastRefresh = lastRefresh,
                updating = updating,
            )
        }
    }
}

@Composable
private fun ColumnScope.ProtectionPanelContent(
    hasRole: Boolean,
    onRequestRole: (() -> Unit)?,
    vm: ProtectionViewModel,
    settings: SappSettings?,
    calls: List<FilteredCallEntity>,
    allowed: List<AllowedNumberEntity>,
    domainCount: Int,
    lastRefresh: Long,
    updating: Boolean,
) {
    Note(
        "Si un de vos proches est intercepté par une fraude et vous " +
            "confie son téléphone, l'alerte s'affiche immédiatement. Aucun " +
            "appel n'est réellement bloqué, le téléphone continue de sonner.",
        bold = true,
    )
    Toggle(
        "Alerte anti-arnaque (proches)",
        "🛡️",
        settings?.screeningEnabled ?: false,
    ) { v -> vm.save { it.copy(screeningEnabled = v) } }
    if (!hasRole) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Note(
                "Pour une vraie analyse, autorisez SAPP à identifier les " +
                    "appels (l'appel n'est toujours pas bloqué).",
                bold = true,
            )
            BigButton(
                "⚙️  Autoriser l'identification des appels",
                "⚙️",
                SappColors.family,
                Modifier.fillMaxWidth().height(80.dp),
            ) { onRequestRole?.invoke() }
        }
    }
    Toggle(
        "Vérification par IA (envoie l'arnaque, sinon listes locales)",
        "✨",
        settings?.aiScourgeEnabled ?: false,
    ) { v -> vm.save { it.copy(aiScourgeEnabled = v) } }
    Text(
        text = "Base anti-hameçonnage locale : $domainCount " +
            "domaines  ·  mise à jour ${TimeText.full(lastRefresh)}",
        color = SappColors.secondary,
        fontSize = 20.sp,
    )
    // Only the label changes while updating. A press during an update still calls updateNow.
    BigButton(
        if (updating) "Mise à jour en cours..." else "Mettre à jour la base maintenant",
        "🔄",
        SappColors.family,
        Modifier.fillMaxWidth().height(72.dp),
    ) { vm.updateNow() }
    Text(
        text = "Sections activées",
        color = SappColors.onBackground,
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Toggle("Phishing / hameçonnage", "📨", settings?.protectPhishing ?: false) { v ->
            vm.save { it.copy(protectPhishing = v) }
        }
        Toggle("Investissement frauduleux", "💹", settings?.protectInvestment ?: false) { v ->
            vm.save { it.copy(protectInvestment = v) }
        }
        Toggle("Harcèlement / menaces", "🚫", settings?.protectHarassment ?: false) { v ->
            vm.save { it.copy(protectHarassment = v) }
        }
        Toggle("Arnaque bancaire", "💳", settings?.protectBanking ?: false) { v ->
            vm.save { it.copy(protectBanking = v) }
        }
        Toggle("Micro-arnaque à petit prix", "🧩", settings?.protectMicroFraud ?: false) { v ->
            vm.save { it.copy(protectMicroFraud = v) }
        }
    }
    Text(
        text = "Derniers appels filtrés (${calls.size})",
        color = SappColors.onBackground,
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
    )
    if (calls.isEmpty()) {
        Note("Aucun appel suspect pour le moment.")
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (call in calls) {
                FilteredCallRow(call, allowed) { vm.allowNumber(call) }
            }
        }
    }
}

/** Une ligne de la liste des appels filtrés. */
@Composable
private fun FilteredCallRow(
    call: FilteredCallEntity,
    allowed: List<AllowedNumberEntity>,
    onAllow: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    // Clip comes before border, so the rounded shape cuts the background. Padding comes after the
    // border, so the content sits inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(2.dp, SappColors.family, shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A blank number is shown as hidden. PhoneUtil.spaced only gets non-blank numbers.
        val number = if (call.number.isBlank()) "Numéro masqué" else PhoneUtil.spaced(call.number)
        Text(text = number, color = SappColors.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        // letThrough marks a call that was allowed to ring on a second attempt. Otherwise the call
        // is shown as refused.
        val mode = if (call.letThrough) " · a sonné (2e appel)" else " · refusé"
        Text(
            text = TimeText.full(call.timestamp) + mode,
            color = SappColors.secondary,
            fontSize = 20.sp,
        )
        // Un numéro masqué ne peut pas être ajouté à la liste blanche.
        if (call.number.isNotBlank()) {
            // A blank numberKey never counts as already allowed, so a call without a key cannot
            // match an allowed entry that also has a blank key.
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
    val settings by vm.settings.collectAsStateWithLifecycle()
    val engines by vm.engines.collectAsStateWithLifecycle()
    val voices by vm.voices.collectAsStateWithLifecycle()
    val sappStatus by vm.sappStatus.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Rafraîchit à chaque retour sur l'écran.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refresh() }
    SectionScaffold("Voix de lecture", "🗣️", onBack, onHome) {
        // Until settings load, the scaffold shows with an empty body. The panel never sees a null
        // settings value.
        val s = settings ?: return@SectionScaffold
        Panel {
            VoicePickPanelContent(vm, s, context, engines, sappStatus, voices)
        }
    }
}

@Composable
private fun VoicePickPanelContent(
    vm: VoiceViewModel,
    s: SappSettings,
    context: Context,
    engines: List<EngineChoice>,
    sappStatus: Map<String, SappVoiceStatus>,
    voices: List<VoiceChoice>,
) {
    Note("Qui doit lire les messages à voix haute ? · « Défaut » suit celui choisi sur le téléphone.", bold = true)
    // The "" entry comes first and stands for the phone's default engine. The installed packages
    // follow in the order the view model gives them.
    val cycle = listOf("") + engines.map { it.packageName }
    BigButton("Lecture vocale : ${engineLabel(s.ttsEngine)}", "🔊", SappColors.family, Modifier.fillMaxWidth().height(84.dp)) {
        // indexOf gives -1 when the saved engine is not in the list, so the next press goes to
        // index 0, the "" default. With cycle ["", a, b] and b saved, the index is 2 + 1 = 3,
        // which is at least the size of 3, so it wraps to 0.
        val i = (cycle.indexOf(s.ttsEngine) + 1).let { n -> if (n >= cycle.size) 0 else n }
        vm.save { it.copy(ttsEngine = cycle[i]) }
    }
    if (engines.isEmpty()) {
        Note("Aucun moteur vocal détecté — réglez-en un dans les paramètres Android, puis revenez ici.", bold = true)
        BigButton("⚙️  Réglages de la synthèse vocale", "▶️", SappColors.family, Modifier.fillMaxWidth().height(80.dp)) {
            vm.openEngineSystemSettings(context)
        }
    } else {
        Note("Moteur vocal : ${engines.joinToString(" · ") { it.label }}", bold = true)
    }

    if (s.isSapp) {
        SectionTitle("Voix SAPP")
        Note("Une voix FEMME et une voix HOMME par tranche de taille. " +
            "Téléchargez-en une pour l'utiliser pour lire les messages.", bold = true)
        // k is the position in sappStatus's iteration order, not a map key. Labels, sizes,
        // download and use all take this same position, so the map's order must match the voice
        // indices.
        for ((k, status) in sappStatus.values.withIndex()) {
            SappVoiceRow(
                text = sappVoiceLabel(k),
                sizeMb = sappVoiceSizeMegabytes(k),
                status = status,
                selected = s.sappVoiceIndex == k,
                onDownload = { vm.downloadSappVoice(k) },
                onUse = { vm.useSappVoice(k) },
                onDelete = { vm.deleteSappVoice() },
            )
        }
    } else if (voices.isEmpty()) {
        Note("Aucune voix Android détectée : ouvrez les réglages du moteur " +
            "(bouton ci-dessus) → téléchargement des voix, puis revenez ici.", bold = true)
    } else {
        // Voix Android : seules les voix masculines sont proposées.
        val maleVoices = voices.filter { !it.female }
        Text("Voix Android détectées : ${maleVoices.size}  (voix masculines uniquement)", color = SappColors.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        BigButton("Voix par défaut : ${androidVoiceLabel(s.ttsVoice)}", "👤", SappColors.family, Modifier.fillMaxWidth().height(80.dp)) {
            val cyc = listOf("") + maleVoices.map { it.name }
            // Same wrap-around as the engine cycle. A saved voice missing from maleVoices (a
            // female voice, or one no longer installed) gives -1 + 1 = 0, so the next press goes
            // back to the "" default.
            val i = (cyc.indexOf(s.ttsVoice) + 1).let { n -> if (n >= cyc.size) 0 else n }
            vm.save { it.copy(ttsVoice = cyc[i]) }
        }
        for (v in maleVoices) {
            BigButton(androidVoiceLabel(v.name), "🗣️", SappColors.family, Modifier.fillMaxWidth().height(72.dp)) { vm.save { it.copy(ttsVoice = v.name) } }
        }
    }
    BigButton("Tester la voix", "🔉", SappColors.family, Modifier.fillMaxWidth().height(80.dp)) {
        vm.test(context.getString(R.string.voice_sample))
    }
}

@Composable
private fun SappVoiceRow(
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
        when (status) {
            // A failed download falls back to the same download button as a voice that is not
            // installed, with the error text above it.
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
                // The use button is hidden for the voice already in use. Delete stays available
                // either way.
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
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 30),
    ) { uris -> if (uris.isNotEmpty()) vm.addPhotos(uris) }
    SectionScaffold("Accueil : photo et message", "🖼️", onBack, onHome) {
        val s = settings ?: return@SectionScaffold
        Panel {
            HomeLookPanelContent(s, vm, photoPicker)
        }
    }
}

@Composable
private fun HomeLookPanelContent(
    s: SappSettings,
    vm: HomeLookViewModel,
    photoPicker: androidx.activity.result.ActivityResultLauncher<PickVisualMediaRequest>,
) {
    Note(
        "Le contact choisi s'affiche seul, en animation, quand le " +
            "téléphone est inutilisé. Laissez le prénom vide pour " +
            "effacer.", bold = true,
    )
    TextField(
        value = s.homeContactName, onValueChange = vm::setContactName,
        label = { Text("Votre prénom (ou nom court)") }, singleLine = true,
        textStyle = androidx.compose.ui.text.TextStyle(fontSize = 24.sp),
        modifier = Modifier.fillMaxWidth(),
    )
    // Animation de l'accueil : contact seul · graphique · mixte (alterne).
    Text("Présentation de l'accueil", color = SappColors.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    val modes = listOf(
        app.dalremex.sapp.data.settings.SappSettings.MODE_CONTACT to "Votre contact dans un rond",
        app.dalremex.sapp.data.settings.SappSettings.MODE_LOGO to "Le logo SAPP",
        app.dalremex.sapp.data.settings.SappSettings.MODE_BOTH to "Les deux (alterne)",
    )
    // Exactly one mode shows as selected when homeMode equals one of the three constants, and none
    // otherwise.
    for ((mode, label) in modes) {
        ModeButton(
            label = label, icon = "🖼️", selected = s.homeMode == mode,
            onClick = { vm.setMode(mode) },
        )
    }
    // An empty list means no photo has been chosen. In that case the clear button is not shown,
    // even if a name is set.
    if (s.homePhotoUrisList().isEmpty()) {
        Note("Choisissez une ou plusieurs photos — l'accueil les alternera au hasard.")
    } else {
        Note(
            if (s.homePhotoUrisList().size == 1) "Votre photo s'affichera dans un rond."
            else "${s.homePhotoUrisList().size} photos vont défiler au hasard dans le rond.",
        )
        BigButton(
            "❌ Tout effacer (photos et prénom)", "🗑️",
            SappColors.neutral, Modifier.fillMaxWidth().height(72.dp),
        ) { vm.clear() }
    }
    BigButton(
        if (s.homePhotoUrisList().isEmpty()) "📷  Choisir les photos" else "📷  Ajouter des photos",
        "📷", SappColors.family, Modifier.fillMaxWidth().height(90.dp),
    ) { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
}

/** Bouton de choix de mode : vert quand il est le mode actif. */
@Composable
private fun ModeButton(label: String, icon: String, selected: Boolean, onClick: () -> Unit) {
    BigButton(
        text = label + if (selected) " ✓" else "",
        icon = icon,
        color = if (selected) SappColors.yes else SappColors.family,
        modifier = Modifier.fillMaxWidth().height(84.dp),
        onClick = onClick,
    )
}
