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
 * ViewModel of the Photos screen.
 */
class PhotosViewModel(application: Application) : AndroidViewModel(application) {

    private val container = (application as SappApp).container

    private val _state = MutableStateFlow(PhotosState())
    val state = _state.asStateFlow()

    /** Favorite contacts. */
    val favorites = container.contacts.favorites
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Loads the photo albums (mine and received). */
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

    /** Opens the viewer at the given index of the current tab. */
    fun open(index: Int) = _state.update { it.copy(viewerIndex = index, slideshow = false) }

    /** Starts the slideshow of the current tab. */
    fun startSlideshow() = _state.update {
        // An empty tab leaves the state unchanged, so index 0 never points into an empty list.
        if (it.current.isNotEmpty()) it.copy(viewerIndex = 0, slideshow = true) else it
    }

    /** Pauses the slideshow, back to the manual viewer. */
    fun stopSlideshow() = _state.update { it.copy(slideshow = false) }

    fun close() = _state.update { it.copy(viewerIndex = null, slideshow = false) }
}
