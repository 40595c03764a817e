package com.lorlanix.ui.screen

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.lorlanix.ui.TourPopoverHost

/**
 * Dismisses the dialog on a tap, unless a tour is showing.
 */
internal class TapDismissHandler(
    private val tour: TourPopoverHost?,
    private val onDismiss: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The tour is checked on each tap, not at setup, so a tap while a tour is shown is
        // consumed and leaves the dialog open.
        detectTapGestures { if (tour == null) onDismiss() }
    }
}
