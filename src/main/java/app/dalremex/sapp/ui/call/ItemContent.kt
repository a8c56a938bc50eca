/*
 * Renders the favorite tile for one lazy-list index; tapping it stores that contact's id in
 * confirmId.
 */
package app.dalremex.sapp.ui.call

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.dalremex.sapp.data.db.ContactEntity

internal class ItemContent(
    private val items: List<ContactEntity>,
    private val confirmId: MutableState<Long?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(idx: Int) {
        // An idx outside items throws IndexOutOfBoundsException.
        val c = items[idx]
        FavoriteTile(c, { confirmId.value = c.id })
    }
}
