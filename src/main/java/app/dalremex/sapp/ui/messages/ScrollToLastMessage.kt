/*
 * Jumps the list to the newest message without animation. With five messages, for example, it
 * scrolls to index 4.
 */
package app.dalremex.sapp.ui.messages

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

import app.dalremex.sapp.data.db.MessageEntity

/** Scrolls the list to the most recent message. */
internal suspend fun scrollToLastMessage(
    listState: LazyListState,
    messages: State<List<MessageEntity>>,
) {
    // The guard skips empty lists, where lastIndex would be -1.
    if (messages.value.isNotEmpty()) {
        listState.scrollToItem(messages.value.lastIndex)
    }
}
