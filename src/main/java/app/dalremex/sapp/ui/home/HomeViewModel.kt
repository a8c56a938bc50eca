package app.dalremex.sapp.ui.home

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import app.dalremex.sapp.SappApp
import app.dalremex.sapp.data.settings.SappSettings
import app.dalremex.sapp.data.system.DeviceStatus

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Alimente l'écran d'accueil : état de l'appareil, compteur de messages non lus, et réglages.
 */
class HomeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Throws ClassCastException if the application class is not SappApp.
     */
    private val container = (application as SappApp).container

    /**
     * Seeded with current() so the first frame shows the real device state. WhileSubscribed(5_000)
     * keeps the upstream alive for 5 s after the last collector leaves, so a screen rotation does
     * not restart it.
     */
    val status: StateFlow<DeviceStatus> = container.deviceStatus.status.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        container.deviceStatus.current(),
    )

    /**
     * Shows 0 until the first count arrives.
     */
    val unreadCount: StateFlow<Int> = container.messages.unreadCount.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        0,
    )

    val settings: StateFlow<SappSettings> = container.settings.settings.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        SappSettings(),
    )

    /**
     * Photos des coins : celles du réglage si l'utilisateur en a défini, sinon les photos des
     * contacts favoris par défaut.
     */
    val cornerPhotos: StateFlow<List<String>> = combine(
        container.settings.settings,
        container.contacts.favorites,
    ) { s, favorites ->
        if (s.cornerPhotos.isNotEmpty()) s.cornerPhotos
        else favorites.mapNotNull { it.photoPath }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
}
