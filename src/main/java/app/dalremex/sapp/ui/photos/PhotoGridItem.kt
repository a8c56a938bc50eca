/*
 * Renders one square photo tile of a lazy grid by loading a photo's uri with Coil's AsyncImage,
 * using the photo at the given index in a list fixed at construction. A click goes through a
 * remembered OpenPhotoClick bound to the view model and that index, then through rememberSappClick
 * and sappClickable, which also attach a spoken label.
 */
package app.dalremex.sapp.ui.photos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.dalremex.sapp.data.repository.PhotoItem
import app.dalremex.sapp.ui.components.rememberSappClick
import app.dalremex.sapp.ui.components.sappClickable
import app.dalremex.sapp.ui.theme.SappColors
import coil3.compose.AsyncImage

internal class PhotoGridItem(
    private val items: List<PhotoItem>,
    private val vm: PhotosViewModel,
) {
    // Tuile carrée d'une photo de la grille, cliquable pour l'ouvrir en grand.
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must lie within the list's bounds, or the list lookup throws.
        val item = items[index]
        // Keyed on vm and index, so the same OpenPhotoClick instance survives recompositions and
        // is replaced only when either key changes.
        val onClick = remember(vm, index) { OpenPhotoClick(vm, index) }
        val clickModifier = rememberSappClick(onClick)
        // The label counts from one: index 0 reads "Photo 1".
        AsyncImage(
            model = item.uri,
            contentDescription = null,
            modifier =
                Modifier
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(SappColors.incomingBubble)
                    .sappClickable("Photo ${index + 1} : l'ouvrir en grand", clickModifier),
            contentScale = ContentScale.Crop,
        )
    }
}
