package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

// ---- Cursor tracking --------------------------------------------------------

/**
 * Tracks pointer position on the Initial pass and writes it into `hover`;
 * an exit event clears it to null.
 */
internal class HoverTracker(private val hover: MutableState<Offset?>) {
    suspend fun track(scope: PointerInputScope) = scope.awaitPointerEventScope {
        // The loop only ends when the pointer input coroutine is cancelled.
        while (true) {
            // The Initial pass sees each event before child handlers, so the hover position still
            // updates when a child consumes the event.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val p = if (event.type == PointerEventType.Exit) {
                null
            } else {
                // An event without changes yields null, which the UI treats the same as the
                // pointer leaving.
                event.changes.firstOrNull()?.position
            }
            hover.value = p
        }
    }
}
