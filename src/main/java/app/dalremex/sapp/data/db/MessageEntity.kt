package app.dalremex.sapp.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * No unique index backs externalId, so the table itself accepts duplicate rows; isRead only
 * affects incoming rows in unread queries.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val source: MessageSource,
    val externalId: String,              // de-duplication key per source
    val conversationKey: String,         // groups a conversation
    val conversationName: String,
    val author: String? = null,          // sender name
    val address: String? = null,         // sender address
    val body: String,
    val timestamp: Long,                 // millis
    val isIncoming: Boolean,
    val isRead: Boolean,
)
