package com.lorlanix.routing

import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PowerDistro
import com.lorlanix.models.PowerPhase
import com.lorlanix.models.PowerWiringData
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.WiringRoutingMode
import com.lorlanix.models.isTileDisabled
import kotlin.jvm.internal.Ref

object WiringAutoRouter {

    /**
     * Routes every included panel of [walls] onto distro circuits.
     *
     * With several walls that are grouped in neither unified mode nor unified power,
     * each non-empty wall is routed in its own pass; otherwise all walls are routed
     * together in one pass.
     *
     * [wattBudget] is [circuitWatts], or unlimited when [ignoreBudget] is set.
     */
    fun autoRoutePower(
        walls: List<ScreenWall>,
        brightnessMultiplier: Double = 1.0,
        ignoreBudget: Boolean = false,
        circuitWatts: Double = 1920.0,
        mode: WiringRoutingMode = walls.firstOrNull()?.powerWiringRoutingMode ?: WiringRoutingMode.TL_COL_MAJOR,
        yCableLegs: Int = yCableLegsOf(walls),
    ): PowerWiringData {
        val firstWall = walls.firstOrNull() ?: return PowerWiringData()
        // An empty first wall yields no wiring even if later walls have panels.
        if (firstWall.isEmpty) return PowerWiringData()
        val isColumnMajor = mode.isColumnMajor()

        // With the budget ignored, MAX_VALUE makes the per-circuit watt check never trigger.
        val wattBudget = if (ignoreBudget) Double.MAX_VALUE else circuitWatts

        // ── Socapex address tracking ──────────────────────────────────────────────
        // Shared with the chunk router, which advances them as it fills circuits.
        val distroIdx = Ref.IntRef()
        val socIdx = Ref.IntRef()      // 0-based index within the current distro (0–7)
        val circuitIdx = Ref.IntRef()  // 0-based index within the current Socapex
        val distros = mutableListOf(PowerDistro.make(distroIdx.element))

        // Routing is per wall only when there are several walls and the first wall has neither
        // unified flag; the first wall's flags decide for the whole set.
        val isUnified = !(walls.size > 1 && !firstWall.groupUnifiedMode && !firstWall.groupUnifiedPower)

        if (!isUnified) {
            walls.filter { !it.isEmpty }.forEachIndexed { wallSeqIdx, wall ->
                // A new wall starts on a fresh Socapex when the previous wall left one partly used.
                if (wallSeqIdx > 0 && circuitIdx.element != 0) {
                    circuitIdx.element = 0
                    socIdx.element++
                    if (socIdx.element >= 8) {
                        socIdx.element = 0
                        distroIdx.element++
                        distros += PowerDistro.make(distroIdx.element)
                    }
                }
                val singleWallMap = mapOf(wall.id.toString() to wall)
                val groups = if (isColumnMajor) panelsByColumn(listOf(wall), mode)
                             else panelsByRow(listOf(wall), mode)
                // Every pass receives the first wall, not the wall being routed, and the same
                // counters and distro list, so circuit addresses continue across walls instead of
                // restarting.
                autoRoutePowerRouteChunks(
                    firstWall, yCableLegs,
                    wattBudget, brightnessMultiplier,
                    circuitIdx, socIdx, distroIdx,
                    distros, groups, singleWallMap,
                )
            }
            return PowerWiringData(distros)
        }

        // Unified (single-wall or grouped): all panels in one pass.
        val wallMap = walls.associateBy { it.id.toString() }
        val groups = if (isColumnMajor) panelsByColumn(walls, mode)
                     else panelsByRow(walls, mode)
        autoRoutePowerRouteChunks(
            firstWall, yCableLegs,
            wattBudget, brightnessMultiplier,
            circuitIdx, socIdx, distroIdx,
            distros, groups, wallMap,
        )
        return PowerWiringData(distros)
    }

    /**
     * Computes the total phase load (X, Y, Z watts) for the given [data] by
     * looking up each panel's wattage from [walls].
     */
    fun phaseLoads(
        data: PowerWiringData,
        walls: List<ScreenWall>,
    ): Triple<Double, Double, Double> {
        val wallMap = walls.associateBy { it.id.toString() }
        var x = 0.0; var y = 0.0; var z = 0.0
        data.distros.forEach { distro ->
            distro.socapexOutputs.forEach { soc ->
                soc.circuits.forEach { circuit ->
                    val watts = circuit.panelChain.sumOf { coord ->
                        panelWattsOf(coord, wallMap)
                    }
                    // Panels whose wall is missing from the list count 0 W, so loads from stale
                    // wiring data can undercount without failing.
                    when (circuit.phase) {
                        PowerPhase.X -> x += watts
                        PowerPhase.Y -> y += watts
                        PowerPhase.Z -> z += watts
                    }
                }
            }
        }
        return Triple(x, y, z)
    }

    /** Wattage of the panel at [coord], or 0 when its wall is not in [wallMap]. */
    private fun panelWattsOf(coord: PanelCoord, wallMap: Map<String, ScreenWall>): Double =
        wallMap[coord.wallID.toString()]?.panelWatts(coord.col, coord.row) ?: 0.0

    // ─── Routed-panel iteration order ───────────────────────────────────────────

    /**
     * Returns every included (not disabled, not skipped) panel across [walls],
     * ordered by absolute editor position: column-first for column-major [mode],
     * row-first otherwise.
     */
    fun routedPanels(walls: List<ScreenWall>, mode: WiringRoutingMode): List<PanelCoord> {
        data class AbsPanel(val absCol: Int, val abRow: Int, val coord: PanelCoord)

        val all = mutableListOf<AbsPanel>()
        walls.forEach { wall ->
            repeat(wall.widthPanels) { col ->
                repeat(wall.visualRowCount(col)) { row ->
                    if (!isTileDisabled(wall, col, row) && !skipped(wall, col, row)) {
                        all += AbsPanel(
                            absCol  = wall.editorPanelCol + col,
                            abRow   = wall.editorPanelRow + row,
                            coord   = PanelCoord(col = col, row = row, wallID = wall.id),
                        )
                    }
                }
            }
        }

        return if (mode.isColumnMajor()) {
            // Negating the row reverses row order for non top-left modes while keeping columns
            // ascending.
            all.sortedWith(compareBy({ it.absCol }, { if (mode.isTopLeft()) it.abRow else -it.abRow }))
        } else {
            all.sortedWith(compareBy({ if (mode.isTopLeft()) it.abRow else -it.abRow }, { it.absCol }))
        }.map { it.coord }
    }

    /**
     * Like [routedPanels] but preserves column structure: panels are grouped by
     * their group column and ordered within each column according to [mode].
     *
     * Columns and rows outside the canvas, disabled tiles and skipped tiles are excluded.
     *
     * @param walls  The walls to extract panels from.
     * @param mode   Routing mode — determines the order of columns and of rows within each column.
     * @return       One [List] of [PanelCoord] per column.
     *               Columns with no included panels are omitted.
     */
    fun panelsByColumn(walls: List<ScreenWall>, mode: WiringRoutingMode): List<List<PanelCoord>> {
        data class AbsPanel(val absCol: Int, val abRow: Int, val coord: PanelCoord)

        // Apply no-overlap column offsets so overlapping walls get separate columns.
        val colOffsets = nonOverlappingColOffsets(walls)

        val all = mutableListOf<AbsPanel>()
        walls.forEach { wall ->
            repeat(wall.widthPanels) { col ->
                // Skip columns outside the canvas.
                if (!wall.isColumnWithinCanvas(col)) return@repeat

                repeat(wall.visualRowCount(col)) { row ->
                    // Skip rows outside the canvas.
                    if (!wall.isVisualRowWithinCanvas(row, col)) return@repeat
                    // Canvas checks run before the disabled and skipped checks, so those checks
                    // only ever see in-canvas tiles.
                    if (!isTileDisabled(wall, col, row) && !skipped(wall, col, row)) {
                        all += AbsPanel(
                            absCol = groupColumnOf(wall, col, walls, colOffsets),
                            abRow  = wall.editorPanelRow + row,
                            coord  = PanelCoord(col = col, row = row, wallID = wall.id),
                        )
                    }
                }
            }
        }

        // Sort by column; within each column rows follow routing-mode order.
        val sorted = all.sortedWith(
            compareBy({ it.absCol }, { if (mode.isTopLeft()) it.abRow else -it.abRow })
        )

        // Group by column so each list covers one full column.
        val result = mutableListOf<List<PanelCoord>>()
        var currentCol: Int? = null
        var currentGroup = mutableListOf<PanelCoord>()
        sorted.forEach { panel ->
            if (currentCol == null || panel.absCol != currentCol) {
                // A copy is stored because the working list is replaced, not cleared, on the next
                // column.
                if (currentGroup.isNotEmpty()) result += currentGroup.toList()
                currentGroup = mutableListOf()
                currentCol = panel.absCol
            }
            currentGroup += panel.coord
        }
        // The trailing group is flushed here; with no included panels the result is empty.
        if (currentGroup.isNotEmpty()) result += currentGroup

        return result
    }

    /**
     * Like [panelsByColumn] but groups panels by absolute row instead of column.
     * Rows and the panels within each row are ordered according to [mode].
     *
     * Excludes panels that [isTileDisabled] or [skipped] identifies as non-wirable,
     * as well as columns and rows outside the canvas.
     *
     * Rows without any included panel are omitted.
     */
    fun panelsByRow(walls: List<ScreenWall>, mode: WiringRoutingMode): List<List<PanelCoord>> {
        data class AbsPanel(val absCol: Int, val absRow: Int, val coord: PanelCoord)

        // Apply no-overlap column offsets so overlapping walls get separate columns.
        val colOffsets = nonOverlappingColOffsets(walls)

        val all = mutableListOf<AbsPanel>()
        walls.forEach { wall ->
            repeat(wall.widthPanels) { col ->
                if (!wall.isColumnWithinCanvas(col)) return@repeat
                repeat(wall.visualRowCount(col)) { row ->
                    if (!wall.isVisualRowWithinCanvas(row, col)) return@repeat
                    if (isTileDisabled(wall, col, row) || skipped(wall, col, row)) return@repeat
                    all += AbsPanel(
                        absCol = groupColumnOf(wall, col, walls, colOffsets),
                        absRow = wall.editorPanelRow + row,
                        coord  = PanelCoord(col = col, row = row, wallID = wall.id),
                    )
                }
            }
        }

        val sorted = all.sortedWith(
            compareBy({ if (mode.isTopLeft()) it.absRow else -it.absRow }, { it.absCol })
        )
        val result = mutableListOf<List<PanelCoord>>()
        var currentRow: Int? = null
        var currentGroup = mutableListOf<PanelCoord>()
        sorted.forEach { panel ->
            if (currentRow == null || panel.absRow != currentRow) {
                if (currentGroup.isNotEmpty()) result += currentGroup.toList()
                currentGroup = mutableListOf()
                currentRow = panel.absRow
            }
            currentGroup += panel.coord
        }
        if (currentGroup.isNotEmpty()) result += currentGroup
        return result
    }

    /**
     * Pixels one panel costs on a signal port: tile width times panel height,
     * with companion rows and half-height panels counting half the height.
     */
    private fun portCostPx(w: ScreenWall, coord: PanelCoord): Int {
        // A panel counts as half height when it is a companion row, or when its logical row maps
        // to a half-height panel; a null logical row counts as full height.
        val isHalf = w.isCompanionRow(coord.row, coord.col) ||
            w.logicalRow(coord.row, coord.col)?.let { w.isHalfHeightPanel(it, coord.col) } == true
        // Example: 128 px tile width and 256 px panel height cost 32768 px, or 16384 px for a
        // half-height panel. Odd heights lose the remainder through integer division.
        return w.signalTileWidthPx * (if (isHalf) w.pixelsTall / 2 else w.pixelsTall)
    }

    /**
     * Packs whole column groups greedily into chunks of at most [pixelBudget] pixels.
     * A column group that alone exceeds the budget is split along its panels into
     * single-column chunks of at most [stackedSplitBudget] (or [pixelBudget]) pixels.
     */
    private fun greedyColumnGroupsPixels(
        columnGroups: List<List<PanelCoord>>,
        wallMap: Map<String, ScreenWall>,
        pixelBudget: Int,
        fullRasterSlots: Boolean = false,
        stackedSplitBudget: Int? = null,
    ): List<List<List<PanelCoord>>> {
        val result = mutableListOf<List<List<PanelCoord>>>()
        var current = mutableListOf<List<PanelCoord>>()
        var curPx = 0
        for (colGroup in columnGroups) {
            val px = greedyColumnGroupsPixelsColPixels(wallMap, fullRasterSlots, colGroup)
            // An oversized column group never shares a chunk: the open chunk is closed first, then
            // the group is cut into one-column chunks, and packing resumes with an empty chunk.
            if (px > pixelBudget) {
                if (current.isNotEmpty()) {
                    result.add(current.toList())
                    current = mutableListOf()
                    curPx = 0
                }
                // A column group that exceeds the page budget may be split against a different
                // per-chunk budget; when none is given, the split uses the same budget as
                // whole-group packing.
                val splitBudget = stackedSplitBudget ?: pixelBudget
                var rowChunk = mutableListOf<PanelCoord>()
                var chunkPx = 0
                for (coord in colGroup) {
                    val p = greedyColumnGroupsPixelsPanelPx(wallMap, fullRasterSlots, coord)
                    // The first panel of a split chunk is always accepted even if it alone exceeds
                    // the budget, so a single oversized panel still forms its own chunk instead of
                    // looping or being dropped.
                    if (rowChunk.isNotEmpty() && chunkPx + p > splitBudget) {
                        result.add(listOf(rowChunk.toList()))
                        rowChunk = mutableListOf(coord)
                        chunkPx = p
                        continue
                    }
                    rowChunk.add(coord)
                    chunkPx += p
                }
                if (rowChunk.isNotEmpty()) result.add(listOf(rowChunk.toList()))
                continue
            }
            // A group is added to the open chunk only while the total stays within budget; the
            // first group of a chunk is always taken. Example: budget 1000, groups of 400, 500,
            // 300 give chunks [400, 500] and [300].
            if (current.isNotEmpty() && curPx + px > pixelBudget) {
                result.add(current.toList())
                current = mutableListOf(colGroup)
                curPx = px
                continue
            }
            current.add(colGroup)
            curPx += px
        }
        if (current.isNotEmpty()) result.add(current.toList())
        return result
    }
}
