/*
 * Shows the photo chosen in a send confirmation step as a 160 dp thumbnail with rounded corners,
 * cropped to fill its square and loaded from its URI by Coil.
 */
package app.dalremex.sapp.ui.photos

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

@Composable
internal fun SendPhotoPreview(step: SendStep) {
    // Only a Confirm step carries a photo, so passing any other step makes this cast fail.
    val uri = (step as SendStep.Confirm).photo.uri
    AsyncImage(
        model = uri,
        contentDescription = null,
        modifier = Modifier
            .size(160.dp)
            .clip(RoundedCornerShape(18.dp)),
        contentScale = ContentScale.Crop
    )
}
