package app.dalremex.sapp.ui.theme

import androidx.compose.ui.unit.dp

/** Dimensions communes : grosses zones tactiles, rien de fin. */
object SappDimens {
    val TouchTarget = 72.dp
    val BottomButton = 80.dp
    val CornerRadius = 20.dp
    val ScreenPadding = 16.dp
    val Gap = 16.dp
    /**
     * Taller than BottomButton (88dp vs 80dp).
     */
    val SosButton = 88.dp
    val HomeTile = 150.dp
}
