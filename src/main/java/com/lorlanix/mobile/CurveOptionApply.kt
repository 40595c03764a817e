package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import com.lorlanix.models.ScreenWall

/**
 * Replaces any manual depths already held with the option's values, one per seam.
 */
private fun curveOptionApply(
    wall: ScreenWall,
    isIntra: Boolean,
    manualDelegate: MutableState<List<Double>?>,
    sliderSweepDelegate: MutableState<Float>,
    onUpdate: (ScreenWall) -> Unit,
    values: List<Double>,
) {
    manualDelegate.value = values
    // Adds to the sweep instead of resetting it, so repeated applies accumulate.
    sliderSweepDelegate.value += 0.04f
    applyCurveDepths(wall, values, isIntra, onUpdate)
}
