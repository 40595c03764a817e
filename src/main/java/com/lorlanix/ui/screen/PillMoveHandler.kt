/*
 * Turns drag gestures on the pill into position and scale changes. While a gesture runs, pixel
 * offsets pile up in the delta states and stay apart from the committed values. When it ends, they
 * are converted to grid fractions, added to the committed values, clamped, stored, reported
 * through the callback refs and then zeroed. Zeroing last keeps the next gesture from counting the
 * same offset twice.
 */
package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Moves the pill or resizes it. */
internal class PillMoveHandler(
    private val allowOverlayResize: Boolean,
    private val pillDeltaX: MutableState<Float>,
    private val pillDeltaY: MutableState<Float>,
    private val gridW: Float,
    private val gridH: Float,
    private val onPillRef: State<((Double, Double) -> Unit)?>,
    private val pillCommittedFX: MutableState<Double>,
    private val pillCommittedFY: MutableState<Double>,
    private val pillScaleDelta: MutableState<Float>,
    private val onPillScaleRef: State<((Double) -> Unit)?>,
    private val pillCommittedScale: MutableState<Double>,
) : PointerInputEventHandler {
    /**
     * Position deltas are divided by gridW and gridH, but resize deltas only by gridW, so a resize
     * step depends on grid width alone.
     */
    override suspend fun PointerInputScope.invoke() {
        // Example: with committed FX 0.2, a 300 px drag on a 1000 px grid gives 0.5, the clamp
        // edge; with scale 1.0, a 500 px resize gives 1.5, kept within 0.3 to 3.
        detectMoveOrResize(
            onMoveDelta = { dx, dy -> pillDeltaX.value += dx; pillDeltaY.value += dy },
            onMoveEnd = {
                val rawFX = pillCommittedFX.value + pillDeltaX.value / gridW
                val rawFY = pillCommittedFY.value + pillDeltaY.value / gridH
                val newFX = rawFX.coerceIn(-0.5, 0.5)
                val newFY = rawFY.coerceIn(-0.5, 0.5)
                pillCommittedFX.value = newFX
                pillCommittedFY.value = newFY
                onPillRef.value?.invoke(newFX, newFY)
                pillDeltaX.value = 0f; pillDeltaY.value = 0f
            },
            onResizeDelta = { s -> pillScaleDelta.value += s / gridW },
            onResizeEnd = {
                val newScale = (pillCommittedScale.value.toFloat() + pillScaleDelta.value).coerceIn(0.3f, 3f).toDouble()
                pillCommittedScale.value = newScale
                onPillScaleRef.value?.invoke(newScale)
                pillScaleDelta.value = 0f
            },
            allowResize = allowOverlayResize,
        )
    }
}
