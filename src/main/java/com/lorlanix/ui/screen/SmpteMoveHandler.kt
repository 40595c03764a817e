/*
 * Handles the SMPTE overlay's move and resize gestures the same way the pill's are handled. Pixel
 * offsets build up in delta states during the gesture. At its end they are scaled to grid
 * fractions, clamped, written to the committed states, reported through the callback refs and
 * reset to zero.
 */
package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Moves the SMPTE overlay or resizes it. */
internal class SmpteMoveHandler(
    private val allowOverlayResize: Boolean,
    private val smpteDeltaX: MutableState<Float>,
    private val smpteDeltaY: MutableState<Float>,
    private val gridW: Float,
    private val gridH: Float,
    private val onSmpteRef: State<((Double, Double) -> Unit)?>,
    private val smpteCommittedFX: MutableState<Double>,
    private val smpteCommittedFY: MutableState<Double>,
    private val smpteScaleDelta: MutableState<Float>,
    private val onSmpteScaleRef: State<((Double) -> Unit)?>,
    private val smpteCommittedScale: MutableState<Double>,
) : PointerInputEventHandler {
    /**
     * Position here is clamped to -1..1, twice the pill's -0.5..0.5 range, while scale keeps the
     * same 0.3 to 3 bounds.
     */
    override suspend fun PointerInputScope.invoke() {
        // Example: committed FX 0.8 plus a 300 px drag on a 1000 px grid gives 1.1, which is
        // clamped to 1.0; a null callback ref still leaves the clamped value committed.
        detectMoveOrResize(
            onMoveDelta = { dx, dy -> smpteDeltaX.value += dx; smpteDeltaY.value += dy },
            onMoveEnd = {
                val newFX = (smpteCommittedFX.value + smpteDeltaX.value / gridW).coerceIn(-1.0, 1.0)
                val newFY = (smpteCommittedFY.value + smpteDeltaY.value / gridH).coerceIn(-1.0, 1.0)
                smpteCommittedFX.value = newFX
                smpteCommittedFY.value = newFY
                onSmpteRef.value?.invoke(newFX, newFY)
                smpteDeltaX.value = 0f; smpteDeltaY.value = 0f
            },
            onResizeDelta = { s -> smpteScaleDelta.value += s / gridW },
            onResizeEnd = {
                val newScale = (smpteCommittedScale.value.toFloat() + smpteScaleDelta.value).coerceIn(0.3f, 3f).toDouble()
                smpteCommittedScale.value = newScale
                onSmpteScaleRef.value?.invoke(newScale)
                smpteScaleDelta.value = 0f
            },
            allowResize = allowOverlayResize,
        )
    }
}
