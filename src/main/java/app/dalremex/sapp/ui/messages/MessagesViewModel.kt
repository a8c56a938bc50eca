package app.dalremex.sapp.ui.messages

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.dalremex.sapp.SappApp
import app.dalremex.sapp.data.AppContainer
import app.dalremex.sapp.data.repository.ConversationSummary
import app.dalremex.sapp.data.repository.ScamVerdict
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn

/** The inbox: each conversation paired with a scam verdict on its latest message; null until first loaded. */
class MessagesViewModel(application: Application) : AndroidViewModel(application) {
    private val container: AppContainer = (application as SappApp).container

    /**
     * mapLatest abandons an unfinished assessment once a newer list arrives. Collection keeps
     * running 5 s after the last subscriber leaves; null means not loaded yet, distinct from an
     * empty inbox.
     */
    val conversations: StateFlow<List<Pair<ConversationSummary, ScamVerdict>>?> =
        container.messages.conversations
            .mapLatest { list -> list.map { it to container.assess(it.last) } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Starts the SMS source if it is allowed to run. */
    fun refresh() {
        container.sms.startIfAllowed()
    }
}
