package com.lorlanix.mobile

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes every pointer change in the Initial pass so child controls never receive input.
internal object ControlsDisabledPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke(): Unit =
        awaitPointerEventScope {
            // Loops until the pointer input coroutine is cancelled.
            while (true) {
                // Initial runs parent-to-child before children see the event, so consuming here
                // marks changes handled before any child control can react.
                awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
            }
        }
}
