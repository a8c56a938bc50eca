/*
 * Builds the inbox's conversation list by combining three database flows: the latest message per
 * conversation, the unread counts and the saved contacts. The list is re-emitted whenever any one
 * of them changes. Each latest message takes its display name and photo from the first matching
 * contact, matched by phone number for SMS or by case-insensitive name for WhatsApp. The remaining
 * members pass straight through to the message DAO.
 */
package app.dalremex.sapp.data.repository

import app.dalremex.sapp.data.db.ContactDao
import app.dalremex.sapp.data.db.MessageDao
import app.dalremex.sapp.data.db.MessageEntity
import app.dalremex.sapp.data.db.MessageSource
import app.dalremex.sapp.util.PhoneUtil
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

class MessageRepository(
    private val dao: MessageDao,
    contactDao: ContactDao,
) {

    /** Conversations (SMS + WhatsApp), enrichies du dernier message,
     *  du nombre de non-lus et du nom de contact. */
    val conversations: Flow<List<ConversationSummary>> = combine(
        dao.observeLatestPerConversation(),
        dao.observeUnreadByConversation(),
        contactDao.observeAll(),
    ) { latest, unread, contacts ->
        val unreadMap = unread.associate { it.conversationKey to it.count }
        // Une entrée par clé de conversation.
        val uniqueLatest = latest.distinctBy { it.conversationKey }
        // If no contact matches, the name falls back to the conversation name and the photo path
        // stays null.
        uniqueLatest.map { entity ->
            val contact = contacts.firstOrNull { c ->
                when (entity.source) {
                    // SMS : on matche par numéro.
                    MessageSource.SMS ->
                        entity.address?.let { PhoneUtil.sameNumber(c.phone, it) } ?: false
                    // WhatsApp : on matche par nom, sans tenir compte de la casse.
                    MessageSource.WHATSAPP ->
                        c.name.lowercase(Locale.ROOT) == entity.conversationName.lowercase(Locale.ROOT)
                }
            }
            // An incoming message with no author gets an empty prefix. An outgoing message with an
            // author gets "Vous : ", then the author and " : ", before the body.
            val prefix = when {
                entity.isIncoming -> ""
                else -> "Vous : "
            } + (entity.author?.let { "$it : " } ?: "")
            // A key missing from the unread map counts as zero unread.
            ConversationSummary(
                key = entity.conversationKey,
                name = contact?.name ?: entity.conversationName,
                preview = prefix + entity.body,
                timestamp = entity.timestamp,
                source = entity.source,
                unread = unreadMap[entity.conversationKey] ?: 0,
                photoPath = contact?.photoPath,
                last = entity,
            )
        }
    }

    val unreadCount: Flow<Int> = dao.countUnread()

    fun conversation(key: String): Flow<List<MessageEntity>> =
        dao.observeConversation(key)

    suspend fun markRead(key: String) {
        dao.markConversationRead(key)
    }
}
