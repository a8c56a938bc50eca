/*
 * Stores the app's settings in a Preferences DataStore and exposes them as a Flow of SappSettings,
 * rebuilt from each stored snapshot with defaults filled in for absent keys. Each setter runs one
 * edit transaction. Values without a native preference type are written as strings: enums by name,
 * the photo list joined by newlines, and null as an empty string. The settings mapping decodes
 * them back. One-shot flags and per-source refresh timestamps share the same store and are read
 * from its first snapshot.
 */
package app.dalremex.sapp.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Le store de préférences local de sapp.
 */
val Context.sappDataStore: DataStore<Preferences> by preferencesDataStore(name = "sapp_settings")

class SettingsRepository(context: Context) {

    // The store is reached through the application context, so the repository never keeps the
    // caller's context.
    private val store = context.applicationContext.sappDataStore

    // DataStore emits the whole snapshot, so a change to any key, including the flags and
    // timestamps below, re-emits a complete SappSettings. The fallbacks here match the
    // SappSettings defaults.
    val settings: Flow<SappSettings> = store.data.map { p ->
        SappSettings(
            ringEnabled = p[Keys.RING] ?: true,
            announceEnabled = p[Keys.ANNOUNCE] ?: true,
            callFilterEnabled = p[Keys.CALL_FILTER] ?: true,
            // Stored engine name; blank means "no choice made yet".
            ttsEngine = p[Keys.TTS_ENGINE]?.takeIf { it.isNotBlank() },
            ttsVoice = p[Keys.TTS_VOICE]?.takeIf { it.isNotBlank() },
            ttsRate = p[Keys.TTS_RATE] ?: 0.9f,
            // A stored name that no longer matches a mode falls back
            // to no corner.
            cornerMode = p[Keys.CORNER_MODE]?.let { name ->
                runCatching { CornerMode.valueOf(name) }.getOrNull()
            } ?: CornerMode.NONE,
            cornerPhotos = p[Keys.CORNER_PHOTOS]
                ?.split('\n')
                ?.filter { it.isNotBlank() }
                ?: emptyList(),
            homeMessage = p[Keys.HOME_MESSAGE] ?: "",
            homeMessageType = p[Keys.HOME_MESSAGE_TYPE]
                ?.let { runCatching { HomeMessageType.valueOf(it) }.getOrNull() }
                ?: HomeMessageType.NOTE,
        )
    }

    // Suspends until the store has read one snapshot, then stops collecting.
    suspend fun current(): SappSettings = settings.first()

    suspend fun setRing(enabled: Boolean) = store.edit { it[Keys.RING] = enabled }
    suspend fun setAnnounce(enabled: Boolean) = store.edit { it[Keys.ANNOUNCE] = enabled }
    suspend fun setCallFilter(enabled: Boolean) = store.edit { it[Keys.CALL_FILTER] = enabled }

    // A null engine is stored as "", which the settings mapping reads back as null. Both keys are
    // written in one edit, so observers never see the new engine paired with the old voice.
    suspend fun setTtsEngine(engine: String?) = store.edit {
        it[Keys.TTS_ENGINE] = engine ?: ""
        // Changing the engine clears the saved voice.
        it[Keys.TTS_VOICE] = ""
    }

    suspend fun setTtsVoice(voice: String?) = store.edit {
        it[Keys.TTS_VOICE] = voice ?: ""
    }

    // Only the written value is clamped. For example, 2.0f is stored as 1.5f and 0.1f as 0.5f.
    suspend fun setTtsRate(rate: Float) = store.edit {
        it[Keys.TTS_RATE] = rate.coerceIn(0.5f, 1.5f)
    }

    suspend fun setCornerMode(mode: CornerMode) = store.edit { it[Keys.CORNER_MODE] = mode.name }

    // Read back by splitting on '\n' and dropping blank entries. For example, ["a", "", "b"] is
    // stored as "a\n\nb" and read back as ["a", "b"].
    suspend fun setCornerPhotos(paths: List<String>) = store.edit {
        it[Keys.CORNER_PHOTOS] = paths.joinToString("\n")
    }

    // Text and type are written in one transaction, with surrounding whitespace removed from the
    // text.
    suspend fun setHomeMessage(text: String, type: HomeMessageType) = store.edit {
        it[Keys.HOME_MESSAGE] = text.trim()
        it[Keys.HOME_MESSAGE_TYPE] = type.name
    }

    // Reads false until markSmsImportDone has run once.
    suspend fun isSmsImportDone(): Boolean = store.data.first()[Keys.SMS_IMPORT_DONE] ?: false

    suspend fun markSmsImportDone() = store.edit { it[Keys.SMS_IMPORT_DONE] = true }

    suspend fun areRepliesSeeded(): Boolean = store.data.first()[Keys.REPLIES_SEEDED] ?: false

    suspend fun markRepliesSeeded() = store.edit { it[Keys.REPLIES_SEEDED] = true }

    // Per-source list refresh timestamps, keyed by source.
    suspend fun listRefreshedAt(source: String): Long =
        store.data.first()[Keys.listRefreshedAt(source)] ?: 0L

    // Emits 0L until markListRefreshed runs for this source. Because it maps the whole store, it
    // re-emits the same value whenever any other key changes.
    fun observeListRefreshedAt(source: String): Flow<Long> =
        store.data.map { it[Keys.listRefreshedAt(source)] ?: 0L }

    suspend fun markListRefreshed(source: String) = store.edit {
        // Wall-clock milliseconds since the epoch.
        it[Keys.listRefreshedAt(source)] = System.currentTimeMillis()
    }

    // These strings are the names stored on disk. Renaming one makes earlier stored values
    // unreachable.
    private object Keys {
        val RING = booleanPreferencesKey("ring_enabled")
        val ANNOUNCE = booleanPreferencesKey("announce_enabled")
        val CALL_FILTER = booleanPreferencesKey("call_filter_enabled")
        val TTS_ENGINE = stringPreferencesKey("tts_engine")
        val TTS_VOICE = stringPreferencesKey("tts_voice")
        val TTS_RATE = floatPreferencesKey("tts_rate")
        val CORNER_MODE = stringPreferencesKey("corner_mode")
        val CORNER_PHOTOS = stringPreferencesKey("corner_photos")
        val HOME_MESSAGE = stringPreferencesKey("home_message")
        val HOME_MESSAGE_TYPE = stringPreferencesKey("home_message_type")
        val SMS_IMPORT_DONE = booleanPreferencesKey("sms_import_done")
        val REPLIES_SEEDED = booleanPreferencesKey("replies_seeded")
        /**
         * The source becomes part of the key name; for example, "calls" gives
         * "list_refreshed_calls".
         */
        fun listRefreshedAt(source: String) = longPreferencesKey("list_refreshed_$source")
    }
}
