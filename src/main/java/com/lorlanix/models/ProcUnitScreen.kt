package com.lorlanix.models

import java.util.UUID

/** One screen rectangle on a processing unit.
 * [pixelWidth]/[pixelHeight] describe the mapped processing unit.
 * [pixelsWide]/[pixelsTall] are the raster footprint of just this screen; [firstRowPx]
 * is its first row within the unit. */
data class ProcUnitScreen(
    val wallID: UUID,
    val displayName: String,
    val colorIndex: Int,
    val pixelWidth: Int,
    val pixelHeight: Int,
    val pixelsWide: Int,
    val pixelsTall: Int,
    val firstRowPx: Int = 0,
    // Source pixel offset of this screen (0/0 unless set).
    val srcXpx: Int = 0,
    val srcYpx: Int = 0,
    val rasterX: Int,
    val rasterY: Int,
    val portsOnUnit: Int,
    val isGhost: Boolean = false,
)
