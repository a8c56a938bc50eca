package app.dalremex.sapp.service

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Offline synthesis with [OfflineTts] and streaming playback. Generated samples are written to a
 * [AudioTrack.MODE_STREAM] track as the engine hands them over. The engine is cached per voice;
 * a monotonically-increasing [generation] lets [stop] abort an in-flight utterance instantly.
 * All synthesis runs on one dedicated thread.
 */
class SherpaPlayer(
    private val voices: SappVoiceManager,
    private val attributes: AudioAttributes,
) {
    // [generation] is read by the synthesis callback on the worker thread and bumped by [stop]
    // from other threads — @Volatile keeps those reads/writes visible without a lock.
    // [track] is created on the worker but paused and flushed by [stop].
    private var engine: OfflineTts? = null
    private var loadedVoice: String? = null
    @Volatile private var track: AudioTrack? = null
    @Volatile private var generation = 0
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "sapp-voix").apply { priority = Thread.MAX_PRIORITY }
    }

    /** Speak [text] with [voiceId] on a high-priority thread, calling [onDone](success) on finish. */
    fun speak(voiceId: String, text: String, speed: Float, onDone: (Boolean) -> Unit) {
        // Captured at enqueue time, so a stop() before this task runs makes it skip the utterance.
        val gen = generation
        worker.execute {
            // A skipped utterance still reports success.
            if (gen != generation) { onDone(true); return@execute }
            val ok = runCatching { play(voiceId, text, speed, gen) }.isSuccess
            onDone(ok)
        }
    }

    /** Cut the current utterance immediately (called from another thread). */
    fun stop() {
        // Every queued or running utterance now holds a stale generation. Pause and flush drop
        // buffered audio at once instead of letting it drain.
        generation++
        runCatching { track?.pause(); track?.flush() }
    }

    fun release() {
        stop()
        // Queued on the worker, so the engine is freed after earlier tasks and never while
        // generate runs.
        worker.execute { engine?.release(); engine = null; loadedVoice = null }
    }

    private fun load(voiceId: String): OfflineTts {
        // The engine is reused while the voice is unchanged. Switching voices frees the old engine
        // before loading the new one.
        engine?.let { if (loadedVoice == voiceId) return it }
        engine?.release()
        // Forgotten at once, so a voice that fails to load leaves no freed engine to reuse.
        engine = null
        val spec = SappVoiceManager.spec(voiceId)
        val piperConfig = OfflineTtsConfig(
            model = OfflineTtsModelConfig(
                vits = OfflineTtsVitsModelConfig(
                    model = voices.modelFile(spec).absolutePath,
                    tokens = voices.tokensFile(spec).absolutePath,
                    dataDir = voices.espeakDir.absolutePath,
                ),
                numThreads = Runtime.getRuntime().availableProcessors().coerceIn(1, 4),
                debug = false,
                provider = "cpu",
            ),
        )
        return OfflineTts(config = piperConfig).also { engine = it; loadedVoice = voiceId }
    }

    private fun play(voiceId: String, text: String, speed: Float, gen: Int) {
        val tts = load(voiceId)
        val rate = tts.sampleRate()
        val minBuf = AudioTrack.getMinBufferSize(
            rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT)
        // Float PCM is 4 bytes per sample, so at 22050 Hz, 22050 * 4 / 2 = 44100 bytes, which is
        // 0.5 s.
        val t = AudioTrack.Builder()
            .setAudioAttributes(attributes)
            .setAudioFormat(AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                .setSampleRate(rate)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(maxOf(minBuf, rate * 4 / 2)) // ≥0.5 s of float PCM
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track = t
        var written = 0L
        fun releaseTrack() {
            runCatching { t.stop() }
            t.release()
            // The identity check leaves a newer track in place.
            if (track === t) track = null
        }
        try {
            t.play()
            // Called on the (high-priority) synthesis thread with each chunk of samples. Writing
            // blocks briefly when the hardware buffer is full, which paces generation to playback.
            tts.generateWithCallback(text, 0, speed) { samples ->
                if (gen != generation) return@generateWithCallback 0  // stopped/superseded → abort
                t.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING)
                written += samples.size
                1
            }
            // Drain: wait for the hardware to have played everything we wrote.
            if (gen == generation) {
                // Expected play time plus 2 s of slack. For example, 44100 samples at 22050 Hz
                // gives 2000 + 2000 = 4000 ms.
                val deadline = System.currentTimeMillis() + written * 1000 / rate + 2_000
                // The head position counts frames. In mono, frames equal the samples written.
                while (gen == generation && t.playbackHeadPosition < written &&
                    System.currentTimeMillis() < deadline) {
                    Thread.sleep(50)
                }
            }
        } catch (e: Throwable) {
            // The track is freed, then the error is rethrown so speak's runCatching reports false.
            releaseTrack(); throw e
        }
        releaseTrack()
    }
}
