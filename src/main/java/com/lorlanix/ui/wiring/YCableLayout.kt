package com.lorlanix.ui.wiring

import androidx.compose.ui.geometry.Offset

/**
 * Geometry of one Y-cable: [branchStarts] are the points where each branch starts,
 * and [junction] is the point the branches meet.
 */
data class YCableLayout(
    val branchStarts: List<Offset>,
    val junction: Offset,
)
