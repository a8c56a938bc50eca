/*
 * Exposes the stored settings, the favourite contacts and the quick replies to the family screens
 * as StateFlows, and sends every edit to the stores held by the application's container. Save and
 * delete of a contact run in the app's scope, so they finish even after this model is cleared.
 * Moves, replies and voice switches run in viewModelScope and are cancelled with the model.
 */
package app.dalremex.sapp.ui.family

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import app.dalremex.sapp.SappApp
import app.dalremex.sapp.data.db.ContactEntity
import app.dalremex.sapp.data.db.QuickReplyEntity
import app.dalremex.sapp.data.settings.SappSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class FamilyViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws if the Application is not a SappApp, so this model only works inside that
     * app.
     */
    private val container = (application as SappApp).container

    /**
     * WhileSubscribed(5000) keeps the upstream flow running for five seconds after the last
     * collector leaves, for example across a rotation. The null start value means the settings are
     * not loaded yet.
     */
    val settings: StateFlow<SappSettings?> = container.settings.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    /**
     * Until the first emission this is an empty list, so a screen cannot tell "no favourites" from
     * "not loaded yet".
     */
    val favorites: StateFlow<List<ContactEntity>> = container.contacts.favorites
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val replies: StateFlow<List<QuickReplyEntity>> = container.quickReplies.all
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * A plain Flow, not shared, so each collector starts its own observation of that id.
     */
    fun contact(id: Long): Flow<ContactEntity?> = container.contacts.observe(id)

    // --- contacts favoris -------------------------------------------------

    suspend fun addFromPicker(uri: Uri): Long? = container.contacts.addFromPicker(uri)

    suspend fun copyPhoto(uri: Uri): String? = container.contacts.copyPhoto(uri)

    /**
     * The write runs in the app's scope without waiting: the edit screen closes at once and clears
     * this model, which must not cancel the write or the photo clean-up after it. The caller gets
     * no result or error.
     */
    fun save(contact: ContactEntity) {
        container.appScope.launch { container.contacts.save(contact) }
    }

    fun delete(contact: ContactEntity) {
        // Runs in the app's scope like save, so clearing this model does not cancel the delete.
        container.appScope.launch { container.contacts.delete(contact) }
    }

    fun move(id: Long, up: Boolean) {
        // In viewModelScope, so the move is dropped if the model is cleared before it runs.
        viewModelScope.launch { container.contacts.move(id, up) }
    }

    // --- réponses toutes faites -------------------------------------------

    fun addReply(text: String) {
        viewModelScope.launch { container.quickReplies.add(text) }
    }

    fun deleteReply(reply: QuickReplyEntity) {
        viewModelScope.launch { container.quickReplies.delete(reply) }
    }

    // --- voix -------------------------------------------------------------

    fun setRing(enabled: Boolean) {
        viewModelScope.launch { container.settings.setRing(enabled) }
    }

    fun setAnnounce(enabled: Boolean) {
        viewModelScope.launch { container.settings.setAnnounce(enabled) }
    }

    /** Fait entendre une annonce d'essai, avec notification et voix. */
    fun testAnnounce() {
        // While settings is still null, the test rings, because the fallback is true.
        val ring = settings.value?.ringEnabled ?: true
        container.notifier.newMessage(
            peer = "test",
            title = "Nouveau message de Marie",
            body = "Ceci est un essai de Sapp.",
            ring = ring,
        )
        // The spoken line is played whatever announceEnabled holds.
        container.speaker.speak("Nouveau message de Marie")
    }
}
