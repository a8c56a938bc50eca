/*
 * Displays the photos screen from the view model's state: it collects that state, starts a load
 * once when the screen appears and picks one of three layouts. The three layouts are a spinner, an
 * empty-list message, or a slideshow button above the photo grid. Tab buttons only call
 * vm.selectTab, and the screen redraws from whatever state the view model emits next.
 */
package app.dalremex.sapp.ui.photos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.components.CenteredMessage
import app.dalremex.sapp.ui.theme.SappColors
import app.dalremex.sapp.ui.theme.SappDimens

/**
 * Contenu de l'écran Photos : bandeau de tabulation, grille en 2 colonnes,
 * bouton "Diaporama" en tete.
 */
@Composable
fun PhotosScreenContent(vm: PhotosViewModel = viewModel()) {
    // Collection pauses while the lifecycle is below STARTED, and each new emission recomposes
    // this function with the latest snapshot.
    val state by vm.state.collectAsStateWithLifecycle()

    // The Unit key makes loadPhotos run once each time this composable enters composition, not on
    // recomposition or tab switches; leaving the screen and coming back runs it again.
    LaunchedEffect(Unit) { loadPhotos(vm) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = SappDimens.screenPadding),
            horizontalArrangement = Arrangement.spacedBy(SappDimens.gap),
            verticalAlignment = Alignment.Top) {
            // Both buttons take weight(1f), so they split the row width equally after the gap; the
            // selected flag is just a comparison with state.tab.
            TabButton("Mes photos", "📷", state.tab == PhotoTab.MINE, Modifier.weight(1f)) {
                vm.selectTab(PhotoTab.MINE)
            }
            TabButton("Reçues", "📨", state.tab == PhotoTab.RECEIVED, Modifier.weight(1f)) {
                vm.selectTab(PhotoTab.RECEIVED)
            }
        }
        Spacer(Modifier.height(SappDimens.gap))

        // Branch order matters: loading is tested first, so the spinner replaces the grid even
        // when state.current already holds photos, and the empty message appears only once loading
        // is false.
        when {
            state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(72.dp), color = SappColors.photos)
            }
            state.current.isEmpty() -> CenteredMessage(
                if (state.tab == PhotoTab.MINE)
                    "Pas encore de photos prises avec le téléphone."
                else "Pas encore de photos reçues.",
                "🖼️"
            )
            else -> {
                // Bouton Diaporama en tete
                BigButton(
                    text = "Regarder en diaporama",
                    icon = "▶️",
                    containerColor = SappColors.photos,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = SappDimens.screenPadding)
                        .height(80.dp),
                    onClick = slideshowAction(vm)
                )
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(SappDimens.screenPadding),
                    verticalArrangement = Arrangement.spacedBy(SappDimens.gap),
                    horizontalArrangement = Arrangement.spacedBy(SappDimens.gap),
                ) {
                    // The list is read once, so every index passed to PhotoGridItem refers to this
                    // same list.
                    val photos = state.current
                    // Lazy grid keys must be unique, so two photos whose URIs give the same string
                    // would make the grid throw; stable keys keep each cell's state attached to
                    // its photo when the list changes.
                    itemsIndexed(photos, key = { _, p -> p.uri.toString() }) { index, photo ->
                        PhotoGridItem(photos, vm)(this, index)
                    }
                }
            }
        }
    }
}
