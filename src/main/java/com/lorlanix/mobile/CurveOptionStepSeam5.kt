/*
 * Moves one seam's depth by direction times step, clamped to 0..2000. It starts from the manual
 * depths or, if there are none, from the sorted ones, and seamIdx must lie within that list. The
 * result is stored as the manual depths, the mesh is rebuilt, the new wall goes to onUpdate and
 * the sweep value is set.
 */
package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import com.lorlanix.models.ScreenWall

private fun curveOptionStepSeam(
    effective: List<Double>,
    sorted: List<Double>,
    manualDelegate: MutableState<List<Double>?>,
    step: Double,
    wall: ScreenWall,
    isIntra: Boolean,
    sliderSweepDelegate: MutableState<Float>,
    onUpdate: (ScreenWall) -> Unit,
    seamIdx: Int,
    direction: Int,
) {
    val current = effective.ifEmpty { sorted }
    val next = current.toMutableList().also {
        it[seamIdx] = (it[seamIdx] + direction * step).coerceIn(0.0, 2000.0)
    }
    manualDelegate.value = next
    // Depths reach the shape builder as index-to-depth pairs divided by 1000, so 1500 becomes 1.5.
    val steppedDepths = next.mapIndexed { i, depth -> i to depth / 1000.0 }
    val newShape = WallShapeBuilder.applyVertexDepths(wall.meshShape, steppedDepths, curveTimeline = null)
    onUpdate(
        if (isIntra) {
            wall.copy(intrashelfDepths = next, meshShape = newShape)
        } else {
            wall.copy(curveDepths = next, meshShape = newShape)
        }
    )
    sliderSweepDelegate.value = 0.08f
}
