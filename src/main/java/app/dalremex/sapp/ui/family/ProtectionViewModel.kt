/*
 * Exposes the container's settings, filtered calls, allowed numbers and scam-list counters as
 * StateFlows, and forwards user actions to the call filter and scam list. Each flow is shared only
 * while collected, stays alive five seconds after the last collector leaves, and holds a
 * placeholder value until its source emits. Writes run as coroutines, so callers return before
 * they finish.
 */
package app.dalremex.sapp.ui.family

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.dalremex.sapp.SappApp
import app.dalremex.sapp.data.AppContainer
import app.dalremex.sapp.data.db.AllowedNumberEntity
import app.dalremex.sapp.data.db.FilteredCallEntity
import app.dalremex.sapp.data.settings.SappSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ProtectionViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Casts the application, so construction throws ClassCastException unless the app class is
     * SappApp.
     */
    private val container: AppContainer = (application as SappApp).container

    /**
     * Null until the first settings value arrives, so readers must treat null as not yet loaded.
     */
    val settings: StateFlow<SappSettings?> = container.settings.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    val calls: StateFlow<List<FilteredCallEntity>> = container.callFilter.calls
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val allowed: StateFlow<List<AllowedNumberEntity>> = container.callFilter.allowed
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val domainCount: StateFlow<Int> = container.scams.domainCount
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
    val lastRefresh: StateFlow<Long> = container.scams.lastRefresh
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0L)
    private val _updating = MutableStateFlow(false)
    val updating = _updating.asStateFlow()

    fun hasRole() = container.callFilter.hasScreeningRole()

    fun setFilter(on: Boolean) {
        viewModelScope.launch { container.callFilter.setEnabled(on) }
    }

    fun allow(number: String) {
        viewModelScope.launch { container.callFilter.allow(number) }
    }

    fun disallow(key: String) {
        viewModelScope.launch { container.callFilter.disallow(key) }
    }

    fun updateLists() {
        // A second call while a refresh is running returns at once, so refreshes never overlap.
        if (_updating.value) return
        _updating.value = true
        // Runs in the app scope so the refresh outlives this screen.
        container.appScope.launch {
            try {
                container.scams.refreshIfNeeded(true)
            } finally {
                // Clears the flag even if the refresh throws, so updating cannot stay true
                // forever.
                _updating.value = false
            }
        }
    }
}
