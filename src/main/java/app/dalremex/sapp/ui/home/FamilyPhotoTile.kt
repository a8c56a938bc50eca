package app.dalremex.sapp.ui.home

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import app.dalremex.sapp.ui.theme.SappColors

import coil3.compose.AsyncImage

import java.io.File

/**
 * Vignette d'une photo de famille : image locale recadrée, aux coins arrondis et bordée.
 */
internal val familyPhotoTile: @Composable (String) -> Unit = { path ->
    AsyncImage(
        model = File(path),
        contentDescription = "Photo de famille",
        modifier = Modifier
            .size(140.dp)
            .clip(RoundedCornerShape(24.dp))
            .border(3.dp, SappColors.neutral, RoundedCornerShape(24.dp)),
        contentScale = ContentScale.Crop,
    )
}
