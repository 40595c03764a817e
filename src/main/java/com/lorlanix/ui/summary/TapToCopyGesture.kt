package com.lorlanix.ui.summary

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.ClipboardManager

/**
 * `pointerInput(value) { ... }` handler for the Resolution stat — wires a
 * [detectTapGestures] long press that copies [value] to the system
 * [clipboard] and flips [copied] on so [StatChip] can show "COPIED".
 */
internal class TapToCopyGesture(
    private val clipboard: ClipboardManager,
    private val value: String,
    private val copied: MutableState<Boolean>,
) : PointerInputEventHandler {
    /**
     * When the pointerInput key changes, the running gesture coroutine is cancelled and this body
     * starts again, picking up the new handler.
     */
    override suspend fun PointerInputScope.invoke() {
        // A plain tap does nothing, since only onLongPress is passed.
        detectTapGestures(onLongPress = CopyValueOnTap(clipboard, value, copied))
    }
}
