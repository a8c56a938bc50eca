package app.dalremex.sapp.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Insert
    suspend fun insert(message: MessageEntity): Long

    /** Latest message per conversation, newest conversation first. */
    @Query("""
        SELECT * FROM messages
        WHERE id IN (SELECT MAX(id) FROM messages GROUP BY conversationKey)
        ORDER BY timestamp DESC
    """)
    /**
     * MAX(id) picks the last inserted row per conversation; SMS sync inserts oldest first, so that
     * row is the conversation's newest message.
     */
    fun observeLatestPerConversation(): Flow<List<MessageEntity>>

    /** Unread count grouped per conversation. */
    @Query("""
        SELECT conversationKey, source, conversationName, COUNT(*) AS unread, MAX(timestamp) AS latest
        FROM messages WHERE isIncoming = 1 AND isRead = 0
        GROUP BY conversationKey ORDER BY latest DESC
    """)
    /**
     * Under SQLite's bare-column rule with a single MAX, source and conversationName come from
     * each group's latest row.
     */
    fun observeUnreadByConversation(): Flow<List<UnreadByConversation>>

    @Query("""
        SELECT * FROM messages
        WHERE conversationKey = :conversationKey
        ORDER BY timestamp ASC, id ASC
    """)
    /**
     * id breaks same-millisecond ties, keeping insertion order.
     */
    fun observeConversation(conversationKey: String): Flow<List<MessageEntity>>

    /** Marks a conversation as read locally. */
    @Query("UPDATE messages SET isRead = 1 WHERE conversationKey = :conversationKey AND isIncoming = 1")
    suspend fun markConversationRead(conversationKey: String)

    @Query("SELECT COUNT(*) FROM messages WHERE isIncoming = 1 AND isRead = 0")
    fun countUnread(): Flow<Int>

    @Query("UPDATE messages SET externalId = :externalId WHERE id = :id")
    suspend fun updateExternalId(id: Long, externalId: String)

    /** All externalIds for a source. */
    @Query("SELECT externalId FROM messages WHERE source = :source")
    suspend fun externalIds(source: MessageSource): List<String>

    /** Received SMS with the given body since [since]. */
    @Query("""
        SELECT COUNT(*) FROM messages
        WHERE isIncoming = 1 AND source = 'SMS' AND body = :body AND timestamp >= :since
    """)
    /**
     * Body must match exactly; source is compared with the stored enum name 'SMS'.
     */
    suspend fun countRecentIncomingSms(body: String, since: Long): Int

    /** A locally stored reply matched by conversation + body within a time window. */
    @Query("""
        SELECT * FROM messages
        WHERE conversationKey = :conversationKey AND body = :body
          AND externalId NOT LIKE 'wa_%' AND timestamp >= :from AND timestamp <= :to
        ORDER BY timestamp DESC LIMIT 1
    """)
    /**
     * Both time bounds are inclusive; rows whose externalId starts with wa_ are skipped and the
     * newest match wins.
     */
    suspend fun findLocalReply(
        conversationKey: String,
        body: String,
        from: Long,
        to: Long,
    ): MessageEntity?

    /** A pending outgoing SMS matched by conversation + body within a time window. */
    @Query("""
        SELECT * FROM messages
        WHERE conversationKey = :conversationKey AND body = :body
          AND externalId LIKE 'to+%' AND timestamp >= :from AND timestamp <= :to
        ORDER BY timestamp DESC LIMIT 1
    """)
    /**
     * Only rows whose externalId starts with to+ count as pending; both bounds are inclusive.
     */
    suspend fun findPendingSms(
        conversationKey: String,
        body: String,
        from: Long,
        to: Long,
    ): MessageEntity?
}
