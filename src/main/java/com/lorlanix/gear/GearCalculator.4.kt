package com.lorlanix.gear

import com.lorlanix.models.HeliosSwitchMode
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProductType
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.columnHasPhysicalTiles
import com.lorlanix.models.hangingRuns
import com.lorlanix.models.physicalTilesInColumn
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class GearCalculator(
    private val walls: List<ScreenWall>,
    private val contextWalls: List<ScreenWall>,
) {
    private var stockResolver: ((String) -> Int?)? = null

    // Ports on Helios groups switched at 2.5 GbE: wiring count of the lead wall, else the walls' own needs.
    private val helios25Ports: Double
        get() = ledGroups.filter {
            val w = it.walls.firstOrNull()
            w != null && w.processorType == ProcessorType.MEGAPIXEL_HELIOS &&
                w.heliosSwitchMode == HeliosSwitchMode.TWO_POINT_FIVE_GBE
        }.sumOf { group ->
            group.walls.firstOrNull()?.portsFromWiring ?: group.walls.mapNotNull { it.portsNeeded }.sum()
        }

    private fun riggedColumns(w: ScreenWall, top: Boolean): Int = riggedColumnList(w, top).size

    // Columns with physical tiles whose top (or bottom) edge is not covered by a neighbouring screen
    // of the same processor group.
    private fun riggedColumnList(w: ScreenWall, top: Boolean): List<Int> {
        if (w.widthPanels <= 0) return emptyList()
        val cols = (0 until w.widthPanels).filter { w.columnHasPhysicalTiles(it) }
        // Screens outside a processor group are never considered stacked, so every tiled column is
        // rigged.
        val groupKey = w.processorGroupID ?: return cols
        val touching = contextWalls.filter { n ->
            n.id != w.id && !n.isEmpty && !n.isProjector && n.processorGroupID == groupKey &&
                if (top) n.groupPanelRow + n.pixelHeight == w.groupPanelRow
                else n.groupPanelRow == w.groupPanelRow + w.pixelHeight
        }
        if (touching.isEmpty()) return cols
        return cols.filter { c ->
            val x0 = w.groupPanelCol + c * w.pixelsWide
            val x1 = x0 + w.pixelsWide
            // A column counts as covered when any touching screen overlaps its horizontal span,
            // even partially.
            touching.none { n -> n.groupPanelCol < x1 && n.groupPanelCol + n.pixelWidth > x0 }
        }
    }

    private fun topRiggedColumns(w: ScreenWall): Int = riggedColumns(w, true)

    private fun topBarRuns(w: ScreenWall): List<Int> = w.hangingRuns(riggedColumnList(w, true))

    private fun twoWideBars(walls: List<ScreenWall>): Int =
        walls.sumOf { w -> topBarRuns(w).sumOf { it / 2 } }

    private fun oneWideBars(walls: List<ScreenWall>): Int =
        walls.sumOf { w -> topBarRuns(w).count { it % 2 != 0 } }

    private fun bottomRiggedColumns(w: ScreenWall): Int = riggedColumns(w, false)

    private fun panelJumpers(w: ScreenWall): Int {
        if (w.widthPanels <= 0) return 0
        val joinsAbove = w.widthPanels - topRiggedColumns(w)
        val joinsBelow = w.widthPanels - bottomRiggedColumns(w)
        // Vertical jumpers join stacked tiles within a column plus every column whose top meets a
        // neighbouring screen.
        val vertical = (0 until w.widthPanels).sumOf { max(0, w.physicalTilesInColumn(it) - 1) } + joinsAbove
        if (vertical <= 0 && joinsBelow <= 0) {
            // Single row: jumpers chain the panels of each port run horizontally.
            val perRun = max(1.0, w.maxPanelsPerPort)
            // Each port run needs one fewer jumper than its panels; e.g. 10 panels at 4 per port
            // form 3 runs and need 7 jumpers.
            val runs = max(1, ceil(w.widthPanels / perRun).toInt())
            return max(0, w.widthPanels - runs)
        }
        return vertical
    }

    private fun baseBars(w: ScreenWall): Int = w.widthPanels / 2 + if (w.widthPanels % 2 != 0) 1 else 0

    /**
     * An even width adds one truss so both outer edges are supported; 6 panels give 4, 5 panels
     * give 3.
     */
    private fun baseTruss(w: ScreenWall): Int = baseBars(w) + if (w.widthPanels % 2 == 0) 1 else 0

    private fun floorBaseBars(w: ScreenWall): Int {
        val cols = bottomRiggedColumns(w)
        return cols / 2 + if (cols % 2 != 0) 1 else 0
    }

    private fun floorBaseTruss(w: ScreenWall): Int {
        val cols = bottomRiggedColumns(w)
        if (cols == 0) return 0
        // Tall stacks get one truss per rigged bottom column; otherwise one per pair plus an end
        // piece, e.g. 4 columns give 2 + 1 = 3, 5 columns give 3.
        return if (tallStack(w)) cols else floorBaseBars(w) + if (cols % 2 == 0) 1 else 0
    }

    private fun heightM(w: ScreenWall): Double = w.heightPanels * w.panelHeightM

    // Screens of the same processor group sitting directly on top of this one and overlapping it horizontally.
    private fun screensOnTop(w: ScreenWall): List<ScreenWall> {
        val groupKey = w.processorGroupID ?: return emptyList()
        return contextWalls.filter { n ->
            n.id != w.id && !n.isEmpty && !n.isProjector && n.processorGroupID == groupKey &&
                n.groupPanelRow + n.pixelHeight == w.groupPanelRow &&
                n.groupPanelCol < w.groupPanelCol + w.pixelWidth &&
                n.groupPanelCol + n.pixelWidth > w.groupPanelCol
        }
    }

    // Depth cap keeps cyclic stacking data from recursing forever.
    private fun heightAboveM(w: ScreenWall, depth: Int = 0): Double =
        if (depth > 12) 0.0
        else screensOnTop(w).maxOfOrNull { heightM(it) + heightAboveM(it, depth + 1) } ?: 0.0

    private fun stackHeightM(w: ScreenWall): Double = stackBottomM(w) + heightM(w) + heightAboveM(w)

    /**
     * Tolerances on both thresholds make a stack of exactly 4 m need lateral tubes but not count
     * as tall.
     */
    private fun tallStack(w: ScreenWall): Boolean = stackHeightM(w) > 4.000001

    private fun needsLateral(w: ScreenWall): Boolean = stackHeightM(w) >= 3.999999

    private fun systems(w: ScreenWall): Int =
        if (w.widthPanels <= 0) 0 else if (tallStack(w)) w.widthPanels else baseTruss(w)

    private fun rearTrussLenM(w: ScreenWall): Double {
        val b = stackBottomM(w)
        // Length is the difference of two half-stack lengths, so it depends on where the screen
        // starts, not only its height; clamped at zero so a lower top never yields negative truss.
        return max(0.0, rearTrussLenMHalf(b + heightM(w)) - rearTrussLenMHalf(b))
    }

    /**
     * The 1e-06 slack stops a length like 2.9999999 from flooring to 2; e.g. 2.5 m gives two 1 m
     * pieces per system.
     */
    private fun rearTruss1m(w: ScreenWall): Int = systems(w) * floor(rearTrussLenM(w) + 1e-06).toInt()

    private fun rearTrussHalf(w: ScreenWall): Int {
        val len = rearTrussLenM(w)
        // A remainder of at least half a metre adds one half-metre piece per system; 2.5 m gives
        // one, 2.2 m gives none.
        return systems(w) * if (len - floor(len + 1e-06) >= 0.499999) 1 else 0
    }

    private fun rearBridges(w: ScreenWall): Int {
        val module = if (w.product == ProductType.CARBON3) 1.2 else 1.0
        // Bridges are one per module of height, rounded up; the small offset keeps an exact
        // multiple such as 2.4 m on 1.2 m modules at 2, not 3.
        return systems(w) * ceil(heightM(w) / module - 1e-06).toInt()
    }

    private fun lateralTubes(w: ScreenWall): Int {
        val t = floorBaseTruss(w)
        // Tubes brace between adjacent base trusses, so t trusses need t - 1 tubes.
        return if (t >= 2 && needsLateral(w)) t - 1 else 0
    }

    private fun lateralSpanFt(w: ScreenWall): Double =
        if (lateralTubes(w) == 0) 0.0 else (w.widthPanels - 1) * w.panelWidthMM / 1000.0 * 3.28084

    private val gpFloorBaseBars: Int
        get() = (gpFloor + gpHFloor).sumOf { floorBaseBars(it) }

    private val boFloorBaseBars: Int
        get() = boFloor.sumOf { floorBaseBars(it) }

    private val cbFloorBaseBars: Int
        get() = cbFloor.sumOf { floorBaseBars(it) }

    private val gpFloorBaseTruss: Int
        get() = (gpFloor + gpHFloor).sumOf { floorBaseTruss(it) }

    private val boFloorBaseTruss: Int
        get() = boFloor.sumOf { floorBaseTruss(it) }

    private val cbFloorBaseTruss: Int
        get() = cbFloor.sumOf { floorBaseTruss(it) }

    private val totalFloorBaseTruss: Int
        get() = gpFloorBaseTruss + boFloorBaseTruss + cbFloorBaseTruss

    private val backTrussInventory: Int
        get() = stockResolver?.invoke("ROE Back (GP/BO) Base Truss") ?: 0

    // Back truss is used first; any shortfall is covered with universal truss.
    private val backTrussUsed: Int
        get() = min(totalFloorBaseTruss, backTrussInventory)

    private val universalTrussUsed: Int
        get() = max(0, totalFloorBaseTruss - backTrussInventory)

    private val totalBaseTrussUsed: Int
        get() = backTrussUsed + universalTrussUsed

    private val stackWalls: List<ScreenWall>
        get() = gpFloor + gpHFloor + boFloor + cbFloor

    private val totalRearTruss1m: Int
        get() = stackWalls.sumOf { rearTruss1m(it) }

    private val totalRearTrussHalf: Int
        get() = stackWalls.sumOf { rearTrussHalf(it) }

    private val totalRearBridges: Int
        get() = stackWalls.sumOf { rearBridges(it) }

    private val cbRearBridges: Int
        get() = cbFloor.sumOf { rearBridges(it) }
}
