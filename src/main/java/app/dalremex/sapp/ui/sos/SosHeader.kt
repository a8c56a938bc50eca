package app.dalremex.sapp.ui.sos

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.dalremex.sapp.ui.components.Emoji

/**
 * Header of the SOS panel: the SOS emoji at 72 sp.
 */
internal val sosHeader: @Composable () -> Unit = { Emoji("🆘", 72.sp) }
