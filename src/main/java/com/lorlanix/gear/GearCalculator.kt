package com.lorlanix.gear

import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall

const val DEFAULT_BALLAST_BAG_LBS = 50.0

/**
 * Per-wall carbon corner-connector counts [flat4, flat2, curved4, curved2],
 * taken over the vertex grid of the wall.
 */
fun carbonConnectorCounts(wall: ScreenWall): IntArray {
    val cols = wall.widthPanels
    val rows = wall.heightRows
    if (cols <= 0 || rows <= 0) return intArrayOf(0, 0, 0, 0)
    val floorRigged = wall.rigging == RiggingMethod.FLOOR
    val curved = wall.isCurved
    var flat4 = 0
    var flat2 = 0
    var curved4 = 0
    var curved2 = 0
    for (jj in 0..rows) {
        for (ii in 0..cols) {
            // the two outer vertices of the last row carry no connector
            if ((ii == 0 || ii == cols) && jj == rows) continue
            val wide = ii == 0 || ii == cols
            if (wide) { flat2++; continue } // straight side edge → 2-way strap
            // The rigged edge is the last row for floor rigging and the first row otherwise; that
            // edge gets 4-way corners.
            val rigged = if (floorRigged) jj == rows else jj == 0 // vertex ON the rig
            // Interior rows always take 4-way connectors; the non-rigged outer row falls back to
            // 2-way.
            val carbonCorner = (jj >= 1 && jj < rows) || rigged
            when {
                carbonCorner && curved -> curved4++
                carbonCorner -> flat4++
                curved -> curved2++
                else -> flat2++
            }
        }
    }
    // Order must stay flat4, flat2, curved4, curved2 to match callers' indexing.
    return intArrayOf(flat4, flat2, curved4, curved2)
}
