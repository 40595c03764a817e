/*
 * Finds empty pixel spans between the screen walls of a product group and reports each one as a
 * DeadSpaceGap. A first pass pairs each wall with its nearest right-hand neighbour whose rows
 * overlap. A second pass walks the walls in row order and checks consecutive pairs that share a
 * start column. A third pass measures how far each wall sits below the group's topmost row.
 */
package com.lorlanix.ui.exports

import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.screenDisplayName

/**
 * Scan a product group for horizontal and vertical dead spaces between
 * modules, plus the space above each module relative to the topmost row.
 */
fun groupDeadSpaces(
    gWalls: List<ScreenWall>,
    allWalls: List<ScreenWall> = emptyList()
): List<DeadSpaceGap> {
    if (gWalls.size < 2) return emptyList()
    val gaps = mutableListOf<DeadSpaceGap>()
    for (a in gWalls) {
        val aL = a.groupPanelCol
        val aR = aL + a.pixelWidth
        val aT = a.groupPanelRow
        val aB = aT + a.pixelHeight
        // The neighbour must start at or right of a's right edge and overlap a's rows: a on rows
        // 0–64 and o on 32–96 gives min(64,96)=64 > max(0,32)=32.
        val b = gWalls
            .filter { o ->
                o.id != a.id &&
                    o.groupPanelCol >= aR &&
                    minOf(aB, o.groupPanelRow + o.pixelHeight) >
                    maxOf(aT, o.groupPanelRow)
            }.minByOrNull { it.groupPanelCol } ?: continue
        // Gives mm per pixel from a's panel width, with the divisor clamped to at least 1.
        val pitch = a.panelWidthMM / a.pixelsWide.coerceAtLeast(1)
        val hGap = b.groupPanelCol - aR
        if (hGap > 0) {
            gaps += DeadSpaceGap(
                a.id.toString(),
                b.id.toString(),
                allWalls.displayName(a),
                allWalls.displayName(b),
                hGap,
                pitch,
                true
            )
        }
    }
    val byRow = gWalls.sortedBy { it.groupPanelRow }
    for (i in byRow.indices.toList().dropLast(1)) {
        val a = byRow[i]
        val b = byRow[i + 1]
        // Only the next wall in row order is checked; if it starts in another column, the pair is
        // skipped rather than searching further.
        if (b.groupPanelCol != a.groupPanelCol) continue
        val pitch = a.panelWidthMM / a.pixelsWide.coerceAtLeast(1)
        // For example, a at row 0 with height 64 and b at row 80 gives a vGap of 16.
        val vGap = b.groupPanelRow - (a.groupPanelRow + a.pixelHeight)
        if (vGap > 0) {
            gaps += DeadSpaceGap(
                a.id.toString(),
                b.id.toString(),
                allWalls.displayName(a),
                allWalls.displayName(b),
                vGap,
                pitch,
                false
            )
        }
    }
    val minRow = gWalls.minOfOrNull { it.groupPanelRow } ?: 0
    for (w in gWalls) {
        // Each wall below the topmost row gets a gap from "raster_top", even when a vertical gap
        // above it is already listed.
        val topGap = w.groupPanelRow - minRow
        if (topGap > 0) {
            val pitch = w.panelWidthMM / w.pixelsWide.coerceAtLeast(1)
            gaps += DeadSpaceGap("raster_top", w.id.toString(), "Raster Top", allWalls.displayName(w), topGap, pitch, false)
        }
    }
    return gaps
}

/**
 * With no full list, this falls back to the wall's name, or to its product short name when the
 * name is empty.
 */
private fun List<ScreenWall>.displayName(w: ScreenWall): String =
    if (isEmpty()) {
        w.name.ifEmpty { w.productShortName }
    } else {
        screenDisplayName(w, this)
    }
