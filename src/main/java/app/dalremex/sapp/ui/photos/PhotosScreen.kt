/*
 * Shows the phone's photos either as a permission-gated menu or, once the view model holds a
 * viewer index, as a full-screen pager with zoom, slideshow and a two-step flow for sending a
 * photo to a contact. PhotosScreen collects the view model's state and favourites and picks which
 * view to compose. PhotoViewer keeps its own transient state: pager page, zoom flag, pan offset
 * and the current send step. It reports slideshow stop and closing back to the view model through
 * callbacks. A single back lambda unwinds the send steps first, then the slideshow, then the
 * viewer.
 */
package app.dalremex.sapp.ui.photos

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.dalremex.sapp.data.db.ContactEntity
import app.dalremex.sapp.data.repository.PhotoItem
import app.dalremex.sapp.service.CallActions
import app.dalremex.sapp.ui.components.CenteredMessage
import app.dalremex.sapp.ui.components.Avatar
import app.dalremex.sapp.ui.components.ConfirmPanel
import app.dalremex.sapp.ui.components.FitText
import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.components.SappBottomBar
import app.dalremex.sapp.ui.components.rememberSappClick
import app.dalremex.sapp.ui.components.sappClickable
import app.dalremex.sapp.ui.components.PermissionGate
import app.dalremex.sapp.ui.components.SectionScaffold
import app.dalremex.sapp.ui.theme.SappColors
import app.dalremex.sapp.ui.theme.SappDimens
import app.dalremex.sapp.util.Perms
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * PHOTOS : un lecteur plein écran.
 *  - Une photo à la fois ; balayage avec le doigt OU boutons Précédente/Suivante.
 *  - Zoom (Agrandir/Réduire) et diaporama (Arrêter le diaporama).
 *  - « Envoyer à… » : partage la photo courante à un contact choisi.
 */
@Composable
fun PhotosScreen(
    onBack: () -> Unit,
    onHome: () -> Unit,
) {
    // The view model is scoped to the navigation entry, so its state outlives recompositions and
    // configuration changes of this screen.
    val vm: PhotosViewModel = viewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    // A null viewer index means the menu is shown; any non-null value opens the viewer on that
    // photo.
    val idx = state.viewerIndex

    // === Vue plein écran ===
    if (idx != null && state.current.isNotEmpty()) {
        // The index is clamped because the list can shrink after it was stored: a viewerIndex of 7
        // with 5 photos starts on page 4.
        PhotoViewer(
            photos = state.current,
            startIndex = idx.coerceIn(0, state.current.lastIndex),
            slideshow = state.slideshow,
            favorites = favorites,
            onStopSlideshow = vm::stopSlideshow,
            onClose = vm::close,
            onHome = onHome,
        )
        // Returning here keeps the menu, its scaffold and the permission gate out of the
        // composition while the viewer is open.
        return
    }

    // === Vue menu ===
    SectionScaffold("Photos", "\uD83D\uDDBC\uFE0F", onBack = onBack, onHome = onHome) {
        // The tabs and grid are only composed once the gate's check passes; otherwise the gate
        // shows the given emoji and explanation instead.
        PermissionGate(
            Perms.photos,
            photosGrantedCheck(Perms),
            "\uD83D\uDDBC\uFE0F",
            "Pour montrer les photos du téléphone, Sapp a besoin de votre accord.",
        ) {
            // Onglets, chargement, diaporama et grille : le contenu complet de l'écran.
            PhotosScreenContent(vm)
        }
    }
}

/**
 * The active tab is filled with the section colour and white text, and an inactive one is white
 * with coloured text. The spoken description tells which tab is shown and what touching another
 * does.
 */
@Composable
internal fun TabButton(label: String, emoji: String, active: Boolean, modifier: Modifier, onClick: () -> Unit) {
    BigButton(
        text = label,
        icon = emoji,
        containerColor = if (active) SappColors.photos else Color.White,
        textColor = if (active) Color.White else SappColors.photos,
        borderColor = SappColors.photos,
        modifier = modifier.height(84.dp),
        contentDescription = if (active) "$label, onglet affiché" else "Afficher : $label",
        onClick = onClick,
    )
}

@Composable
private fun PhotoViewer(
    photos: List<PhotoItem>,
    startIndex: Int,
    slideshow: Boolean,
    favorites: List<ContactEntity>,
    onStopSlideshow: () -> Unit,
    onClose: () -> Unit,
    onHome: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The page count is a lambda, so the pager picks up a new size if the photo list changes while
    // the viewer stays open.
    val pagerState = rememberPagerState(initialPage = startIndex, pageCount = { photos.size })
    var zoomed by remember { mutableStateOf(false) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    // « Envoyer à… » : null = pas d'envoi ; Choose = choisir un contact ; Confirm = valider l'envoi.
    var send by remember { mutableStateOf<SendStep?>(null) }

    // Keyed on the current page, this resets zoom and pan after every page change, by swipe,
    // button or slideshow. Without it, the next photo would open enlarged at the previous photo's
    // offset.
    LaunchedEffect(pagerState.currentPage) { zoomed = false; offset = Offset.Zero }

    // Diaporama : avance automatiquement toutes les 5 s, tant que le mode est actif.
    LaunchedEffect(slideshow) {
        // Nothing is scheduled when the mode is off or there is a single photo. A change of
        // slideshow cancels this effect and restarts it, which is how stopping takes effect.
        if (!slideshow || photos.size <= 1) return@LaunchedEffect
        while (true) {
            delay(5_000)
            // The modulo wraps the last photo back to the first: with 5 photos, page 4 goes to (4
            // + 1) % 5 = 0.
            val next = (pagerState.currentPage + 1) % photos.size
            pagerState.animateScrollToPage(next)
            if (!slideshow) break
        }
    }

    // Retour : remonte d'une étape d'envoi, sinon arrête le diaporama ou ferme la visionneuse.
    val onBackPress: () -> Unit = {
        when {
            // The order matters: an open send flow is unwound before the slideshow is stopped, and
            // the viewer closes only when neither is active. Confirm steps back to the contact
            // list rather than leaving the flow.
            send is SendStep.Confirm -> send = SendStep.Choose
            send != null -> send = null
            slideshow -> onStopSlideshow()
            else -> onClose()
        }
    }
    // The system back gesture, the scaffold's back button and the bottom bar all share this
    // lambda, so they unwind the same way.
    BackHandler(onBack = onBackPress)

    // While a send step is set, it replaces the whole viewer. PhotoViewer stays composed, so the
    // pager state and current page survive and the viewer returns on the same photo.
    send?.let { step ->
        SectionScaffold("Envoyer à…", "\uD83D\uDCE4", onBack = onBackPress, onHome = onHome) {
            when (step) {
                SendStep.Choose -> {
                    if (favorites.isEmpty()) {
                        // With no favourites there is nothing to choose; the user can only go
                        // back.
                        CenteredMessage("Aucun contact pour l'instant. Demandez à un proche de les ajouter dans les Réglages.", "\u2699\uFE0F")
                    } else {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(SappDimens.screenPadding),
                            verticalArrangement = Arrangement.spacedBy(SappDimens.gap),
                        ) {
                            // Every favourite gets one full-width row, and the column scrolls when
                            // the list is taller than the screen.
                            favorites.forEach { contact ->
                                val pick = rememberSappClick {
                                    // The photo is read from the pager at the moment of the tap
                                    // and stored in the Confirm step, so the confirmation and the
                                    // share always use that exact photo.
                                    send = SendStep.Confirm(contact, photos[pagerState.currentPage])
                                }
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 110.dp)
                                        .clip(RoundedCornerShape(24.dp))
                                        .background(SappColors.photos)
                                        .sappClickable("Envoyer la photo à ${contact.name}", pick)
                                        .padding(14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The avatar receives both the name and the photo path, so it
                                    // has something to draw even when a contact has no photo.
                                    Avatar(name = contact.name, photoPath = contact.photoPath, size = 80.dp)
                                    Spacer(Modifier.width(16.dp))
                                    // FitText takes the remaining width and caps the size at 32
                                    // sp, so long names stay on the row.
                                    FitText(
                                        text = contact.name,
                                        modifier = Modifier.weight(1f),
                                        maxSize = 32.sp,
                                        color = Color.White,
                                    )
                                }
                            }
                        }
                    }
                }
                is SendStep.Confirm -> {
                    // The explanatory text depends on CallActions.whatsAppPackage: a non-null
                    // package selects the first message, and null selects the messages-app
                    // wording.
                    val recipient = step.contact
                    // The step is cleared before the share is launched, so the viewer is back on
                    // screen when the other app opens. The launch uses this screen's coroutine
                    // scope.
                    ConfirmPanel(
                        question = "Envoyer cette photo à ${recipient.name} ?",
                        yesLabel = "OUI, envoyer",
                        yesIcon = "\uD83D\uDCE4",
                        detail = if (CallActions.whatsAppPackage(ctx) != null) {
                            "WhatsApp va s'ouvrir avec la photo. Il restera à toucher la flèche verte pour l'envoyer."
                        } else {
                            "L'appli des messages va s'ouvrir avec la photo. Il restera à toucher « Envoyer »."
                        },
                        onYes = {
                            send = null
                            scope.launch { sharePhotoAction(ctx, step) }
                        },
                        onNo = { send = SendStep.Choose },
                        topContent = { SendPhotoPreview(step) },
                    )
                }
            }
        }
        // Returning here keeps the black viewer and its controls from being drawn under the send
        // screens.
        return
    }

    // The safe-drawing insets keep the counter and buttons clear of the status bar, the cutout and
    // the navigation bar on this full-black screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // Compteur « Photo x sur N » — simple, grand, toujours visible
        Text(
            text = "Photo ${pagerState.currentPage + 1} sur ${photos.size}",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
        )
        // Visionneuse
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Swiping is disabled while zoomed, so a drag pans the enlarged photo instead of
            // changing page. It is also disabled during a slideshow, where only the timer moves
            // pages.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = !zoomed && !slideshow,
            ) { page ->
                val zoomable = page == pagerState.currentPage && zoomed
                // Only the current page gets the gesture and scale modifiers, and only when
                // zoomed. Neighbouring pages that the pager keeps composed stay at normal size.
                AsyncImage(
                    model = photos[page].uri,
                    contentDescription = "Photo ${page + 1}",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .then(
                            if (zoomable)
                                Modifier
                                    .pointerInput(Unit) {
                                        // Each pan delta is added to the shared offset, which
                                        // becomes the layer translation. Zoom and rotation from
                                        // the gesture are ignored, so the scale stays at a fixed
                                        // 2.5.
                                        detectTransformGestures { _, pan, _, _ ->
                                            offset += pan
                                        }
                                    }
                                    .graphicsLayer(scaleX = 2.5f, scaleY = 2.5f, translationX = offset.x, translationY = offset.y)
                            else Modifier,
                        ),
                )
            }
        }

        // Commandes (sous la visionneuse, gros et clairs)
        Column(
            modifier = Modifier
                .padding(start = SappDimens.screenPadding, top = SappDimens.gap, end = SappDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(SappDimens.gap),
        ) {
            // During a slideshow the navigation, zoom and send buttons are hidden, leaving a
            // single button that calls back to the view model.
            if (slideshow) {
                BigButton(
                    text = "Arrêter le diaporama",
                    icon = "\u23F8\uFE0F",
                    containerColor = SappColors.photos,
                    modifier = Modifier.fillMaxWidth().height(88.dp),
                    onClick = onStopSlideshow,
                )
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(SappDimens.gap), verticalAlignment = Alignment.Top) {
                    // Unlike the slideshow, these buttons do not wrap: Précédente does nothing on
                    // page 0.
                    BigButton(
                        text = "Précédente",
                        icon = "\u25C0\uFE0F",
                        containerColor = SappColors.photos,
                        modifier = Modifier.weight(1f).height(80.dp),
                        onClick = { if (pagerState.currentPage > 0) scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) } },
                    )
                    // Suivante does nothing on the last page, because currentPage < lastIndex
                    // fails there.
                    BigButton(
                        text = "Suivante",
                        icon = "\u25B6\uFE0F",
                        containerColor = SappColors.photos,
                        modifier = Modifier.weight(1f).height(80.dp),
                        onClick = { if (pagerState.currentPage < photos.lastIndex) scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) } },
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(SappDimens.gap), verticalAlignment = Alignment.Top) {
                    // Toggling either way also clears the offset, so a new zoom always starts
                    // centred.
                    BigButton(
                        text = if (zoomed) "Réduire" else "Agrandir",
                        icon = "\uD83D\uDD0D",
                        containerColor = SappColors.neutral,
                        modifier = Modifier.weight(1f).height(80.dp),
                        onClick = { zoomed = !zoomed; offset = Offset.Zero },
                    )
                    // This enters the contact list; back or the scaffold's back button then leaves
                    // it through the shared back lambda.
                    BigButton(
                        text = "Envoyer à…",
                        icon = "\uD83D\uDCE4",
                        containerColor = SappColors.neutral,
                        modifier = Modifier.weight(1f).height(80.dp),
                        onClick = { send = SendStep.Choose },
                    )
                }
            }
        }

        // Barre du bas (gauche = Retour, droite = Accueil)
        SappBottomBar(onBack = onBackPress, onHome = onHome)
    }
}
