/*
 * Turns an item-aware key lambda into an index-only key function over a fixed list.
 */
package app.dalremex.sapp.ui.photos

private class ItemKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
