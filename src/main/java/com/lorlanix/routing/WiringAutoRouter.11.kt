package com.lorlanix.routing

import com.lorlanix.models.PanelCoord
import com.lorlanix.models.SignalPortAssignment
import com.lorlanix.models.XDPortID
import com.lorlanix.models.XDSection

/**
 * Auto-routes screen-wall wiring: assigns processor ports to panel chains and splits
 * panel runs into power-cable chunks under a wattage budget.
 */
object WiringAutoRouter {

    // ── Nested result types ───────────────────────────────────────────────────────

    /** A processor's physical horizontal extent. */
    data class ProcessorZonePhysical(
        val processorIndex: Int,
        val minX: Int,
        val maxX: Int
    )

    /** Row-major panel groups together with the number of ports per zone. */
    data class RowMajorResult(
        val groups: List<List<List<PanelCoord>>>,
        val portsPerZone: Int
    )

    class PackedZone(val chains: List<List<PanelCoord>>, val portsPerZone: Int)
    private class RowSlices(val byColumn: List<Map<Int, List<PanelCoord>>>, val order: List<Int>)
    /** Result of fill-first zone computation: the zone bounds and each zone's primary port. */
    class FillFirstZones(val bounds: List<Int>, val primaryPorts: List<Int>)

    private data class YCableChunk(val branches: List<List<PanelCoord>>)

    private fun simpleYCableChunksPanelW(wallMap: Map<String, com.lorlanix.models.ScreenWall>, mult: Double, coord: PanelCoord): Double =
        panelWattsOf(coord, wallMap) * mult

    /**
     * A row index past the end of a shorter column counts as 0 W instead of failing.
     */
    private fun simpleYCableChunksRowW(wallMap: Map<String, com.lorlanix.models.ScreenWall>, mult: Double, column: List<PanelCoord>, r: Int): Double =
        column.getOrNull(r)?.let { simpleYCableChunksPanelW(wallMap, mult, it) } ?: 0.0

    private fun simpleYCableChunksStackAlone(
        wattBudget: Double,
        wallMap: Map<String, com.lorlanix.models.ScreenWall>,
        mult: Double,
        column: List<PanelCoord>
    ): List<YCableChunk> {
        // Splits one column into consecutive chunks, each holding one branch. For example, with
        // budget 300 and 100 W per panel, a column of five panels becomes [3, 2].
        val out = ArrayList<YCableChunk>()
        var run = mutableListOf<PanelCoord>()
        var w = 0.0
        for (coord in column) {
            val pw = simpleYCableChunksPanelW(wallMap, mult, coord)
            // Closes the chunk before adding a panel that would push it past wattBudget, but only
            // when the chunk already has a panel. A single panel above the budget still gets its
            // own chunk, so no panel is dropped and no chunk is ever empty.
            if (run.isNotEmpty() && w + pw > wattBudget) {
                out += YCableChunk(listOf(run.toList()))
                run = mutableListOf(); w = 0.0
            }
            run += coord
            w += pw
        }
        // Flushes the last partial run. An empty column gives no chunks.
        if (run.isNotEmpty()) out += YCableChunk(listOf(run.toList()))
        return out
    }

    private fun greedyPanelPackWattsPanelW(wallMap: Map<String, com.lorlanix.models.ScreenWall>, mult: Double, coord: PanelCoord): Double =
        panelWattsOf(coord, wallMap) * mult

    private fun simpleColumnChunksWattsPanelW(wallMap: Map<String, com.lorlanix.models.ScreenWall>, mult: Double, coord: PanelCoord): Double =
        panelWattsOf(coord, wallMap) * mult

    private fun simpleColumnChunksWattsColWatts(wallMap: Map<String, com.lorlanix.models.ScreenWall>, mult: Double, group: List<PanelCoord>): Double =
        group.fold(0.0) { acc, c -> acc + simpleColumnChunksWattsPanelW(wallMap, mult, c) }

    private fun nonXdRedundantAssignmentsAdd(
        portsPerUnit: Int,
        unavailablePorts: Set<Int>,
        out: MutableList<SignalPortAssignment>,
        procIdx: Int,
        port: Int,
        chain: List<PanelCoord>
    ) {
        // Ports outside 1..portsPerUnit or in unavailablePorts are skipped silently, so the output
        // can hold fewer assignments than calls.
        if (port in 1..portsPerUnit && port !in unavailablePorts) {
            out += SignalPortAssignment(XDPortID(procIdx, XDSection.A, port), chain)
        }
    }

    private fun nonOverlappingColOffsetsSelector1(it: com.lorlanix.models.ScreenWall) = it.editorPanelCol

    private fun nonOverlappingColOffsetsSelector2(
        walls: List<com.lorlanix.models.ScreenWall>,
        it: com.lorlanix.models.ScreenWall
    ): Int = walls.indexOfFirst { w -> w.id == it.id }

    /**
     * Maps a panel column to its index among the live columns by counting the live columns to its
     * left. For liveCols [0, 2, 5], column 5 maps to 2.
     */
    private fun manualSplitColsPanelToLive(liveCols: List<Int>, panelCol: Int): Int = liveCols.count { it < panelCol }

    private fun processorZonesPhysicalEdgesFor(w: com.lorlanix.models.ScreenWall, col: Int): Pair<Int, Int> {
        // Edges are in pixels: the left edge is groupPanelCol plus col * pixelsWide, and the right
        // edge is one panel width further.
        val left = w.groupPanelCol + col * w.pixelsWide
        return left to (left + w.pixelsWide)
    }

    private fun processorZonesPhysicalColEdges(
        cols: List<List<PanelCoord>>,
        wallById: Map<java.util.UUID, com.lorlanix.models.ScreenWall>,
        orderedCol: Int
    ): Pair<Int, Int>? {
        // Returns null when the column index is out of range, the column is empty, or its wall is
        // not in wallById. Only the first panel decides the edges.
        val coord = cols.getOrNull(orderedCol)?.firstOrNull() ?: return null
        val w = wallById[coord.wallID] ?: return null
        return processorZonesPhysicalEdgesFor(w, coord.col)
    }


}
