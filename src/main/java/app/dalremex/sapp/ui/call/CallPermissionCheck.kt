/*
 * Exposes the call-permission check as a plain function of Context, so callers can pass it
 * wherever a lambda is expected.
 */
package app.dalremex.sapp.ui.call

import android.content.Context
import app.dalremex.sapp.util.Perms

/**
 * Wraps [Perms.callGranted] as a `(Context) -> Boolean`.
 */
class CallPermissionCheck(
    private val perms: Perms,
) : (Context) -> Boolean {
    /**
     * Delegates every invocation to perms with no caching, so each call reflects the current grant
     * state.
     */
    override fun invoke(context: Context): Boolean = perms.callGranted(context)
}
