/*
 * On double-tap, puts the pill back at position 0, 0 and scale 1. It clears both the committed
 * values and the pending drag and resize deltas, so no half-finished gesture offset survives the
 * reset.
 */
package com.lorlanix.ui.screen

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Double-tap resets position and scale to defaults. */
internal class PillTapHandler(
    private val onPillRef: State<((Double, Double) -> Unit)?>,
    private val onPillScaleRef: State<((Double) -> Unit)?>,
    private val pillCommittedFX: MutableState<Double>,
    private val pillCommittedFY: MutableState<Double>,
    private val pillDeltaX: MutableState<Float>,
    private val pillDeltaY: MutableState<Float>,
    private val pillCommittedScale: MutableState<Double>,
    private val pillScaleDelta: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Shared states are set before the callbacks run, so a listener that reads them sees the
        // reset values; a null callback ref skips only the notice, not the reset.
        detectTapGestures(
            onDoubleTap = {
                pillCommittedFX.value = 0.0
                pillCommittedFY.value = 0.0
                pillDeltaX.value = 0f
                pillDeltaY.value = 0f
                pillCommittedScale.value = 1.0
                pillScaleDelta.value = 0f
                onPillRef.value?.invoke(0.0, 0.0)
                onPillScaleRef.value?.invoke(1.0)
            },
        )
    }
}
