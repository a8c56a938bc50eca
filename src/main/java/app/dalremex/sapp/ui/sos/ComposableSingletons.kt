package app.dalremex.sapp.ui.sos

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.dalremex.sapp.ui.components.Emoji

/**
 * Contenido composable reutilizable: el emoji SOS a 72sp.
 */
internal val lambda1: @Composable () -> Unit = { Emoji("🆘", 72.sp) }
