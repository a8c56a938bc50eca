package app.dalremex.sapp.service

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice

import app.dalremex.sapp.data.settings.SappSettings
import app.dalremex.sapp.data.settings.SettingsRepository

import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Voix française via le moteur Android (TTS) ou, quand elle est choisie et installée, via une voix
 * Sapp ([SherpaPlayer]). Si la voix Sapp échoue, la phrase est relue par le moteur Android.
 *
 * Tout l état passe par le thread principal : les rappels du moteur et les changements de réglages
 * y sont postés.
 */
class Speaker(
    context: Context,
    settings: SettingsRepository,
    scope: CoroutineScope,
    private val sappVoices: SappVoiceManager,
) {
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val audio = appContext.getSystemService(AudioManager::class.java)

    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()

    /** Lecture des voix Sapp (moteur Sherpa intégré). */
    private val sherpa = SherpaPlayer(sappVoices, attributes)

    private val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(attributes)
        .build()

    private var tts: TextToSpeech? = null
    private var ready = false

    /** Moteur réellement attaché : après un repli, ce n est pas forcément celui qui était demandé. */
    private var engineInUse: String? = null
    private val pending = ArrayDeque<String>()
    private var speaking = 0

    /** Dernier état des réglages du moteur, tenu sur le thread principal. */
    private var current = SappSettings()

    init {
        scope.launch {
            settings.settings.map { Triple(it.ttsEngine, it.ttsVoice, it.ttsRate) }
                .distinctUntilChanged()
                .collect { (engine, voice, rate) ->
                    main.post {
                        // Compare against the old settings before the copy overwrites them.
                        val engineChanged = engine != current.ttsEngine
                        val voiceChanged = voice != current.ttsVoice
                        current = current.copy(ttsEngine = engine, ttsVoice = voice, ttsRate = rate)
                        // Un changement de moteur ou de voix libère la voix Sapp chargée.
                        if (engineChanged || voiceChanged) sherpa.release()
                        // Changer de moteur impose de redémarrer : un moteur ne change pas à chaud.
                        if (engineChanged) restart() else applyVoice()
                    }
                }
        }
    }

    /** La voix Sapp est-elle choisie et installée ? */
    private fun useSappVoice(): Boolean =
        current.ttsEngine == "app.dalremex.sapp.voix" &&
            sappVoices.isInstalled(SappVoiceManager.spec(current.ttsVoice).id)

    fun speak(text: String) {
        main.post {
            if (useSappVoice()) {
                // Focus is requested only for the first active phrase. Two queued phrases give a
                // count of 2, and focus is released when both have finished.
                if (speaking == 0) audio?.requestAudioFocus(focusRequest)
                speaking++
                val sappId = SappVoiceManager.spec(current.ttsVoice).id
                sherpa.speak(sappId, text, current.ttsRate) { played ->
                    // Échec de la voix Sapp : la phrase repasse par le moteur Android.
                    if (!played) main.post { if (ready) say(text) else { pending.addLast(text); if (tts == null) start() } }
                    finished()
                }
                return@post
            }
            if (ready) say(text)
            else {
                pending.addLast(text)
                if (tts == null) start()
            }
        }
    }

    fun stop() {
        sherpa.stop()
        main.post {
            tts?.stop()
            releaseFocus()
        }
    }

    /**
     * Moteurs de synthèse vocale installés, avec leur libellé, lus sur l action `TTS_SERVICE`, sans
     * doublon de paquet. Liste vide si l interrogation échoue.
     */
    fun engines(): List<EngineChoice> {
        val pm = appContext.packageManager
        return try {
            val found = pm.queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
                .map { EngineChoice(it.serviceInfo.packageName, it.loadLabel(pm).toString()) }
            // One package can expose several TTS services, so it would appear more than once
            // without this.
            found.distinctBy { it.packageName }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    fun engineInUse(): String? = engineInUse

    /** Voix installées du moteur actuellement attaché. */
    fun voices(): List<VoiceChoice> {
        val engine = tts ?: return emptyList()
        // Until onInit succeeds, the engine has no readable voice list.
        if (!ready) return emptyList()
        return frenchVoices(engine).map { VoiceChoice(it.name, voiceLabel(it)) }
    }

    /** Attache le moteur sans parler, pour que la liste des voix soit lisible avant la première
     * lecture. Sur le thread principal, comme le [start] d une lecture. */
    fun warmUp() {
        main.post {
            if (tts == null) start()
        }
    }

    /** Un moteur précis est-il réellement installé ? */
    fun isInstalled(packageName: String): Boolean = try {
        // getPackageInfo throws when the package is missing. That case maps to false.
        appContext.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (_: Throwable) {
        false
    }

    private fun start() {
        // Le moteur des réglages s il est installé, sinon Google, sinon le moteur par défaut du
        // système.
        val wanted = current.ttsEngine
        // The saved engine is used if installed, then GOOGLE_ENGINE, then null, which means the
        // system default engine.
        engineInUse = when {
            wanted != null && isInstalled(wanted) -> wanted
            isInstalled(GOOGLE_ENGINE) -> GOOGLE_ENGINE
            else -> null
        }
        ready = false
        tts = engineInUse?.let { engine ->
            TextToSpeech(appContext, ::onInit, engine)
        } ?: TextToSpeech(appContext, ::onInit)
    }

    private fun restart() {
        // The old engine is stopped and shut down before start() replaces it, so its queue does
        // not keep playing.
        tts?.stop()
        tts?.shutdown()
        tts = null
        ready = false
        start()
    }

    private fun onInit(status: Int) {
        main.post {
            val engine = tts ?: return@post
            if (status != TextToSpeech.SUCCESS) {
                // Moteur demandé en échec : repli sur le moteur par défaut du système, sinon on
                // abandonne proprement (et les phrases en attente ne partent jamais).
                if (engineInUse != null) {
                    // engineInUse becomes null, so a second failure takes the else branch. The
                    // fallback to the system default is tried at most once.
                    engine.shutdown()
                    engineInUse = null
                    tts = TextToSpeech(appContext, ::onInit)
                } else {
                    pending.clear()
                    // With tts null, the next speak() or warmUp() calls start() again.
                    tts = null
                }
                return@post
            }
            engine.setAudioAttributes(attributes)
            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                // Every end path, including errors, calls finished() so the counter returns to
                // zero.
                override fun onStart(id: String?) = Unit
                override fun onDone(id: String?) = finished()

                @Deprecated("Deprecated in Java")
                override fun onError(id: String?) = finished()

                override fun onError(id: String?, code: Int) = finished()

                // A phrase cut by stop() or a restart ends here.
                override fun onStop(id: String?, interrupted: Boolean) = finished()
            })
            // ready must be true before applyVoice() and before draining the queue. Otherwise
            // applyVoice() returns early, and say() would not be reached for the queued text.
            ready = true
            applyVoice()
            while (pending.isNotEmpty()) say(pending.removeFirst())
        }
    }

    /**
     * Applique la voix française choisie, sinon la première disponible. Si Android la refuse
     * (erreur ou exception), on se rabat sur la langue française du moteur.
     */
    private fun applyVoice() {
        val engine = tts ?: return
        if (!ready) return
        val fr = frenchVoices(engine)
        // With no saved match, this takes the head of the sorted list: offline first, then
        // Belgium.
        val voice = fr.firstOrNull { it.name == current.ttsVoice }
            ?: fr.firstOrNull()
        val accepted = if (voice != null) {
            try {
                engine.setVoice(voice) == TextToSpeech.SUCCESS
            } catch (_: Throwable) {
                false
            }
        } else false
        if (!accepted) {
            // Results below LANG_AVAILABLE (0) are the negative "missing data" or "not supported"
            // codes. In that case, plain French with no country is tried instead.
            if (engine.setLanguage(Locale.FRANCE) < TextToSpeech.LANG_AVAILABLE) engine.setLanguage(Locale.FRENCH)
        }
        engine.setSpeechRate(current.ttsRate)
    }

    private fun say(text: String) {
        val engine = tts ?: return
        if (speaking == 0) audio?.requestAudioFocus(focusRequest)
        speaking++
        engine.speak(text, TextToSpeech.QUEUE_ADD, null, UUID.randomUUID().toString())
    }

    /** Fin d une lecture : libère le focus audio quand plus rien ne parle. */
    private fun finished() {
        main.post {
            // releaseFocus() resets the counter to 0 on stop, so later onDone or onError callbacks
            // for the stopped phrases would otherwise push it below zero.
            speaking = (speaking - 1).coerceAtLeast(0)
            if (speaking == 0) releaseFocus()
        }
    }

    /** Thread principal uniquement. */
    private fun releaseFocus() {
        // Resetting here makes the next phrase after a stop ask for focus again.
        speaking = 0
        audio?.abandonAudioFocusRequest(focusRequest)
    }

    companion object {
        const val GOOGLE_ENGINE = "com.google.android.tts"

        /** Moteur TTS Sherpa-onnx, proposé sur F-Droid. */
        const val SHERPA_ENGINE = "org.woheller69.ttsengine"
        const val SHERPA_URL = "https://f-droid.org/packages/org.woheller69.ttsengine/"

        fun voiceLabel(v: Voice): String {
            val country = when (v.locale.country.uppercase(Locale.ROOT)) {
                "FR" -> "France"
                "BE" -> "Belgique"
                "CA" -> "Canada"
                "CH" -> "Suisse"
                else -> v.locale.displayCountry
            }
            val flavor = when {
                // Higher quality constants are larger, so any value at or above VERY_HIGH is
                // labelled "très naturelle".
                v.quality >= Voice.QUALITY_VERY_HIGH -> "très naturelle"
                v.quality >= Voice.QUALITY_HIGH -> "naturelle"
                else -> "standard"
            }
            // The trailing if covers only the suffix. For example, "France, naturelle (Internet)".
            return country + ", " + flavor + if (v.isNetworkConnectionRequired) " (Internet)" else ""
        }

        /**
         * Voix françaises installées du moteur (celles marquées `notInstalled` sont exclues) :
         * hors-ligne d abord, puis Belgique, France, autres, puis meilleure qualité, puis nom.
         */
        fun frenchVoices(tts: TextToSpeech): List<Voice> =
            runCatching { tts.voices ?: emptySet() }.getOrDefault(emptySet())
                .filter { it.locale.language == "fr" && it.features?.contains("notInstalled") != true }
                .sortedWith(compareBy<Voice>({ it.isNetworkConnectionRequired }, { v ->
                    when {
                        // Sort keys are offline before network, then BE, FR, other countries, then
                        // higher quality, then name. For example, an offline fr-FR voice comes
                        // before a network fr-BE voice.
                        v.locale.country.equals("BE", true) -> 0
                        v.locale.country.equals("FR", true) -> 1
                        else -> 2
                    }
                }, { -it.quality }, { it.name }))
    }
}
