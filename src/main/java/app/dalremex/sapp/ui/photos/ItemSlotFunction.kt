package app.dalremex.sapp.ui.photos

// Default content type: every item gets a null content type.
private class ItemSlotFunction(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The result is unused, but an out-of-range index still throws here.
        items[index]
        return null
    }
}
