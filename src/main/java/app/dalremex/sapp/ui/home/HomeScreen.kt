/*
 * Draws the home menu: HomeScreen collects four lifecycle-aware state flows from HomeViewModel and
 * lays them out in one scrolling column: a header, an optional pinned message, then five large
 * tiles that each forward a tap to a callback supplied by the caller. HomeHeader shows time, date
 * and battery from DeviceStatus, plus a corner photo when the corner mode and photo list allow it.
 * CornerPhoto keeps its own index state and, in slideshow mode, advances it on a timer with a
 * crossfade. Navigation stays with the caller; this code only decides layout and labels from the
 * collected state.
 */
package app.dalremex.sapp.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.dalremex.sapp.data.settings.CornerMode
import app.dalremex.sapp.data.settings.HomeMessageType
import app.dalremex.sapp.data.system.DeviceStatus
import app.dalremex.sapp.ui.components.Emoji
import app.dalremex.sapp.ui.components.FitText
import app.dalremex.sapp.ui.components.rememberSappClick
import app.dalremex.sapp.ui.components.sappClickable
import app.dalremex.sapp.ui.theme.SappColors
import app.dalremex.sapp.ui.theme.SappDimens
import kotlinx.coroutines.delay

/** Menu principal gros boutons. */
@Composable
fun HomeScreen(
    onOpenMessages: () -> Unit,
    onOpenPhotos: () -> Unit,
    onOpenCall: () -> Unit,
    onHelp: () -> Unit,
    onFamily: () -> Unit,
    model: HomeViewModel = viewModel(),
) {
    // Each collected value drives recomposition, so a new time, unread count, setting or photo
    // list redraws only the parts that read it.
    val status by model.status.collectAsStateWithLifecycle()
    val unread by model.unreadCount.collectAsStateWithLifecycle()
    val settings by model.settings.collectAsStateWithLifecycle()
    val corner by model.cornerPhotos.collectAsStateWithLifecycle()

    BackHandler(enabled = false) {}

    // Zero or negative counts give no badge; 1 gives the singular "1 nouveau" and, for example, 3
    // gives "3 nouveaux".
    val messagesBadge = when {
        unread <= 0 -> null
        unread == 1 -> "1 nouveau"
        else -> "$unread nouveaux"
    }
    // The vertical scroll sits after the safe-drawing insets, so the scrolled content stays clear
    // of system bars and cutouts, and before the horizontal padding, so that padding scrolls along
    // with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SappColors.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            // Défilable : tout reste accessible sur petit écran.
            .verticalScroll(rememberScrollState())
            .padding(horizontal = SappDimens.screenPadding),
        // Ancré en haut de l'écran, pas centré.
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header comes first, so time and battery are visible without scrolling.
        HomeHeader(status, settings.cornerMode, corner)
        // Message rassurant épinglé, en haut, petit (secondaire).
        if (settings.homeMessage.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            HomeMessage(settings.homeMessage, settings.homeMessageType)
        }
        Spacer(Modifier.height(SappDimens.gap))
        HomeTile(
            title = "Messages",
            emoji = "💬",
            color = SappColors.messages,
            badge = messagesBadge,
            contentDescription = "Messages" + (messagesBadge?.let { ", $it" } ?: ""),
            onClick = onOpenMessages,
        )
        Spacer(Modifier.height(SappDimens.gap))
        HomeTile(
            title = "Photos",
            emoji = "🖼️",
            color = SappColors.photos,
            badge = null,
            contentDescription = "Photos",
            onClick = onOpenPhotos,
        )
        Spacer(Modifier.height(SappDimens.gap))
        HomeTile(
            title = "Appeler",
            emoji = "📞",
            color = SappColors.call,
            badge = null,
            contentDescription = "Appeler un proche",
            onClick = onOpenCall,
        )
        // À l'aide passe avant les Réglages.
        Spacer(Modifier.height(SappDimens.gap))
        HomeTile(
            title = "À l'aide",
            emoji = "🆘",
            color = SappColors.sos,
            badge = null,
            contentDescription = "À l'aide : appeler mon contact d'urgence",
            onClick = onHelp,
        )
        // Dernier : accès aux réglages pour les proches.
        Spacer(Modifier.height(SappDimens.gap))
        HomeTile(
            title = "Réglages",
            emoji = "⚙️",
            color = SappColors.family,
            badge = null,
            contentDescription = "Réglages, pour les proches",
            onClick = onFamily,
        )
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun HomeHeader(status: DeviceStatus, cornerMode: CornerMode, corner: List<String>) {
    // Photo-accueil : coin haut-droite, sur la même ligne que l'heure.
    val showCorner = cornerMode != CornerMode.NONE && corner.isNotEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        // S'ancre en haut, pas centrée au milieu.
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The text column takes weight 1f, so the time and date get whatever width remains after
        // the optional photo and its 12 dp spacer.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Time and date are each given a maximum and minimum size (72 to 40 sp, 34 to 20
                // sp) within the full width of the column.
                FitText(status.time, Modifier.fillMaxWidth(), maxSize = 72.sp, minSize = 40.sp, color = SappColors.onBackground)
                FitText(status.date, Modifier.fillMaxWidth(), maxSize = 34.sp, minSize = 20.sp, color = SappColors.onBackground)
            }
            if (showCorner) {
                Spacer(Modifier.width(12.dp))
                CornerPhoto(corner, slideshow = cornerMode == CornerMode.SLIDESHOW)
            }
        }
        Spacer(Modifier.height(4.dp))
        // When the battery is low, the same label switches to the sos colour and bold weight;
        // otherwise it uses the normal text colour and weight.
        Text(
            status.batteryLabel,
            style = MaterialTheme.typography.bodyLarge,
            color = if (status.batteryIsLow) SappColors.sos else SappColors.onBackground,
            fontWeight = if (status.batteryIsLow) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

@Composable
private fun HomeTile(
    title: String,
    emoji: String,
    color: Color,
    badge: String?,
    contentDescription: String,
    onClick: () -> Unit,
) {
    // The tile passes the value from rememberSappClick to sappClickable rather than the raw
    // onClick.
    val safeClick = rememberSappClick(onClick)
    // clip comes before background, so the colour fill follows the 28 dp rounded corners; the
    // inner padding is applied last, so it only shifts the content.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(SappDimens.homeTile)
            .clip(RoundedCornerShape(28.dp))
            .background(color)
            .sappClickable(contentDescription, safeClick)
            .padding(horizontal = 24.dp, vertical = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Emoji(emoji, fontSize = 56.sp)
            Spacer(Modifier.width(20.dp))
            // The title column takes weight 1f after the 56 sp emoji and 20 dp spacer, so the
            // title size is fitted to the width that is left.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                FitText(title, Modifier.fillMaxWidth(), maxSize = 44.sp, minSize = 20.sp, color = Color.White)
                // The badge pill is only composed when a label exists; null means no spacer and no
                // pill, so tiles without a badge stay compact.
                if (badge != null) {
                    Spacer(Modifier.height(8.dp))
                    // RoundedCornerShape(50) is a percentage, so the pill's ends are fully rounded
                    // whatever its size.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(SappColors.badge)
                            .padding(horizontal = 18.dp, vertical = 4.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        FitText(badge, maxSize = 24.sp, minSize = 16.sp, color = SappColors.onBadge)
                    }
                }
            }
        }
    }
}

/** Un cadre doux qui défile dans les photos d'accueil, fondu lent, sans aucune action. */
@Composable
private fun CornerPhoto(paths: List<String>, slideshow: Boolean) {
    // The index is remembered per composition, so it survives recompositions but starts at 0 again
    // if the corner photo leaves and re-enters the header.
    var index by remember { mutableIntStateOf(0) }
    // Keying on slideshow and paths.size restarts the loop and resets the index whenever the mode
    // or the photo count changes; a list with new paths but the same size keeps the running loop.
    LaunchedEffect(slideshow, paths.size) {
        index = 0
        // 8 s par photo : lent, visuellement calme et doux.
        while (slideshow && paths.size > 1) {
            delay(8_000)
            index = (index + 1) % paths.size
        }
    }
    // getOrNull guards against an index left past the end if the list shrinks before the effect
    // resets it; the fallback to first() relies on the caller's non-empty check. Each change fades
    // over 1000 ms.
    Crossfade(
        targetState = paths.getOrNull(index) ?: paths.first(),
        animationSpec = tween(1000),
        label = "coin",
    ) { familyPhotoTile(it) }
}

/**
 * Message rassurant épinglé sur l'accueil. Présentation différente selon le type :
 * REMINDER = rappel important (fond badge, gras, punaise) ; sinon message doux.
 * PETIT : c'est un ajout secondaire qui ne doit pas s'imposer.
 */
@Composable
private fun HomeMessage(text: String, type: HomeMessageType) {
    // REMINDER is the only type that changes the look; every other type gets the soft style.
    val isReminder = type == HomeMessageType.REMINDER
    // The same shape is used for clip and border, so the 3 dp outline follows the clipped rounded
    // background.
    val shape = RoundedCornerShape(20.dp)
    // Bordure : couleur onBadge si rappel important, couleur des messages sinon.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (isReminder) SappColors.badge else SappColors.incomingBubble)
            .border(3.dp, if (isReminder) SappColors.onBadge else SappColors.messages, shape)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Rappel important = punaise ; message doux = lettre porteuse d'un cœur.
        Emoji(if (isReminder) "📌" else "💌", fontSize = 36.sp)
        Spacer(Modifier.width(14.dp))
        // The reminder text is 28 sp and bold against 26 sp normal; the fixed 34 sp line height
        // keeps wrapped lines evenly spaced in both styles.
        Text(
            text = text,
            color = SappColors.onBackground,
            fontSize = if (isReminder) 28.sp else 26.sp,
            fontWeight = if (isReminder) FontWeight.Bold else FontWeight.Normal,
            lineHeight = 34.sp,
        )
    }
}
