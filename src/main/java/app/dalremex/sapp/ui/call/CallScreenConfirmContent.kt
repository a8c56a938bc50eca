package app.dalremex.sapp.ui.call

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.dalremex.sapp.data.db.ContactEntity
import app.dalremex.sapp.service.CallActions
import app.dalremex.sapp.ui.components.ConfirmPanel
import app.dalremex.sapp.ui.theme.SappDimens
import kotlinx.coroutines.CoroutineScope

/**
 * Content of [CallScreen]: the call confirmation panel when a contact
 * is pending confirmation, otherwise the list of favorites.
 *
 * @property confirm Contact awaiting confirmation, or null.
 * @property vm State holder.
 * @property confirmIdState Pending confirmation id; the panel clears it
 *   through `onConfirm`/`onDismiss`, a favorite row sets it.
 * @property context Context for `CallActions.call`.
 * @property onDial Switches the screen to the dial keypad.
 * @property favorites Live list rendered below the dial header.
 * @property scope Coroutine scope for the secondary action.
 */
class CallScreenConfirmContent(
    private val confirm: ContactEntity?,
    private val vm: CallViewModel,
    private val confirmIdState: MutableState<Long?>,
    private val context: Context,
    private val onDial: () -> Unit,
    private val favorites: State<List<ContactEntity>>,
    private val scope: CoroutineScope,
) : @Composable () -> Unit {
    /**
     * Chooses between the confirmation panel and the favorites list. The panel shows whenever a
     * contact is pending.
     */
    @Composable override operator fun invoke() {
        // Local copy of the property: every lambda below captures this non-null contact.
        val confirm = confirm
        if (confirm != null) {
            // Header titled from the contact name. The onNo cancels the
            // pending call. Subtitle = the contact's relation, or none when
            // blank. Footer button captioned "OUI, appeler".
            ConfirmPanel(
                question = "Appeler ${confirm.name} ?",
                onYes = remember(confirmIdState, context, confirm) {
                    {
                        // Cleared before dialing, so the pending confirmation is dropped however
                        // CallActions.call behaves. Keyed on confirm, so another contact gets a
                        // fresh lambda with its own phone.
                        confirmIdState.value = null
                        CallActions.call(context, confirm.phone)
                    }
                },
                onNo = remember(confirmIdState) {
                    {
                        // Reads no contact, so confirmIdState is its only remember key.
                        confirmIdState.value = null
                    }
                },
                detail = confirm.relation.takeUnless { it.isBlank() },
                yesLabel = "OUI, appeler",
                yesIcon = "\uD83D\uDCDE",
                topContent = { AvatarContent(confirm)() },
                bottomContent =
                    if (vm.hasWhatsApp) {
                        {
                            // Secondary WhatsApp action below the primary one.
                            // It clears the pending id before leaving for WhatsApp, like the primary action.
                            WhatsAppCallButton(confirmIdState, scope, context, confirm)()
                        }
                    } else {
                        // With vm.hasWhatsApp false, no secondary content is passed to the panel.
                        null
                    },
            )
        } else {
            // The header is always the first item. Keys come from contact ids, so ids must be
            // unique within favorites, or LazyColumn rejects the duplicate key.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(SappDimens.screenPadding),
                verticalArrangement = Arrangement.spacedBy(SappDimens.gap),
            ) {
                // Header with the dial keypad shortcut.
                item { with(DialButtonItem(onDial = onDial)) { invoke() } }

                // Empty state when there are no favorites.
                if (favorites.value.isEmpty()) {
                    // Added after the header. The items call below adds nothing when the list is
                    // empty.
                    EmptyContactsContent()
                }

                // Favorites, keyed by id.
                items(favorites.value, key = { it.id }) { fav ->
                    FavoriteTile(
                        entity = fav,
                        onClick = {
                            confirmIdState.value = fav.id
                        },
                    )
                }
            }
        }
    }
}
