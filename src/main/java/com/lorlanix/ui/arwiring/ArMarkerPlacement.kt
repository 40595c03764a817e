package com.lorlanix.ui.arwiring

import androidx.compose.ui.geometry.Offset

/** Where one printed calibration marker lands: its corner, center and size. */
data class ArMarkerPlacement(
    val corner: ArCorner,
    val center: Offset,   // marker center
    val side: Float,      // marker side length
)
