/*
 * Turns a per-contact content-type function into an index-based one by applying it to items[idx].
 */
package app.dalremex.sapp.ui.call

import app.dalremex.sapp.data.db.ContactEntity

internal class ItemContentTypeLambda(
    private val contentType: (ContactEntity) -> Any?,
    private val items: List<ContactEntity>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
