/*
 * Turns a per-contact key function into an index-based one by applying key to items[idx].
 */
package app.dalremex.sapp.ui.call

import app.dalremex.sapp.data.db.ContactEntity

internal class ItemKeyLambda(
    private val key: (ContactEntity) -> Any?,
    private val items: List<ContactEntity>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = key(items[idx])
}
