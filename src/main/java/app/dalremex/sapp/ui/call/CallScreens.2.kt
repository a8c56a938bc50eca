package app.dalremex.sapp.ui.call

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalremex.sapp.ui.theme.SappColors

/**
 * Adds one list item, usable wherever LazyListScope content is expected; the message wraps at 24
 * sp rather than shrinking.
 */
private val EmptyContactsContent: LazyListScope.() -> Unit = {
    item {
        Text(
            "Aucun contact pour l'instant. Demandez à un proche de les ajouter dans les Réglages.",
            modifier = Modifier.padding(top = 24.dp),
            color = SappColors.onBackground,
            fontSize = 24.sp,
            lineHeight = 32.sp,
        )
    }
}
