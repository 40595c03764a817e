/*
 * Adapts HoverTracker to Compose's PointerInputEventHandler, so pointer input keeps writing the
 * hovered position, or null on exit, into shared state.
 */
package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class HoverPointerInput(private val hover: MutableState<Offset?>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        HoverTracker(hover).track(this)
    }
}
