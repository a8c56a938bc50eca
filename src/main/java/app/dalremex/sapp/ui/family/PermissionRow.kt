/*
 * Describes one permission entry with its text, grant flag, permission names and optional
 * callback.
 */
package app.dalremex.sapp.ui.family

data class PermissionRow(
    val title: String,
    val detail: String,
    val granted: Boolean,
    val permissions: List<String> = emptyList(),
    val special: (() -> Unit)? = null,
)
