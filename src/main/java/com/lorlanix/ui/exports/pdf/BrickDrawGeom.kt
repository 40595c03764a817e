package com.lorlanix.ui.exports.pdf

import com.lorlanix.models.BrickFrameSystem

/** Grid geometry for drawing a brick layout. */
internal class BrickDrawGeom(
    val layout: List<BrickFrameSystem.Placement>,
    val minRow: Int,
    val maxRow: Int,
    val scale: Float,
    val band: Float,
    val totalCols: Int,
) {
    /**
     * Bars are drawn 3 points thinner than their band, leaving a visible gap between rows.
     */
    val barThick get() = band - 3f
}
