package app.dalremex.sapp.util

import android.os.SystemClock

/**
 * Anti-rebond commun à toute l'application : un seul instant de dernier appui accepté, pour
 * qu'un double appui (tremblement, appui trop long) ne déclenche pas deux actions, même sur deux
 * boutons différents.
 */
object TapGuard {
    private var lastAccepted = 0L

    /** True si l'appui peut agir : au moins [debounceMs] depuis le dernier appui accepté. */
    @Synchronized
    fun allow(debounceMs: Long): Boolean {
        val now = SystemClock.uptimeMillis()
        if (lastAccepted != 0L && now - lastAccepted < debounceMs) return false
        lastAccepted = now
        return true
    }
}
