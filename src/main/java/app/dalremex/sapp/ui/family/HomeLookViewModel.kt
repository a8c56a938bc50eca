package app.dalremex.sapp.ui.family

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.dalremex.sapp.SappApp
import app.dalremex.sapp.data.settings.CornerMode
import app.dalremex.sapp.data.settings.HomeMessageType
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeLookViewModel(application: Application) : AndroidViewModel(application) {
    private val container = (application as SappApp).container

    /**
     * Starts as null until the first settings value arrives, and stays subscribed upstream for 5
     * seconds after the last collector leaves.
     */
    val settings = container.settings.settings.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        null
    )

    fun setMode(mode: CornerMode) {
        viewModelScope.launch { container.settings.setCornerMode(mode) }
    }

    fun addPhotos(uris: List<Uri>) {
        viewModelScope.launch {
            // URIs that can't be opened are dropped rather than failing the whole batch.
            val added = uris.mapNotNull { copy(it) }
            // Read after the copies, so that a change made meanwhile is kept.
            val current = container.settings.current().cornerPhotos
            // Only the 30 most recent photos are kept.
            container.settings.setCornerPhotos((current + added).takeLast(30))
            // The files of the photos left out are deleted.
            (current + added).dropLast(30).forEach { File(it).delete() }
        }
    }

    fun removePhoto(path: String) {
        viewModelScope.launch {
            // The path leaves the list before its file is deleted, so settings never reference a
            // file already gone.
            container.settings.setCornerPhotos(container.settings.current().cornerPhotos - path)
            File(path).delete()
        }
    }

    fun saveMessage(text: String, type: HomeMessageType) {
        viewModelScope.launch { container.settings.setHomeMessage(text, type) }
    }

    // Copies the picked image into app storage; returns its path, or null if it can't be read.
    private suspend fun copy(uri: Uri): String? = withContext(Dispatchers.IO) {
        val app = getApplication<Application>()
        runCatching {
            val dir = File(app.filesDir, "accueil").apply { mkdirs() }
            // nanoTime keeps names distinct between copies.
            val out = File(dir, "photo_${System.nanoTime()}.jpg")
            app.contentResolver.openInputStream(uri)?.use { input ->
                // A copy that fails partway leaves no file behind.
                runCatching {
                    out.outputStream().use { input.copyTo(it) }
                }.onFailure { out.delete() }.getOrThrow()
            } ?: return@withContext null
            out.absolutePath
        }.getOrNull()
    }
}
