/*
 * Turns a true saved flag back to false after a three-second suspension.
 */
package app.dalremex.sapp.ui.family

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun resetSavedAfterDelay(saved: MutableState<Boolean>) {
    if (saved.value) {
        // If the coroutine is cancelled during this delay, the flag stays true.
        delay(3000)
        saved.value = false
    }
}
