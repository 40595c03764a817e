/*
 * Turns pointer drags on the logo into position and scale changes. During a gesture, move and
 * resize deltas build up in pixel state. When the gesture ends, they are divided by the grid size,
 * added to the committed values and clamped. The results are then stored, passed to the optional
 * callbacks, and the deltas reset to zero. The allowOverlayResize flag is passed through as
 * allowResize.
 */
package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class LogoDragHandler(
    private val allowOverlayResize: Boolean,
    private val logoDeltaX: MutableState<Float>,
    private val logoDeltaY: MutableState<Float>,
    private val gridW: Float,
    private val gridH: Float,
    private val onLogoRef: State<((Double, Double) -> Unit)?>,
    private val logoCommittedFX: MutableState<Double>,
    private val logoCommittedFY: MutableState<Double>,
    private val logoScaleDelta: MutableState<Float>,
    private val onLogoScaleRef: State<((Double) -> Unit)?>,
    private val logoCommittedScale: MutableState<Double>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Example: with gridW 1000, committed FX 0.4 and a 200 px drag, raw FX is 0.6, which
        // clamps to 0.45. Scale deltas also divide by gridW. Zeroing the deltas after committing
        // keeps the next gesture from counting them twice.
        detectMoveOrResize(
            onMoveDelta = { dx, dy ->
                logoDeltaX.value += dx
                logoDeltaY.value += dy
            },
            onMoveEnd = {
                val rawFX = logoCommittedFX.value + logoDeltaX.value / gridW
                val rawFY = logoCommittedFY.value + logoDeltaY.value / gridH
                val newFX = rawFX.coerceIn(-0.45, 0.45)
                val newFY = rawFY.coerceIn(-0.25, 0.75)
                logoCommittedFX.value = newFX
                logoCommittedFY.value = newFY
                onLogoRef.value?.invoke(newFX, newFY)
                logoDeltaX.value = 0f
                logoDeltaY.value = 0f
            },
            onResizeDelta = { d ->
                logoScaleDelta.value += d / gridW
            },
            onResizeEnd = {
                val newScale = (logoCommittedScale.value.toFloat() + logoScaleDelta.value)
                    .coerceIn(0.3f, 3.0f).toDouble()
                logoCommittedScale.value = newScale
                onLogoScaleRef.value?.invoke(newScale)
                logoScaleDelta.value = 0f
            },
            allowResize = allowOverlayResize,
        )
    }
}
