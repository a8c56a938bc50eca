/*
 * Exposes the favourite contacts as a lifecycle-scoped StateFlow and records, once at
 * construction, whether a WhatsApp package was found.
 */
package app.dalremex.sapp.ui.call

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.dalremex.sapp.SappApp
import app.dalremex.sapp.data.AppContainer
import app.dalremex.sapp.data.db.ContactEntity
import app.dalremex.sapp.service.CallActions
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class CallViewModel(application: Application) : AndroidViewModel(application) {
    private val container: AppContainer = (application as SappApp).container

    /**
     * Starts as an empty list; upstream collection stops 5 seconds after the last subscriber
     * leaves, so a brief configuration change does not restart it.
     */
    val favorites: StateFlow<List<ContactEntity>> = container.contacts.favorites
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Checked only when the view model is created, so a later install or removal is not reflected.
     */
    val hasWhatsApp: Boolean = CallActions.whatsAppPackage(application) != null
}
