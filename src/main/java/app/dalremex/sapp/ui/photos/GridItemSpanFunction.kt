/*
 * Wraps a span lambda that needs the item itself, so a lazy grid can call it with only an index.
 */
package app.dalremex.sapp.ui.photos

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class GridItemSpanFunction(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must lie within items for the list lookup to succeed.
     */
    override fun invoke(iterator: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(iterator, index, items[index])
}
