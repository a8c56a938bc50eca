/*
 * Shows a full-width, 96 dp call-coloured button that starts a WhatsApp video call to confirm. A
 * click first clears confirmId, then launches CallActions.whatsAppVideoCall in scope, so the click
 * handler returns at once while the call runs as a coroutine.
 */
package app.dalremex.sapp.ui.call

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dalremex.sapp.data.db.ContactEntity
import app.dalremex.sapp.service.CallActions
import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.theme.SappColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WhatsAppCallButton(
    private val confirmId: MutableState<Long?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val confirm: ContactEntity,
) {
    @Composable
    operator fun invoke() {
        BigButton("Appel vidéo WhatsApp", "🎥", SappColors.call, Modifier.fillMaxWidth().height(96.dp)) {
            // Close the confirmation before starting the call
            confirmId.value = null
            // Cancelling scope also cancels this launched coroutine.
            scope.launch { CallActions.whatsAppVideoCall(context, confirm) }
        }
    }
}
