/*
 * Stand-in for sherpa-onnx (com.k2fsa.sherpa.onnx), the offline voice engine of the Sapp voices,
 * which no registry here serves. It has only the members that SherpaPlayer calls, written from
 * those calls: the engine refuses to load when the model or tokens file is missing, reports a
 * sample rate, and makes float samples from the text — a short tone per letter or digit, a pause
 * for anything else, each scaled by 1/speed — handed to the callback in chunks, stopping when the
 * callback returns 0.
 */
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.PI
import kotlin.math.sin

/** Files of a VITS (Piper) voice: the model, its tokens, and the espeak-ng data folder. */
data class OfflineTtsVitsModelConfig(
    val model: String,
    val tokens: String,
    val dataDir: String,
)

data class OfflineTtsModelConfig(
    val vits: OfflineTtsVitsModelConfig,
    val numThreads: Int,
    val debug: Boolean,
    val provider: String,
)

data class OfflineTtsConfig(
    val model: OfflineTtsModelConfig,
)

class OfflineTts(config: OfflineTtsConfig) {

    private var released = false

    init {
        val vits = config.model.vits
        require(File(vits.model).isFile) { "Modèle introuvable : ${vits.model}" }
        require(File(vits.tokens).isFile) { "Jetons introuvables : ${vits.tokens}" }
    }

    fun sampleRate(): Int = SAMPLE_RATE

    /**
     * Synthesises [text] for speaker [sid] at [speed] (1.0 is normal, 2.0 twice as fast) and hands
     * the samples to [callback] one character at a time; a 0 from the callback stops generation.
     */
    fun generateWithCallback(text: String, sid: Int, speed: Float, callback: (FloatArray) -> Int) {
        check(!released) { "Moteur libéré" }
        require(speed > 0f) { "Vitesse invalide : $speed" }
        val perChar = (SAMPLE_RATE * CHAR_SECONDS / speed).toInt().coerceAtLeast(1)
        for (c in text) {
            val chunk = FloatArray(perChar)
            if (c.isLetterOrDigit()) {
                // Each character gets its own pitch, 200 to 600 Hz; the speaker id shifts it a little.
                val freq = 200.0 + (c.lowercaseChar().code * 37 + sid * 11) % 400
                for (i in chunk.indices) {
                    // Fade in and out over the chunk so consecutive tones do not click.
                    val envelope = sin(PI * i / perChar)
                    chunk[i] = (0.3 * envelope * sin(2 * PI * freq * i / SAMPLE_RATE)).toFloat()
                }
            }
            if (callback(chunk) == 0) return
        }
    }

    fun release() {
        released = true
    }

    private companion object {
        const val SAMPLE_RATE = 22050
        /** Length of one character's sound at speed 1.0. */
        const val CHAR_SECONDS = 0.06
    }
}
