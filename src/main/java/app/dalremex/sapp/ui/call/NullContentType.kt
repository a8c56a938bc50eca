package app.dalremex.sapp.ui.call

// Default content type for lazy list items: none
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * A null type makes every item compatible for reuse with every other.
     */
    override fun invoke(item: Any?): Nothing? = null
}
