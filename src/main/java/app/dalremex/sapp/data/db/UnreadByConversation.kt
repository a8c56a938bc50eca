package app.dalremex.sapp.data.db

/** Unread count aggregated per conversation. */
data class UnreadByConversation(val conversationKey: String, val count: Int)
