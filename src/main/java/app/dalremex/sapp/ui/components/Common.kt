/*
 * Shared Compose building blocks for the app's screens: a key grid, a yes/no confirmation page, a
 * centred message page, a contact avatar, a permission gate and the frame that wraps each section
 * screen. Apart from the permission gate, these composables keep no state of their own and only
 * lay out what the caller passes, with colours and spacing from SappColors and SappDimens.
 * PermissionGate keeps a refresh counter and an asked-once flag, and uses them to choose between
 * showing its content, a request button or a route to the app settings. SectionScaffold puts the
 * caller's content in a weighted column between a title row and SappBottomBar, and sends the
 * system back gesture to the same onBack it gives the bar.
 */
package app.dalremex.sapp.ui.components

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import app.dalremex.sapp.ui.theme.SappColors
import app.dalremex.sapp.ui.theme.SappDimens
import app.dalremex.sapp.util.Perms
import app.dalremex.sapp.util.findActivity
import coil3.compose.AsyncImage
import java.io.File
import java.util.Locale

/** Clavier en grille de touches ; une touche vide laisse une case libre. */
@Composable
fun Keypad(
    rows: List<List<String>>,
    onKey: (String) -> Unit,
    modifier: Modifier = Modifier,
    color: Color = SappColors.neutral,
) {
    // Rows stack with the theme gap, and each row splits its full width into equal weight-1 cells,
    // so a row of three keys gets three equal columns while a row of two keys gets wider cells.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(SappDimens.gap), horizontalAlignment = Alignment.Start) {
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(SappDimens.gap),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { key ->
                    if (key.isEmpty()) {
                        // An empty string keeps its weighted share of the row without drawing
                        // anything, so a row like ["", "0", "⌫"] keeps the 0 under the middle
                        // column.
                        Spacer(Modifier.weight(1f))
                    } else {
                        // onKey receives the key string exactly as it appears in rows, so the
                        // caller must recognise "⌫", "*" and "#" itself.
                        val click = rememberSappClick(120L) { onKey(key) }
                        // Each key is a 76 dp rounded tile in the given colour. Its spoken
                        // description maps ⌫, * and # to French words and turns any other key into
                        // "Chiffre" plus the key, so "7" is read as "Chiffre 7".
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(76.dp)
                                .clip(RoundedCornerShape(18.dp))
                                .background(color)
                                .sappClickable(
                                    description = when (key) { "⌫" -> "Effacer"; "*" -> "Étoile"; "#" -> "Dièse"; else -> "Chiffre $key" },
                                    onClick = click,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Only the erase key carries a word next to its symbol, and every
                            // other key shows its text alone at 38 sp.
                            if (key == "⌫") {
                                // texte ajusté entre 14 et 26 sp selon la place disponible
                                FitText("⌫ Effacer", Modifier.padding(horizontal = 6.dp), maxSize = 26.sp, minSize = 14.sp, color = Color.White)
                            } else {
                                Text(text = key, fontSize = 38.sp, fontWeight = FontWeight.Bold, color = Color.White, lineHeight = 44.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Écran de confirmation réutilisable : « question » + « Oui/Non » (grands boutons).
 *  - [detail] s'affiche sous la question s'il est fourni.
 *  - les libellés/icônes des boutons sont surchargeables.
 *  - [topContent]/[bottomContent] ajoutent du contenu au-dessus de la question et
 *    sous les boutons ; défaut vide ⇒ rien d'ajouté. */
@Composable
fun ConfirmPanel(
    question: String,
    onYes: () -> Unit,
    onNo: () -> Unit,
    modifier: Modifier = Modifier,
    detail: String? = null,
    yesLabel: String = "OUI",
    yesIcon: String = "✅",
    noLabel: String = "NON",
    noIcon: String = "❌",
    topContent: (@Composable () -> Unit)? = null,
    bottomContent: (@Composable () -> Unit)? = null,
) {
    // The panel is aligned to the top and scrolls, so a long question, a long detail or extra
    // content still leaves the buttons reachable.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = SappDimens.screenPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Spacer(Modifier.height(12.dp))
        // The two 12 dp spacers stay even when topContent is null, which leaves 24 dp above the
        // question.
        topContent?.invoke()
        Spacer(Modifier.height(12.dp))
        Text(
            text = question,
            style = MaterialTheme.typography.headlineLarge,
            textAlign = TextAlign.Center,
            color = SappColors.onBackground,
            modifier = Modifier.fillMaxWidth(),
        )
        // The whole detail block, including its 12 dp spacer, is left out when detail is null.
        if (detail != null) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = detail,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
                color = SappColors.onBackground,
                fontSize = 24.sp,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(24.dp))
        // Yes comes first in the confirm colour and No below it in the neutral colour, both full
        // width and 96 dp tall.
        BigButton(yesLabel, yesIcon, SappColors.yes, Modifier.fillMaxWidth().height(96.dp)) { onYes() }
        Spacer(Modifier.height(SappDimens.gap))
        BigButton(noLabel, noIcon, SappColors.neutral, Modifier.fillMaxWidth().height(96.dp)) { onNo() }
        // Unlike topContent, bottomContent gets its gap only when it is provided.
        if (bottomContent != null) {
            Spacer(Modifier.height(SappDimens.gap))
            bottomContent()
        }
        Spacer(Modifier.height(16.dp))
    }
}

/** Page au texte centré : emoji optionnel + message. */
@Composable
fun CenteredMessage(text: String, emoji: String? = null) {
    // The vertical scroll lets a message taller than the screen be read in full instead of being
    // cut off.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Without an emoji, only the 16 dp spacer comes before the text.
        if (emoji != null) Emoji(emoji, 64.sp)
        Spacer(Modifier.height(16.dp))
        Text(
            text = text,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            color = SappColors.onBackground,
        )
    }
}

/** Photo du contact, ou pastille colorée à la première lettre si pas de photo. */
@Composable
fun Avatar(name: String, photoPath: String?, size: Dp, modifier: Modifier = Modifier) {
    // Both branches clear semantics, so screen readers skip the avatar and the surrounding UI must
    // announce the name.
    if (photoPath != null) {
        AsyncImage(
            model = File(photoPath),
            contentDescription = null,
            modifier = modifier.size(size).clip(CircleShape).clearAndSetSemantics { },
            contentScale = ContentScale.Crop,
        )
    } else {
        val colors = listOf(SappColors.messages, SappColors.photos, SappColors.call, SappColors.family, SappColors.neutral)
        // Masking the sign bit keeps the hash non-negative, so the remainder is an index from 0 to
        // 4, and the same name always gets the same colour. For example, a hash of -7 becomes
        // 2147483641, and 2147483641 % 5 = 1, which picks the photos colour.
        val bg = colors[(name.hashCode().and(0x7fffffff)) % colors.size]
        // The initial is the first character after trimming, so "  ana" shows "A", and a blank
        // name shows "?". The font size is 45% of the avatar size, so a 48 dp avatar gets about
        // 21.6 sp.
        Box(
            modifier = modifier.size(size).clip(CircleShape).background(bg).clearAndSetSemantics { },
            contentAlignment = Alignment.Center,
        ) {
            // majuscule indépendante de la langue du téléphone
            Text(
                text = name.trim().firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?",
                color = Color.White,
                fontSize = (size.value * 0.45f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = (size.value * 0.5f).sp,
            )
        }
    }
}

/** Porte de permission demandée au premier usage.
 *  - si accordée : affiche [content] ;
 *  - sinon : explique ([explanation], [icon]) + bouton « Autoriser » qui ouvre la popup
 *    système. Au retour dans l'appli (ON_RESUME), la permission est re-vérifiée.
 *  Si, après une demande, le système n'a plus de justification à afficher pour aucune
 *  des [permissions], oriente vers les réglages de l'appli. */
@Composable
fun PermissionGate(
    permissions: List<String>,
    isGranted: (Context) -> Boolean,
    icon: String,
    explanation: String,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    var refresh by remember { mutableIntStateOf(0) } // force la re-vérification de `isGranted`
    // askedOnce is restored from saved state and is set only when a system popup returns. Until
    // then, canAsk is true and the Autoriser button is offered.
    var askedOnce by rememberSaveable { mutableStateOf(false) }
    // vérif au (re)lancement + à chaque retour au premier plan (après popup ou réglages)
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refresh++ }
    // Every popup result, granted or not, marks a request as made and bumps refresh. The
    // per-permission result map is ignored, and isGranted alone decides.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { askedOnce = true; refresh++ }
    // isGranted runs again only when refresh changes, that is on each ON_RESUME and each popup
    // result, and not on every recomposition.
    val isGrantedNow = remember(refresh) { isGranted(context) }
    if (isGrantedNow) {
        content()
    } else {
        val activity = context.findActivity()
        // canAsk becomes false only when a request has been made, an activity is found, and the
        // system has no rationale to show for any listed permission, which is the case after a
        // permanent denial. With an empty permissions list, none is true, so canAsk is also false
        // after the first request.
        val canAsk = !(askedOnce && activity != null &&
            permissions.none { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) })
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(SappDimens.screenPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Emoji(icon, 64.sp)
            Spacer(Modifier.height(16.dp))
            Text(
                text = explanation,
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
                color = SappColors.onBackground,
            )
            Spacer(Modifier.height(24.dp))
            // All listed permissions are requested in one popup, and the outcome comes back
            // through the launcher callback.
            if (canAsk) {
                BigButton("Autoriser", "✅", SappColors.yes, Modifier.fillMaxWidth().height(96.dp)) {
                    launcher.launch(permissions.toTypedArray()) // popup système du téléphone
                }
            } else {
                Text(
                    text = "Il faut l'autoriser dans les réglages du téléphone. Demandez à un proche si besoin.",
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                    color = SappColors.onBackground,
                )
                Spacer(Modifier.height(16.dp))
                // Coming back from settings triggers ON_RESUME, which bumps refresh and re-checks
                // isGranted.
                BigButton("Ouvrir les réglages", "⚙️", SappColors.neutral, Modifier.fillMaxWidth().height(96.dp)) {
                    Perms.openAppSettings(context)
                }
            }
        }
    }
}

/**
 * Cadre de chaque écran sauf l'accueil : titre avec son emoji, le contenu qui prend le reste,
 * la barre Retour/Accueil en bas, le tout dans les marges sûres de l'écran.
 */
@Composable
fun SectionScaffold(
    title: String,
    emoji: String,
    onBack: () -> Unit,
    onHome: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The system back gesture calls the same onBack that the bottom bar receives, so both paths
    // behave alike.
    BackHandler(onBack = onBack)
    // Safe-drawing insets are applied once on the outer column, so the title, content and bar all
    // stay clear of system bars and cutouts.
    Column(
        Modifier
            .fillMaxSize()
            .background(SappColors.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(SappDimens.screenPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Emoji(emoji, 34.sp)
            Spacer(Modifier.size(12.dp))
            Text(title, style = MaterialTheme.typography.headlineLarge, color = SappColors.onBackground)
        }
        // weight(1f) gives the content all the height left after the title row and the bar, which
        // keeps the bar at the bottom. This column does not scroll, so callers add scrolling
        // themselves when needed.
        Column(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = SappDimens.screenPadding),
            content = content,
        )
        SappBottomBar(onBack = onBack, onHome = onHome)
    }
}
