package com.lorlanix.routing

import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.WiringRoutingMode
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.roundToInt

class WiringAutoRouter {

    /** Wall ids → panel column offset, shifted right so that walls do not overlap. */
    fun nonOverlappingColOffsets(walls: List<ScreenWall>): Map<UUID, Int> {
        // In unified mode the stored columns are returned as they are, with no shifting to avoid
        // overlap.
        if (walls.firstOrNull()?.groupUnifiedMode == true) {
            return walls.associate { it.id to it.editorPanelCol }
        }
        val map = mutableMapOf<UUID, Int>()
        var nextAvailable = 0
        // Walls are sorted by column, and ties keep their input order, so a wall earlier in the
        // list claims its space first.
        val sorted = walls.sortedWith(
            compareBy<ScreenWall>(
                { it.editorPanelCol },
                { walls.indexOf(it) },
            )
        )
        for (wall in sorted) {
            // For example, a wall at col 0 with width 4 followed by a wall at col 2 gives the
            // second wall col 4.
            val col = maxOf(wall.editorPanelCol, nextAvailable)
            map[wall.id] = col
            nextAvailable = col + wall.widthPanels
        }
        return map
    }

    /** Split columns between processor zones; same as [processorZoneSplitCols]. */
    fun sx40ZoneSplitCols(
        walls: List<ScreenWall>,
        mode: WiringRoutingMode,
    ): List<Int> = processorZoneSplitCols(walls, mode)

    /**
     * Split column indices in panel-column space, one entry per processor boundary.
     * Manual splits win; otherwise split i is at ceil(i * totalCols / P).
     */
    fun processorZoneSplitCols(
        walls: List<ScreenWall>,
        mode: WiringRoutingMode,
    ): List<Int> {
        val p = baseProcessorCount(walls)
        if (p <= 1) return emptyList()
        val totalCols = panelsByColumn(walls, mode).size
        if (totalCols == 0) return emptyList()
        manualSplitCols(walls, totalCols, p, mode)?.let { return it }
        // For example, totalCols 10 and p 3 give ceil(10/3)=4 and ceil(20/3)=7, so the result is
        // [4, 7].
        return (1 until p).map { i -> ceil(i.toDouble() * totalCols / p).toInt() }
    }

    /**
     * Manual splits in panel-col space, or null when none apply.
     *
     * Single wall: [ScreenWall.effectiveProcessorSplits] are converted via the list of
     * canvas-drawn panel cols, mirrored when the mode does not start left.
     *
     * Multi-wall: [ProcessorGroup.effectiveGroupSplits] are pixel offsets, converted to a panel
     * column as `round(pixelSplit * totalCols / canvasPixelW)`.
     */
    private fun manualSplitCols(
        walls: List<ScreenWall>,
        totalCols: Int,
        procCount: Int,
        mode: WiringRoutingMode? = null,
    ): List<Int>? {
        if (walls.size == 1) {
            val wall = walls[0]
            val manual = wall.effectiveProcessorSplits()
            if (manual.isEmpty()) return null
            val liveCols = (0 until wall.widthPanels).filter { c -> wall.isColumnWithinCanvas(c) }
            // A split on a column that is not drawn maps to 0, and the coerce below then lifts it
            // to 1.
            fun panelToLive(panelCol: Int): Int = liveCols.indexOf(panelCol).let { if (it < 0) 0 else it }
            return manual.map { s ->
                val s2 = panelToLive(s)
                // When routing does not start on the left, the split is mirrored around totalCols.
                if (mode == null || mode.startLeft) s2 else (totalCols - s2)
            }.map { it.coerceIn(1, totalCols - 1) }
                .distinct()
                .sorted()
        }
        val primary = walls.firstOrNull { !it.isEmpty } ?: return null
        val canvasPixelW = walls.filter { !it.isEmpty }
            .maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: return null
        // This guards the division below against a zero or negative canvas width.
        if (canvasPixelW <= 0) return null
        val groupSplits = ProcessorGroup(primary.processorGroupID, walls).effectiveGroupSplits()
        // If the group split count does not match the processor count, this returns null so the
        // even splits are used instead.
        if (groupSplits.size != procCount - 1) return null
        return groupSplits
            .map { (it.toDouble() * totalCols / canvasPixelW).roundToInt() }
            .map { it.coerceIn(1, totalCols - 1) }
            .distinct()
            .sorted()
            .takeIf { it.size == procCount - 1 }
    }

    /** One [IntRange] of panel columns per processor zone. */
    private fun procZoneRanges(
        walls: List<ScreenWall>,
        totalCols: Int,
        procCount: Int,
        mode: WiringRoutingMode? = null,
    ): List<IntRange> {
        if (procCount <= 1) return listOf(0 until totalCols)
        manualSplitCols(walls, totalCols, procCount, mode)?.let { splits ->
            val breaks = (listOf(0) + splits + listOf(totalCols)).distinct().sorted()
            return (0 until breaks.size - 1).map { breaks[it] until breaks[it + 1] }
        }
        return (0 until procCount).map { procIdx ->
            val from = if (procIdx == 0) 0 else ceil(procIdx.toDouble() * totalCols / procCount).toInt()
            val to = if (procIdx < procCount - 1) {
                ceil((procIdx + 1).toDouble() * totalCols / procCount).toInt()
            } else {
                totalCols
            }
            from until to
        }
    }

}
