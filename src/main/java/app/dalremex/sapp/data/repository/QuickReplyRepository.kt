/*
 * Keeps the user's quick reply texts in the database ordered by position and exposes them as a
 * Flow. A settings flag guards a one-time seeding of default replies.
 */
package app.dalremex.sapp.data.repository

import app.dalremex.sapp.data.db.QuickReplyDao
import app.dalremex.sapp.data.db.QuickReplyEntity
import app.dalremex.sapp.data.settings.SettingsRepository
import kotlinx.coroutines.flow.Flow

class QuickReplyRepository(
    private val dao: QuickReplyDao,
    private val settings: SettingsRepository,
) {
    val all: Flow<List<QuickReplyEntity>> = dao.observeAll()

    /** Insère les réponses par défaut une seule fois (si la BD est vide). */
    suspend fun seedIfNeeded() {
        // The flag is set whether or not the table already had rows, so the defaults are never
        // reinserted after the first run, even if every reply is later deleted.
        if (settings.areRepliesSeeded()) return
        if (dao.count() == 0) {
            listOf("Je vais bien, merci ❤️", "Appelle-moi", "D'accord", "Bisous")
                .forEachIndexed { i, t -> dao.insert(QuickReplyEntity(text = t, position = i)) }
        }
        settings.markRepliesSeeded()
    }

    suspend fun add(text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        // A new reply goes after the current highest position.
        dao.insert(QuickReplyEntity(text = t, position = dao.maxPosition() + 1))
    }

    suspend fun delete(reply: QuickReplyEntity) {
        dao.delete(reply)
    }
}
