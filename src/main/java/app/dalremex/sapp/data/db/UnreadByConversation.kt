package app.dalremex.sapp.data.db

import androidx.room.ColumnInfo

/** Unread count aggregated per conversation. */
data class UnreadByConversation(val conversationKey: String, @ColumnInfo(name = "unread") val count: Int)
