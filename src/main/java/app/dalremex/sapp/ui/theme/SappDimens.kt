package app.dalremex.sapp.ui.theme

import androidx.compose.ui.unit.dp

/** Dimensions communes : grosses zones tactiles, rien de fin. */
object SappDimens {
    val touchTarget = 72.dp
    val bottomButton = 80.dp
    val cornerRadius = 20.dp
    val screenPadding = 16.dp
    val gap = 16.dp
    /**
     * Taller than BottomButton (88dp vs 80dp).
     */
    val sosButton = 88.dp
    val homeTile = 150.dp
}
