package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize

/**
 * Clamps [target] to the zoom range and applies it. In manual alignment the
 * corners are scaled about the view center by the zoom ratio.
 */
private fun applyZoom(
    zoomMinState: MutableState<Float>,
    zoomMaxState: MutableState<Float>,
    zoomState: MutableState<Float>,
    cornersState: MutableState<List<Offset>?>,
    modeState: MutableState<AlignMode>,
    viewSizeState: MutableState<IntSize>,
    target: Float
) {
    val zoomMin by zoomMinState
    val zoomMax by zoomMaxState
    var zoom by zoomState
    var corners by cornersState
    val alignMode by modeState
    val viewSize by viewSizeState
    val min = zoomMin
    // maxOf keeps the range valid when zoomMax is below zoomMin, so coerceIn cannot throw; the
    // range then collapses to zoomMin.
    val max = maxOf(zoomMin, zoomMax)
    val z = target.coerceIn(min, max)
    if (z == zoom) return
    val c = corners
    if (alignMode == AlignMode.MANUAL && c != null) {
        // Before the view is measured there is no center, so corners stay put while the zoom still
        // changes.
        if (viewSize.width > 0) {
            val mid = Offset(viewSize.width / 2f, viewSize.height / 2f)
            // The ratio uses the old zoom, so zoom must be assigned afterwards; from zoom 2 to 4,
            // a corner 100 px from the center moves to 200 px.
            corners = c.map { mid + (it - mid) * (z / zoom) }
        }
    }
    zoom = z
}


/**
 * Lays out a measurable rotated by [deg] degrees. On a quarter turn the
 * measurable is measured with width and height constraints swapped; the
 * result is centered in a layout sized to the parent's max constraints and
 * rotated through its placement layer.
 */
private fun MeasureScope.rotatedMeasure(
    deg: Int,
    m: androidx.compose.ui.layout.Measurable,
    c: Constraints
): MeasureResult {
    val quarterTurn = deg % 180 != 0
    val cc = if (quarterTurn) Constraints(
        minWidth = c.minHeight, maxWidth = c.maxHeight,
        minHeight = c.minWidth, maxHeight = c.maxWidth
    ) else c
    val p = m.measure(cc)
    return layout(c.maxWidth, c.maxHeight) {
        // In a 400x300 parent, a 300x400 child goes at (50, -50) and fills the parent once
        // rotated.
        p.placeWithLayer((c.maxWidth - p.width) / 2, (c.maxHeight - p.height) / 2) {
            rotationZ = deg.toFloat()
        }
    }
}

/**
 * Processor number shown for a panel. With a [customNumber] mapping that
 * mapping decides the number; otherwise it is the 1-based panel index
 * shifted by [procOffset].
 */
private fun panelProcessorNumber(
    customNumber: ((Int) -> Double)?,
    procOffset: Int,
    idx: Int
): Double =
    customNumber?.invoke(idx) ?: ((idx + procOffset + 1).toDouble())
