/*
 * Renders a full-width, 88 dp tall neutral BigButton for dialling a number, and calls onDial on
 * each tap.
 */
package app.dalremex.sapp.ui.call

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.theme.SappColors

internal class DialButtonItem(
    private val onDial: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        BigButton("Composer un numéro", "🔢", SappColors.neutral, Modifier.fillMaxWidth().height(88.dp), onClick = onDial)
    }
}
