package com.lorlanix.gear

import com.lorlanix.models.GearItem
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProcessorPool
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProductType
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall

class GearCalculator(
    private val walls: List<ScreenWall>,
    private val groups: List<ProcessorGroup>,
    /** Full wall context used to find neighbouring walls. Never affects which walls
     *  are *counted* — only which neighbours are *found*. */
    private val contextWalls: List<ScreenWall>,
) {
    private fun getCbFloor(): List<ScreenWall> =
        getCb().filter { it.rigging == RiggingMethod.FLOOR }

    private fun item(
        name:     String,
        cat:      GearItem.GearCategory,
        calc:     Int,
        spare:    Int = 0,
        cases:    Int = 0,
        notes:    String = ""
    ) = GearItem(name = name, category = cat,
                 calculatedQty = calc, spareQty = spare, caseQuantity = cases, notes = notes)

    /**
     * Whole cases, rounded up: 10 items at 4 per case gives ceil(2.5) = 3. Zero or negative
     * quantities give 0 cases without dividing.
     */
    private fun cs(qty: Int, per: Int): Int =
        if (qty <= 0) 0 else kotlin.math.ceil(qty.toDouble() / per).toInt()

    // ── GP2 corner brackets ───────────────────────────────────────────────────────

    /** Y positions of the seams between rows of [w], with half-height first/last rows
     *  counted as half a tile. Empty for a wall with at most one row. */
    private fun rowSeamYs(w: ScreenWall): List<Int> {
        val rows = w.heightRows; if (rows <= 1) return emptyList()
        val ys = mutableListOf<Int>()
        var y = w.groupPanelRow
        for (r in 0 until rows) {
            // A row is half height only when it is the first row with firstRowHalf or the last row
            // with lastRowHalf; a one-row wall returns before this point.
            val half = (r == 0 && w.firstRowHalf) || (r == rows - 1 && w.lastRowHalf)
            y += if (half) w.pixelsTall / 2 else w.pixelsTall
            // The bottom edge of the last row is not a seam, so a wall with n rows yields n-1
            // positions.
            if (r < rows - 1) ys.add(y)
        }
        return ys
    }

    /** ROE GP2 corner-bracket counts for the GP Corner walls, keyed by bracket name.
     *
     *  For each side of a corner that touches another (non-projector, non-corner) wall,
     *  a top and a bottom bracket are added per column, picked by rigging and side,
     *  then one bracket per row seam of the corner: bracket 2 where a touching wall
     *  has a seam or edge at the same height, else bracket 1. */
    private fun gp2CornerBracketCounts(): Map<String, BracketEntry> {
        // Every bracket name is present from the start, in this order, so callers always see all
        // six entries even when the count is zero.
        val result = linkedMapOf(
            "ROE GP2 3-Way (1) Corner Bracket" to BracketEntry(0, "316011-00073 · 3 screws · mid-tile joint", 1),
            "ROE GP2 4-Way (2) Corner Bracket" to BracketEntry(0, "316011-00074 · 4 screws · tile-seam joint", 1),
            "ROE GP2 2-Way (3) Corner Bracket" to BracketEntry(0, "316011-00079 · 2 screws · free end, no bar/foot", 1),
            "ROE GP2 2-Way (4) Corner Bracket" to BracketEntry(0, "316011-00078 · 2 screws · free end, no bar/foot", 1),
            "ROE GP2 3-Way (5) Corner Bracket" to BracketEntry(0, "316011-00076 · 3 screws · bar/foot end", 1),
            "ROE GP2 3-Way (6) Corner Bracket" to BracketEntry(0, "316011-00077 · 3 screws · bar/foot end", 1),
        )
        // Corners with no columns or rows are dropped so they add no zero-size brackets.
        val corners = getGpC().filter { !it.isEmpty && it.widthPanels > 0 && it.heightRows > 0 }
        if (corners.isEmpty()) return result
        for (c in corners) {
            val cLeft = c.groupPanelCol; val cRight = cLeft + c.pixelWidth
            val cTop  = c.groupPanelRow; val cBottom = cTop  + c.pixelHeight
            val cols  = c.widthPanels
            // Hanging corners have their bar at the top.
            val hM = c.rigging == RiggingMethod.HANGING
            for (leftEdge in listOf(true, false)) {
                // A neighbour touches this side when its edge meets the corner's edge exactly and
                // their vertical spans overlap; walls that only share a corner point or meet end
                // to end do not count.
                val abutters = contextWalls.filter { n ->
                    n.id != c.id && !n.isEmpty && !n.isProjector &&
                        n.product != ProductType.GP_CORNER && (
                        if (leftEdge) n.groupPanelCol + n.pixelWidth == cLeft
                        else n.groupPanelCol == cRight) &&
                        n.groupPanelRow < cBottom && n.groupPanelRow + n.pixelHeight > cTop
                }
                if (abutters.isEmpty()) continue            // untouched side → no brackets
                // Bracket numbers swap between top and bottom with rigging: a hanging corner's bar
                // end is on top, so its top takes 5 or 6 and its bottom the free-end 3 or 4, and a
                // floor corner is the reverse.
                gp2CornerBracketCountsAdd(result, if (hM) (if (leftEdge) 6 else 5)
                                                else       (if (leftEdge) 3 else 4), cols)   // top bracket
                gp2CornerBracketCountsAdd(result, if (hM) (if (leftEdge) 4 else 3)
                                                 else       (if (leftEdge) 5 else 6), cols)   // bottom bracket
                // A touching wall's top and bottom edges count as seams too, so a corner seam
                // level with a neighbour's edge also gets bracket 2.
                val covered = abutters.flatMap { rowSeamYs(it) + it.groupPanelRow + (it.groupPanelRow + it.pixelHeight) }.toSet()
                // One bracket per column for every corner seam, on each touching side; a
                // single-row corner adds none here because rowSeamYs is empty.
                for (y in rowSeamYs(c)) gp2CornerBracketCountsAdd(result, if (y in covered) 2 else 1, cols)
            }
        }
        return result
    }

    /** LED groups whose first wall uses processor [type]. */
    private fun groupsOf(type: ProcessorType): List<ProcessorGroup> =
        getLedGroups().filter { it.walls.firstOrNull()?.processorType == type }

    /** Processor units needed for [type]: groups sharing a subgroup are counted
     *  together as one ProcessorPool; other groups count their own processors
     *  plus their hand-assignment delta. */
    private fun poolAwareUnitCountOf(type: ProcessorType): Int =
        groupsOf(type).let { typeGroups ->
            val pooled = mutableMapOf<java.util.UUID, MutableList<ProcessorGroup>>()
            var total = 0
            for (g in typeGroups) {
                val sid = g.walls.firstOrNull()?.subgroupID
                // Groups sharing a subgroup are set aside and counted once as a pool, not one by
                // one, so shared processors are not counted twice.
                if (sid != null) pooled.getOrPut(sid) { mutableListOf() }.add(g)
                else total += (g.processorsFromWiring ?: g.processorsNeeded) +
                              getHandDelta(g).processors
            }
            // Each list in pooled holds at least one group whose first wall has this subgroup ID,
            // so first() and the non-null assertion cannot fail here.
            total + pooled.values.sumOf { g ->
                ProcessorPool(g.first().walls.first().subgroupID!!, g).unitsNeeded
            }
        }

    /** LED walls only (walls that are not projectors). */
    private fun getLedWalls(): List<ScreenWall> = walls.filter { !it.isProjector }
    /**
     * A group with no walls is kept as LED, because firstOrNull gives null and null is not true.
     */
    private fun getLedGroups(): List<ProcessorGroup> = groups.filter { it.walls.firstOrNull()?.isProjector != true }

    private fun getTotalColumns(): Int      = getLedWalls().sumOf { it.widthPanels }
    private fun getRedundantColumns(): Int  = getLedWalls().filter { it.signalRedundant }.sumOf { it.widthPanels }
    private fun getFloorScreenCount(): Int  = getLedWalls().count { it.rigging == RiggingMethod.FLOOR }
    // Signal ports per group: the first wall's wiring figure when set, else the sum of
    // the walls' port needs.
    private fun getTotalSignalPorts(): Double = getLedGroups().sumOf {
        // A wiring figure on the first wall replaces the port sum for the whole group; walls
        // without a port need add nothing to that sum.
        it.walls.firstOrNull()?.portsFromWiring ?: it.walls.mapNotNull { w -> w.portsNeeded }.sum().toDouble()
    }
    private fun getRedundantSignalPorts(): Double = getLedGroups().filter { it.walls.firstOrNull()?.signalRedundant == true }.sumOf {
        it.walls.firstOrNull()?.portsFromWiring ?: it.walls.mapNotNull { w -> w.portsNeeded }.sum().toDouble()
    }
}
