package app.dalremex.sapp.data.repository

import app.dalremex.sapp.data.db.MessageEntity
import app.dalremex.sapp.data.db.MessageSource

/** One row in the chats list. */
data class ConversationSummary(
    val key: String,
    val name: String,
    val preview: String,
    val timestamp: Long,
    val source: MessageSource,
    val unread: Int,
    /** path of the contact's photo, if any */
    val photoPath: String?,
    val last: MessageEntity
)
