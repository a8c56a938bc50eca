/*
 * Adds each drag delta to a shared offset state: starting from (0,0), deltas (5,0) then (3,2)
 * leave (8,2).
 */
package app.dalremex.sapp.ui.photos

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun trackPhotoDrag(scope: PointerInputScope, offsetState: MutableState<Offset>) {
    scope.detectDragGestures(onDrag = { change, delta ->
        change.consume()
        offsetState.value = offsetState.value + delta
    })
}
