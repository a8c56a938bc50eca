package app.dalremex.sapp.ui.navigation

import android.net.Uri

/**
 * All navigation route strings for the app.
 *
 * Naming convention:
 * - Tab-level routes are top-level constants.
 * - Sub-screen routes contain the destination name.
 * - Parameterized routes use `{name}` syntax per NavHost convention.
 */
object Routes {
    const val HOME          = "home"
    const val CALL          = "call"
    const val DIAL          = "call/dial"
    const val MESSAGES      = "messages"
    const val CONVERSATION  = "messages/{key}"   // key = URI-encoded conversation key
    const val FAMILY        = "family"
    const val PHOTOS        = "photos"
    const val SOS           = "sos"

    fun conversation(key: String): String {
        // Encoding keeps a key like "a/b" as the single segment "a%2Fb", so it still matches the
        // one {key} placeholder in CONVERSATION.
        val args = Uri.encode(key)
        return "messages/$args"
    }
}
