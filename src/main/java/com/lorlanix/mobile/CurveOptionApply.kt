package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import com.lorlanix.models.ScreenWall

/**
 * Appends the values to any manual depths already held; null is treated as empty.
 */
private fun curveOptionApply(
    wall: ScreenWall,
    isIntra: Boolean,
    manualDelegate: MutableState<List<Double>?>,
    sliderSweepDelegate: MutableState<Float>,
    onUpdate: (ScreenWall) -> Unit,
    values: List<Double>,
) {
    val current = manualDelegate.value ?: emptyList()
    val newList = current + values
    manualDelegate.value = newList
    // Adds to the sweep instead of resetting it, so repeated applies accumulate.
    sliderSweepDelegate.value += 0.04f
    applyCurveDepths(wall, newList, isIntra, onUpdate)
}
