package com.lorlanix.routing

import androidx.compose.runtime.internal.StabilityInferred
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.ScreenWall
import kotlin.math.ceil

@StabilityInferred(parameters = 0)
object WiringAutoRouter {

    /**
     * Splits each column into port chains on a pixel budget, either by dealing
     * the column's panels round-robin across ports ([interleaved]) or as
     * contiguous chunks.
     */
    private fun heliosUllChains(
        columnGroups: List<List<PanelCoord>>,
        wallMap: Map<String, ScreenWall>,
        pixelBudget: Int,
        interleaved: Boolean,
    ): List<List<PanelCoord>> {
        val out = mutableListOf<List<PanelCoord>>()
        for (column in columnGroups) {
            if (column.isEmpty()) continue
            val colPx = column.sumOf { heliosUllChainsPanelPx(wallMap, it) }
            // The budget is clamped to 1 to avoid dividing by zero, e.g. 2500 px against a 1000 px
            // budget gives 3 ports.
            val ports = maxOf(1, ceil(colPx.toDouble() / maxOf(1, pixelBudget)).toInt())
            if (ports == 1) {
                out.add(column)
                continue
            }
            if (interleaved) {
                for (j in 0 until ports) {
                    // Dealing by index, not by pixels, means an interleaved chain can still go
                    // over the budget when panel sizes differ.
                    val chain = column.filterIndexed { idx, _ -> idx % ports == j }
                    if (chain.isNotEmpty()) out.add(chain)
                }
            } else {
                var chunk = mutableListOf<PanelCoord>()
                var px = 0
                for (coord in column) {
                    val p = heliosUllChainsPanelPx(wallMap, coord)
                    // A single panel larger than the budget still gets its own chunk instead of
                    // being dropped, so no chunk is ever empty.
                    if (chunk.isNotEmpty() && px + p > pixelBudget) {
                        out.add(chunk.toList())
                        chunk = mutableListOf(coord)
                        px = p
                    } else {
                        chunk.add(coord)
                        px += p
                    }
                }
                if (chunk.isNotEmpty()) out.add(chunk.toList())
            }
        }
        return out
    }

    /**
     * Greedy pack on pixel budget over the column groups flattened in order
     * (each column contiguously). Splits only land on panel boundaries.
     */
    private fun greedyPanelPackPixels(
        columnGroups: List<List<PanelCoord>>,
        wallMap: Map<String, ScreenWall>,
        pixelBudget: Int,
    ): List<List<PanelCoord>> = greedyPackOrderedPixels(columnGroups.flatten(), wallMap, pixelBudget)

    /**
     * Greedy pack on pixel budget walked in **row-major** order
     * (see [rowMajorPanelOrder]).
     */
    private fun greedyPanelPackPixelsRowMajor(
        columnGroups: List<List<PanelCoord>>,
        wallMap: Map<String, ScreenWall>,
        pixelBudget: Int,
    ): List<List<PanelCoord>> =
        greedyPackOrderedPixels(rowMajorPanelOrder(columnGroups, wallMap), wallMap, pixelBudget)

    private class RowSlices(
        val byColumn: List<Map<Int, List<PanelCoord>>>,
        val order: List<Int>,
    )

    /**
     * Groups each column's panels by their row height key. The returned order
     * is the distinct keys sorted ascending, reversed when any column lists
     * its rows with a descending key.
     */
    private fun rowSlices(
        columnGroups: List<List<PanelCoord>>,
        wallMap: Map<String, ScreenWall>,
    ): RowSlices {
        val byColumn = columnGroups.map { col ->
            col.groupBy { p -> rowSlicesHeightKey(wallMap, p) }
        }
        // The first two keys in groupBy's insertion order show the direction in which the column
        // lists its rows. One descending pair anywhere flips the order for every column.
        val bottomUp = byColumn.any { m ->
            m.size >= 2 && m.keys.elementAt(0) > m.keys.elementAt(1)
        }
        val keys = byColumn.flatMap { it.keys }.distinct().sorted()
        return RowSlices(byColumn, if (bottomUp) keys.reversed() else keys)
    }

    /**
     * The array in row-major order: for each row key, every column's panels
     * in that row, in column order. Columns without that row contribute
     * nothing.
     */
    private fun rowMajorPanelOrder(
        columnGroups: List<List<PanelCoord>>,
        wallMap: Map<String, ScreenWall>,
    ): List<PanelCoord> {
        // Without this guard, rowSlices would still run; this return just skips that work.
        if (columnGroups.isEmpty()) return emptyList()
        val rs = rowSlices(columnGroups, wallMap)
        val out = mutableListOf<PanelCoord>()
        for (key in rs.order) rs.byColumn.forEach { col -> col[key]?.let { out.addAll(it) } }
        return out
    }

    private fun greedyPackOrderedPixels(
        panels: List<PanelCoord>,
        wallMap: Map<String, ScreenWall>,
        pixelBudget: Int,
    ): List<List<PanelCoord>> {
        val result = mutableListOf<List<PanelCoord>>()
        var current = mutableListOf<PanelCoord>()
        var curPx = 0
        for (panel in panels) {
            val px = greedyPackOrderedPixelsPanelPx(wallMap, panel)
            // The same rule holds here: a panel over budget starts a one-panel group, and the
            // order of panels is kept across the group boundaries.
            if (current.isNotEmpty() && curPx + px > pixelBudget) {
                result.add(current.toList()); current = mutableListOf(panel); curPx = px
            } else { current.add(panel); curPx += px }
        }
        if (current.isNotEmpty()) result.add(current.toList())
        return result
    }

    /** Greedy pixel-budget bucket-fill in ROW-MAJOR order — whole rows are
     *  packed into a port while they fit; a row over budget is split into
     *  ports of its own.
     *
     *  [fullRasterSlots] is passed on to the per-panel pixel count.
     */
    private fun rowMajorPortGroups(
        columnGroups: List<List<PanelCoord>>,
        wallMap: Map<String, ScreenWall>,
        pixelBudget: Int,
        fullRasterSlots: Boolean = false,
    ): RowMajorResult {
        if (columnGroups.isEmpty()) return RowMajorResult(emptyList(), 1)
        val rs = rowSlices(columnGroups, wallMap)
        if (rs.order.isEmpty()) return RowMajorResult(emptyList(), 1)
        return rowByRowPortGroups(rs, RowMajorPortGroupsPanelPx(wallMap, fullRasterSlots), pixelBudget)
    }

    private fun rowByRowPortGroups(
        rs: RowSlices,
        panelPx: (PanelCoord) -> Int,
        pixelBudget: Int,
    ): RowMajorResult {
        val result = mutableListOf<List<List<PanelCoord>>>()
        var current = mutableListOf<List<PanelCoord>>()
        var curPx = 0

        fun flush() {
            // Leaves out groups that are empty or hold only empty rows. The count returned below
            // is never less than 1, even when no groups were made.
            if (current.any { it.isNotEmpty() }) result.add(current.toList())
            current = mutableListOf()
            curPx = 0
        }

        for (key in rs.order) {
            val cells = rs.byColumn.mapNotNull { it[key] }
            val rowPx = cells.sumOf { c -> c.sumOf(panelPx) }
            if (rowPx <= pixelBudget) {
                // Rows that fit are packed whole. The current port is closed only when it already
                // holds a row and this one would push it over budget.
                if (current.isNotEmpty() && curPx + rowPx > pixelBudget) flush()
                current.add(cells.flatten())
                curPx += rowPx
            } else {
                // An oversized row never shares a port, so whatever is pending is closed first and
                // each piece becomes a port of its own.
                flush()
                // Split the oversized row into n pieces, raising n until every piece fits.
                var n = maxOf(2, (rowPx + pixelBudget - 1) / pixelBudget)
                var pieces: MutableList<MutableList<PanelCoord>>
                while (true) {
                    pieces = mutableListOf(mutableListOf())
                    var px = 0
                    var spent = 0
                    for (c in cells) {
                        val cpx = c.sumOf(panelPx)
                        // Evenly spreads what the row has left over the pieces not yet closed,
                        // e.g. rowPx 900 with 300 already spent and 3 of 4 pieces left gives a
                        // target of 200 per piece.
                        val target = (rowPx - spent).toDouble() / (n - pieces.size + 1)
                        // A cell moves on to a new piece when it would go over budget or when more
                        // than half of it would land past the target. Splits only fall between
                        // cells, and never create more than n pieces.
                        if (pieces.last().isNotEmpty() &&
                            (px + cpx > pixelBudget || px + cpx / 2.0 > target) &&
                            pieces.size < n
                        ) {
                            spent += px
                            pieces.add(mutableListOf())
                            px = 0
                        }
                        pieces.last().addAll(c)
                        px += cpx
                    }
                    // Raising n stops once it reaches the number of cells, so a single cell wider
                    // than the budget still ends the loop, leaving a piece that is over budget.
                    if (pieces.all { pc -> pc.sumOf(panelPx) <= pixelBudget } || n >= cells.size) break
                    n++
                }
                pieces.forEach { if (it.isNotEmpty()) result.add(listOf(it)) }
            }
        }
        flush()
        return RowMajorResult(result, maxOf(1, result.size))
    }

    /**
     * Y-cable planner on a watt budget: packs the array into chains using
     * [wattBudget] (max watts per physical port) and [brightnessMultiplier],
     * then splits each chain into two branches via [splitBalancedBranches].
     */
    private fun yCableMostEfficientChunks(
        columnGroups: List<List<PanelCoord>>,
        wallMap: Map<String, ScreenWall>,
        wattBudget: Double,
        brightnessMultiplier: Double = 1.0,
    ): List<YCableChunk> =
        greedyPanelPackWatts(columnGroups, wallMap, wattBudget, brightnessMultiplier)
            .map { chain -> YCableChunk(splitBalancedBranches(chain, wallMap, brightnessMultiplier)) }

    /**
     * Returns the index where [chain] switches from its first wall to a second
     * one, or null unless the chain is exactly the panels of one wall followed
     * by the panels of one other wall.
     */
    private fun screenBoundaryIndex(chain: List<PanelCoord>): Int? {
        if (chain.size <= 1) return null
        val firstWall = chain.first().wallID
        val splitIdx = chain.indexOfFirst { it.wallID != firstWall }
        // A chain that never leaves its first wall gives -1, and since chain.size >= 2, index 0
        // cannot happen here. Either way there is no boundary.
        if (splitIdx <= 0) return null
        val secondWall = chain[splitIdx].wallID
        // A third wall, or a return to an earlier one, after the switch means there is no single
        // clean boundary.
        val mixed = chain.drop(splitIdx).any { it.wallID != secondWall }
        return if (mixed) null else splitIdx
    }

    /**
     * Splits [chain] into two roughly-balanced panel lists.
     *
     * If the chain contains a clean screen boundary (all panels of screen A
     * followed by all panels of screen B), that boundary is used directly —
     * one Y-cable branch per screen.
     *
     * Otherwise, falls back to weight-balancing: finds the prefix split point
     * where the first half's cumulative panel watt sum is closest to half the
     * total chain weight. Both halves are non-empty (chain.size >= 2 enforced
     * via the early-return guard).
     */
    private fun splitBalancedBranches(
        chain: List<PanelCoord>,
        wallMap: Map<String, ScreenWall>,
        brightnessMultiplier: Double = 1.0,
    ): List<List<PanelCoord>> {
        if (chain.size <= 1) return listOf(chain)

        val boundary = screenBoundaryIndex(chain)
        if (boundary != null) {
            // subList gives views of chain, not copies.
            return listOf(chain.subList(0, boundary), chain.subList(boundary, chain.size))
        }

        // Clamping keeps the weights positive, so a zero or negative multiplier cannot flatten
        // every panel to the same zero weight.
        val mult = maxOf(0.01, brightnessMultiplier)
        val totalW = chain.sumOf { splitBalancedBranchesPanelW(wallMap, mult, it) }
        val halfW  = totalW / 2.0
        var running = 0.0
        var bestSplit = 1
        var bestDiff  = Double.MAX_VALUE
        // i is the size of the first branch, so the split is taken only between 1 and size-1 and
        // both branches stay non-empty. On a tie, strict < keeps the earlier split.
        for (i in 1 until chain.size) {
            val coord = chain[i - 1]
            running += splitBalancedBranchesPanelW(wallMap, mult, coord)
            val diff = Math.abs(running - halfW)
            if (diff < bestDiff) { bestDiff = diff; bestSplit = i }
        }
        return listOf(chain.subList(0, bestSplit), chain.subList(bestSplit, chain.size))
    }

}
