package app.dalremex.sapp.ui.photos

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import app.dalremex.sapp.SappApp

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel da tela de Fotos.
 */
class PhotosViewModel(application: Application) : AndroidViewModel(application) {

    private val container = (application as SappApp).container

    private val _state = MutableStateFlow(PhotosState())
    val state = _state.asStateFlow()

    /** Contatos favoritos. */
    val favorites = container.contacts.favorites
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Carrega os álbuns de fotos (minhas e recebidas). */
    fun load() {
        viewModelScope.launch {
            val albums = container.photos.load()
            // loading only turns false once both albums arrive together.
            _state.update { it.copy(loading = false, mine = albums.mine, received = albums.received) }
        }
    }

    /**
     * Clears the viewer and slideshow because viewerIndex points into the previous tab's list.
     */
    fun selectTab(tab: PhotoTab) = _state.update { it.copy(tab = tab, viewerIndex = null, slideshow = false) }

    /** Abre o visualizador no índice informado da aba atual. */
    fun open(index: Int) = _state.update { it.copy(viewerIndex = index, slideshow = false) }

    /** Inicia o slideshow da aba atual. */
    fun startSlideshow() = _state.update {
        // An empty tab leaves the state unchanged, so index 0 never points into an empty list.
        if (it.current.isNotEmpty()) it.copy(viewerIndex = 0, slideshow = true) else it
    }

    /** Pausa o slideshow, voltando ao visualizador manual. */
    fun stopSlideshow() = _state.update { it.copy(slideshow = false) }

    fun close() = _state.update { it.copy(viewerIndex = null, slideshow = false) }
}
