/*
 * Robolectric tests of the reading-voice feature: the settings screen that picks a phone TTS
 * engine, one of its French voices and the rate, and downloads and deletes the Sapp voices; the
 * engine fallback order; the order and labels of French voices; SherpaPlayer recovering from a
 * voice that fails to load; and the handover of a sentence to Android TTS when Sapp's own voice
 * fails. Two shadows make audio visible: one counts float samples written to any AudioTrack, the
 * other records the voice in force for each spoken sentence. StandInServer answers the https voice
 * downloads from local files that a test writes first. Each test starts from setUp, which installs
 * the server and resets the stored engine and rate, and ends with the app scope stopped.
 */
package app.dalremex.sapp.voice

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioTrack
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ApplicationProvider
import app.dalremex.sapp.SappApp
import app.dalremex.sapp.launchApp
import app.dalremex.sapp.service.SappVoiceManager
import app.dalremex.sapp.service.SappVoiceStatus
import app.dalremex.sapp.service.SherpaPlayer
import app.dalremex.sapp.service.Speaker
import app.dalremex.sapp.shownTexts
import app.dalremex.sapp.stopAppScope
import app.dalremex.sapp.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowTextToSpeech
import standin.StandInServer
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Robolectric's AudioTrack ignores float writes: this one counts them and reports them played. */
@Implements(AudioTrack::class)
class FloatCountingAudioTrack : ShadowAudioTrack() {
    /**
     * Floats written to this track; the playback head reports the same count, so code waiting for
     * playback to reach the end sees it done.
     */
    private var frames = 0

    /**
     * Accepts every float by returning size; the offset is ignored, and both this track's count
     * and the shared count grow by size.
     */
    @Implementation
    protected fun native_write_float(data: FloatArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        frames += size
        floatsWritten.addAndGet(size)
        return size
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = frames

    /**
     * Shared by all tracks and reset in setUp, so a test can check that some synthesised audio
     * reached a track.
     */
    companion object { val floatsWritten = AtomicInteger() }
}

/** Robolectric's TextToSpeech, noting the voice that each sentence is spoken in. */
@Implements(TextToSpeech::class)
class VoiceNotingTextToSpeech : ShadowTextToSpeech() {
    /**
     * Synchronized because the speaker may call speak off the test thread while the test reads the
     * list; each entry pairs the text with the current voice name, or null when none is set.
     */
    val spokenIn = Collections.synchronizedList(mutableListOf<Pair<String, String?>>())

    @Implementation
    override fun speak(text: CharSequence, queueMode: Int, params: Bundle?, utteranceId: String?): Int {
        // Recorded before delegating, so the voice in force at call time is kept; super still
        // stores lastSpokenText, which the last test reads.
        spokenIn += text.toString() to currentVoice?.name
        return super.speak(text, queueMode, params, utteranceId)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FloatCountingAudioTrack::class, VoiceNotingTextToSpeech::class])
class ReadingVoiceTest {
    @After fun stopApp() = stopAppScope()
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<SappApp>()
    private val container get() = app.container
    /**
     * The value the settings hold as ttsEngine when Sapp's own voices are chosen rather than a
     * phone engine.
     */
    private val sapp = "app.dalremex.sapp.voix"
    /**
     * The sample sentence the screen is expected to speak once, in the newly chosen voice.
     */
    private val sentence = "Bonjour. Nouveau message de Lucie. Je vais bien, merci."

    @Before fun setUp() {
        StandInServer.install()
        // Cleared so a later check that floats were written reflects only the current test;
        // install itself runs once per JVM.
        FloatCountingAudioTrack.floatsWritten.set(0)
        // The DataStore is a JVM-wide singleton: settings outlive a test, so they start afresh here.
        runBlocking { container.settings.setTtsEngine(null); container.settings.setTtsRate(0.9f) }
    }

    /**
     * Registers a package, a service and a filter for the TTS service action, so the package
     * manager reports it as a TTS engine with the given label.
     */
    private fun installEngine(pkg: String, label: String) {
        val pm = shadowOf(app.packageManager)
        val appInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = appInfo })
        val component = ComponentName(pkg, "$pkg.TtsService")
        pm.addOrUpdateService(ServiceInfo().apply {
            packageName = pkg; name = component.className; nonLocalizedLabel = label; applicationInfo = appInfo
        })
        pm.addIntentFilterForService(component, IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE))
    }

    /**
     * A French voice for the given country; network and features let tests cover the online and
     * not-installed cases that frenchVoices sorts or drops.
     */
    private fun voice(name: String, country: String, quality: Int, network: Boolean = false, features: Set<String> = emptySet()) =
        Voice(name, java.util.Locale("fr", country), quality, Voice.LATENCY_NORMAL, network, features)

    /** Idles the main looper (its clock too) until [cond] holds, for background threads up to ~15 s. */
    private fun until(what: String, cond: () -> Boolean) {
        // 750 rounds of 100 ms looper time plus 20 ms real sleep: about 15 s of real waiting, or
        // 75 s on the looper's clock.
        repeat(750) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Checked after idling, so work posted to the main thread has run first.
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out: $what")
    }

    private fun texts(): List<String> { compose.waitForIdle(); return compose.shownTexts() }

    /**
     * The index picks among nodes sharing a description, such as the two download buttons of the
     * catalogue.
     */
    private fun tap(description: String, index: Int = 0) =
        compose.tap(compose.onAllNodesWithContentDescription(description)[index], scroll = true)

    /**
     * Waits for Speaker to attach [engine], then answers its TextToSpeech (Robolectric's never calls onInit).
     * The last instance made may be another speaker's (an earlier test's): this speaker's own one
     * is read from it.
     */
    private fun initNewTts(previous: TextToSpeech?, engine: String?): TextToSpeech {
        // Speaker's TextToSpeech is private, so it is read by reflection.
        val field = Speaker::class.java.getDeclaredField("tts").apply { isAccessible = true }
        fun own() = field.get(container.speaker) as TextToSpeech?
        until("TextToSpeech on $engine") { container.speaker.engineInUse() == engine && own().let { it != null && it !== previous } }
        val tts = own()!!
        // Calling onInit with SUCCESS lets Speaker go on as if the engine had started.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return tts
    }

    private fun settings() = runBlocking { container.settings.settings.first() }

    @Test
    fun readingVoiceScreenChoosesEngineVoiceRateAndManagesSappVoices() {
        installEngine("org.exemple.tts", "Moteur Exemple")
        ShadowTextToSpeech.addVoice(voice("fr-fr-b", "FR", Voice.QUALITY_HIGH))
        ShadowTextToSpeech.addVoice(voice("fr-be-a", "BE", Voice.QUALITY_NORMAL))
        val spec = SappVoiceManager.spec("siwis")
        val base = "https://huggingface.co/${spec.repo}/resolve/main/"
        StandInServer.file(base + "tokens.txt").writeText("_ 0\na 1\n")
        // A non-empty model file of 300,000 bytes for the download to fetch.
        StandInServer.file(base + spec.modelFile).writeBytes(ByteArray(300_000) { (it % 251).toByte() })
        ZipOutputStream(StandInServer.file(base + "espeak-ng-data.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("espeak-ng-data/phontab")); it.write("t9 phontab".toByteArray()); it.closeEntry()
        }
        launchApp().use {
            tap("Réglages, pour les proches")
            tap("Voix de lecture")
            val shown = texts()
            assertTrue(shown.toString(), "Voix Sapp (intégrée, sans Internet)" in shown && "Moteur Exemple" in shown)
            assertTrue(shown.toString(), "Essayer la voix" in shown && "Vitesse actuelle : 90 %" in shown)

            // Phone engine and one of its French voices, chosen and read back.
            val before = ShadowTextToSpeech.getLastTextToSpeechInstance()
            tap("Moteur Exemple")
            val tts = initNewTts(before, "org.exemple.tts")
            // Before any choice the Belgian voice already carries the check mark.
            until("engine's voices") { "Belgique, standard ✓" in texts() && "France, naturelle" in texts() }
            assertEquals("org.exemple.tts", settings().ttsEngine)
            assertEquals("org.exemple.tts", container.speaker.engineInUse())
            tap("France, naturelle")
            // The list must hold exactly one entry: the sample sentence in fr-fr-b.
            until("voice chosen and tried in it") {
                settings().ttsVoice == "fr-fr-b" && "France, naturelle ✓" in texts() &&
                    (shadowOf(tts) as VoiceNotingTextToSpeech).spokenIn == listOf(sentence to "fr-fr-b")
            }

            // Rate: 10 points a tap, kept at 150 % at most.
            for (percent in listOf(100, 110, 120, 130, 140, 150, 150)) {
                // From 90 %, each tap adds 10; the seventh tap still shows 150 %, which proves the
                // cap.
                tap("Plus vite")
                until("rate $percent") { "Vitesse actuelle : $percent %" in texts() }
            }
            assertEquals(1.5f, settings().ttsRate)

            // Sapp engine: download Siwis from the stand-in, in use and spoken by SherpaPlayer.
            tap("Voix Sapp (intégrée, sans Internet)")
            until("catalogue") { "Siwis (voix de femme)" in texts() && "Tom (voix d'homme)" in texts() }
            assertEquals(sapp, settings().ttsEngine)
            val seen = Collections.synchronizedList(mutableListOf<SappVoiceStatus?>())
            // The unconfined collector records each emitted status of Siwis as it comes, so the
            // passing Downloading state is caught.
            val watch = CoroutineScope(Dispatchers.Unconfined).launch { container.sappVoices.status.collect { seen += it["siwis"] } }
            // Index 0 is Siwis's button, the first in the catalogue.
            tap("Télécharger (65 Mo)", 0)
            until("Siwis installed and in use") { "Siwis (voix de femme) ✓" in texts() && "Supprimer la voix" in texts() }
            watch.cancel()
            val downloading = seen.indexOfFirst { it is SappVoiceStatus.Downloading }
            assertTrue(seen.toString(), downloading >= 0 && seen.last() == SappVoiceStatus.Installed)
            assertEquals(sapp to "siwis", settings().let { it.ttsEngine to it.ttsVoice })
            // Floats written show that the installed voice was spoken through SherpaPlayer.
            until("spoken through SherpaPlayer") { FloatCountingAudioTrack.floatsWritten.get() > 0 }

            // Tom is not on the server: a 404, shown as failed, the voice in use unchanged.
            tap("Télécharger (65 Mo)")
            // No file was written for Tom, so StandInServer answers 404.
            until("failed shown") { "Le téléchargement n'a pas abouti. Vérifiez Internet et réessayez." in texts() }
            assertEquals("siwis", settings().ttsVoice)
            assertFalse(container.sappVoices.isInstalled("tom"))

            tap("Supprimer la voix")
            until("Siwis deleted") { "Tant qu'aucune voix n'est téléchargée, Sapp utilise le moteur du téléphone." in texts() }
            assertFalse(container.sappVoices.modelFile(spec).exists())
            assertEquals(SappVoiceStatus.NotInstalled, container.sappVoices.status.value["siwis"])
        }
    }

    @Test
    fun specOfUnknownOrNullIdIsTheFirstVoice() {
        // A null or unknown id falls back to Siwis; a known id is kept.
        assertEquals("siwis", SappVoiceManager.spec(null).id)
        assertEquals("siwis", SappVoiceManager.spec("inconnue").id)
        assertEquals("tom", SappVoiceManager.spec("tom").id)
    }

    @Test
    fun engineIsTheChosenOneIfInstalledElseGoogleElseTheDefault() {
        val speaker = container.speaker
        // A new TextToSpeech instance is required as well, because engineInUse may already equal
        // the expected value before the switch.
        fun switchTo(engine: String, expected: String?) {
            val before = ShadowTextToSpeech.getLastTextToSpeechInstance()
            runBlocking { container.settings.setTtsEngine(engine) }
            until("$engine attached as $expected") {
                speaker.engineInUse() == expected && ShadowTextToSpeech.getLastTextToSpeechInstance() !== before
            }
        }
        installEngine(Speaker.GOOGLE_ENGINE, "Google")
        // The chosen engine is not installed, so Google is used.
        switchTo("org.absent.tts", Speaker.GOOGLE_ENGINE)
        installEngine("org.exemple.tts", "Moteur Exemple")
        switchTo("org.exemple.tts", "org.exemple.tts")
        shadowOf(app.packageManager).deletePackage(Speaker.GOOGLE_ENGINE)
        // With neither the chosen engine nor Google installed, the engine in use is null.
        switchTo("org.autre.tts", null)
    }

    @Test
    fun frenchVoicesOfflineFirstThenBelgiumFranceOthersThenQualityWithTheirLabels() {
        listOf(
            voice("fr-fr-net", "FR", Voice.QUALITY_VERY_HIGH, network = true),
            voice("fr-ch", "CH", Voice.QUALITY_VERY_HIGH),
            voice("fr-fr-a", "FR", Voice.QUALITY_NORMAL),
            voice("fr-fr-b", "FR", Voice.QUALITY_HIGH),
            voice("fr-fr-absent", "FR", Voice.QUALITY_VERY_HIGH, features = setOf("notInstalled")),
            Voice("en-us", java.util.Locale.US, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()),
            voice("fr-be", "BE", Voice.QUALITY_NORMAL),
        ).forEach(ShadowTextToSpeech::addVoice)
        // The expected order drops the English voice and the notInstalled one and puts the network
        // voice last; Belgium comes before France, and France before Switzerland. Within France,
        // HIGH (fr-fr-b) comes before NORMAL (fr-fr-a).
        val voices = Speaker.frenchVoices(TextToSpeech(app) {})
        assertEquals(listOf("fr-be", "fr-fr-b", "fr-fr-a", "fr-ch", "fr-fr-net"), voices.map { it.name })
        // Labels follow quality: NORMAL is "standard", HIGH "naturelle", VERY_HIGH "très
        // naturelle", and a network voice adds "(Internet)".
        assertEquals(
            listOf("Belgique, standard", "France, naturelle", "France, standard", "Suisse, très naturelle", "France, très naturelle (Internet)"),
            voices.map(Speaker::voiceLabel),
        )
    }

    /**
     * Places a Siwis model, tokens and espeak folder where the manager looks, without a download.
     */
    private fun fakeSiwis() {
        val voices = container.sappVoices
        val spec = SappVoiceManager.spec(null)
        voices.modelFile(spec).apply { parentFile!!.mkdirs(); writeText("modèle") }
        voices.tokensFile(spec).writeText("_ 0\n")
        voices.espeakDir.mkdirs()
    }

    @Test
    fun aVoiceThatFailsToLoadLeavesTheEarlierVoiceUsable() {
        fakeSiwis()
        val player = SherpaPlayer(container.sappVoices, AudioAttributes.Builder().build())
        // Each call blocks up to 15 s for the completion flag.
        fun speak(voice: String) = CompletableFuture<Boolean>().also { done -> player.speak(voice, "Coucou", 1f) { done.complete(it) } }.get(15, TimeUnit.SECONDS)
        // Tom has no files, so loading it fails (false); Siwis then still speaks (true).
        assertEquals(listOf(true, false, true), listOf("siwis", "tom", "siwis").map(::speak))
    }

    @Test
    fun aFailingSappVoiceHandsTheSentenceToAndroidTts() {
        fakeSiwis()
        installEngine("org.exemple.tts", "Moteur Exemple")
        runBlocking { container.settings.setTtsEngine("org.exemple.tts") }
        // The phone engine is attached first, so the later instance can be told apart from this
        // one.
        val before = initNewTts(null, "org.exemple.tts")
        runBlocking { container.settings.setTtsEngine(sapp) }
        // With Sapp chosen, the speaker attaches a TextToSpeech on the default engine, reported as
        // null.
        val tts = initNewTts(before, null)
        // Making AudioTrack play throw makes Sapp's voice fail, so the sentence should go to
        // Android TTS.
        ShadowAudioTrack.enableIllegalStateOnPlay(true)
        try {
            container.speaker.speak("Coucou")
            until("Android TTS speaks") { shadowOf(tts).lastSpokenText == "Coucou" }
        } finally {
            // Reset in finally because the flag is global to AudioTrack shadows and would break
            // later tests.
            ShadowAudioTrack.enableIllegalStateOnPlay(false)
        }
    }
}
