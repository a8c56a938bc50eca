/*
 * Builds a context-taking predicate that delegates to the permissions helper's photos check.
 */
package app.dalremex.sapp.ui.photos

import android.content.Context
import app.dalremex.sapp.util.Perms

internal fun photosGrantedCheck(perms: Perms): (Context) -> Boolean = { it: Context -> perms.photosGranted(it) }
