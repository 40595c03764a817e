package com.lorlanix.ui.exports.pdf

import com.lorlanix.models.ScreenWall

/**
 * One output sheet: a rectangle of a wall's canvas, given by its pixel origin and the
 * range of columns it covers.
 */
internal data class PdfTile(
    val wall: ScreenWall,
    val canvasXPx: Int,
    val canvasYPx: Int,
    val startCol: Int,
    val numCols: Int,
)
