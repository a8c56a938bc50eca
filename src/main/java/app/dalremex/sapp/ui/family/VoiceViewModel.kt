package app.dalremex.sapp.ui.family

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.dalremex.sapp.SappApp
import app.dalremex.sapp.data.AppContainer
import app.dalremex.sapp.data.settings.SappSettings
import app.dalremex.sapp.service.EngineChoice
import app.dalremex.sapp.service.SappVoiceManager
import app.dalremex.sapp.service.SappVoiceStatus
import app.dalremex.sapp.service.Speaker
import app.dalremex.sapp.service.VoiceChoice
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Choix de voix TTS : moteur, voix, vitesse, téléchargement des voix Sapp, test. */
class VoiceViewModel(application: Application) : AndroidViewModel(application) {

    private val container: AppContainer = (application as SappApp).container
    private val speaker: Speaker = container.speaker
    private val sappVoices: SappVoiceManager = container.sappVoices

    val settings: StateFlow<SappSettings?> = container.settings.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val sappStatus: StateFlow<Map<String, SappVoiceStatus>> = sappVoices.status

    private val _engines = MutableStateFlow<List<EngineChoice>>(emptyList())
    val engines = _engines.asStateFlow()

    private val _voices = MutableStateFlow<List<VoiceChoice>>(emptyList())
    val voices = _voices.asStateFlow()

    /** Charge les moteurs, puis laisse quelques tentatives pour que les voix du moteur choisi
     *  arrivent. */
    fun refresh() {
        viewModelScope.launch {
            speaker.warmUp()
            // La voix Sapp intégrée est toujours proposée en tête — sans Internet.
            _engines.value = listOf(EngineChoice("app.dalremex.sapp.voix", "Voix Sapp (intégrée, sans Internet)")) + speaker.engines()
            // Polls up to 10 times, 500 ms apart (about 5 s), and keeps the first non-empty list.
            // If every try is empty, the voices list stays as it was, which is empty after
            // chooseEngine.
            repeat(10) {
                delay(500)
                val v = speaker.voices()
                if (v.isNotEmpty()) { _voices.value = v; return@launch }
            }
        }
    }

    fun engineInUse(): String? = speaker.engineInUse()

    fun chooseEngine(pkg: String) {
        viewModelScope.launch {
            container.settings.setTtsEngine(pkg)
            // Passer en voix Sapp rend la première voix installée active.
            if (pkg == "app.dalremex.sapp.voix") {
                // Takes the first installed voice in VOICES order. If none is installed, the
                // stored voice stays unchanged.
                SappVoiceManager.VOICES.firstOrNull { sappVoices.isInstalled(it.id) }
                    ?.let { container.settings.setTtsVoice(it.id) }
            }
            // Clears the old engine's voices so they are not shown until refresh fills the list
            // again.
            _voices.value = emptyList()
            delay(300)
            refresh()
        }
    }

    /** Enregistre la voix, la laisse s'appliquer, puis la fait entendre, comme [downloadSappVoice]. */
    fun chooseVoice(name: String) {
        viewModelScope.launch {
            container.settings.setTtsVoice(name)
            delay(500)
            test()
        }
    }

    fun setRate(rate: Float) { viewModelScope.launch { container.settings.setTtsRate(rate) } }

    /** Télécharge une voix Sapp, puis la rend tout de suite active + la teste. */
    fun downloadSappVoice(id: String) {
        // Launched in appScope rather than viewModelScope, so clearing this ViewModel does not
        // cancel the download or the test that follows.
        container.appScope.launch {
            // A failed download changes neither engine nor voice.
            if (!sappVoices.download(id)) return@launch
            // Active le moteur Sapp et la voix téléchargée.
            container.settings.setTtsEngine("app.dalremex.sapp.voix")
            container.settings.setTtsVoice(id)
            delay(500)
            test()
        }
    }

    fun deleteSappVoice(id: String) { sappVoices.delete(id) }

    fun test() {
        // Stops current speech first so the test is not queued behind it.
        speaker.stop()
        speaker.speak("Bonjour. Nouveau message de Lucie. Je vais bien, merci.")
    }
}
