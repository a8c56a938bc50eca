/*
 * Wraps Perms as a plain function of Context that returns what callGranted reports for it.
 */
package app.dalremex.sapp.ui.call

import android.content.Context
import app.dalremex.sapp.util.Perms

internal class CallGrantedFunction(
    private val perms: Perms,
) : (Context) -> Boolean {
    override fun invoke(c: Context): Boolean = perms.callGranted(c)
}
