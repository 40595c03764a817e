/*
 * Turns screen walls and their processor groups into a rental gear list of GearItem lines, a map
 * of numeric project facts, and quantities driven by user templates. Product and rigging filters
 * are getters over walls. Geometry helpers find stacked and abutting neighbours in contextWalls
 * using group pixel coordinates and processorGroupID, and their results feed the counts of
 * trusses, bars, bridges, jumpers and ballast bags. calculate() first stores its stock lookup in
 * stockResolver, which the base-truss split reads; it then appends lines section by section and
 * merges lines that share key, category and kit. facts() and evaluateTemplates() reuse the same
 * helpers but do not set stockResolver.
 */
package com.lorlanix.gear

import com.lorlanix.gear.rules.GearTraits
import com.lorlanix.gear.rules.ProjectFacts
import com.lorlanix.gear.rules.WallFacts
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.DisplayType
import com.lorlanix.models.FixtureKind
import com.lorlanix.models.GearItem
import com.lorlanix.models.GearTemplate
import com.lorlanix.models.HandAssignmentDelta
import com.lorlanix.models.HeliosSwitchMode
import com.lorlanix.models.MXPortMode
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProcessorPool
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProductType
import com.lorlanix.models.QuantityMode
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.activeFixtures
import com.lorlanix.models.columnHasPhysicalTiles
import com.lorlanix.models.graphiteTileBreakdown
import com.lorlanix.models.hangingRuns
import com.lorlanix.models.physicalTilesInColumn
import com.lorlanix.models.processorGroupKeyOf
import java.util.UUID
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Bag size that bagsFor divides ballast pounds by; the bag line's note gives 22.7 kg, which is
 * this weight in kilograms.
 */
const val DEFAULT_BALLAST_BAG_LBS = 50.0

/**
 * Per-wall carbon corner-connector counts [flat4, flat2, curved4, curved2],
 * taken over the vertex grid of the wall.
 */
fun carbonConnectorCounts(wall: ScreenWall): IntArray {
    // Connectors sit on the vertex grid, which has (rows+1) × (cols+1) points, so the loops below
    // run 0..rows and 0..cols inclusive.
    val cols = wall.widthPanels
    val rows = wall.heightRows
    // A wall with no columns or no rows has no vertices, so all four counts are zero.
    if (cols <= 0 || rows <= 0) return intArrayOf(0, 0, 0, 0)
    val floorRigged = wall.rigging == RiggingMethod.FLOOR
    val curved = wall.isCurved
    var flat4 = 0
    var flat2 = 0
    var curved4 = 0
    var curved2 = 0
    // Worked example: a flat hanging wall 2 columns by 2 rows has 9 vertices, and 2 of them are
    // skipped; the 4 side vertices and the bottom middle vertex give flat2 = 5, and the top and
    // middle vertices at ii = 1 give flat4 = 2, so the result is [2, 5, 0, 0].
    for (jj in 0..rows) {
        for (ii in 0..cols) {
            // the two outer vertices of the last row carry no connector
            if ((ii == 0 || ii == cols) && jj == rows) continue
            val wide = ii == 0 || ii == cols
            if (wide) { flat2++; continue } // straight side edge → 2-way strap
            // Floor-rigged walls count the vertex row at index rows as the rigged row, and hanging
            // walls count row 0, so the rigged end always gets a 4-way connector.
            val rigged = if (floorRigged) jj == rows else jj == 0 // vertex ON the rig
            // Interior vertex rows and the rigged row take 4-way connectors; only the free end row
            // falls through to the 2-way cases.
            val carbonCorner = (jj >= 1 && jj < rows) || rigged
            when {
                carbonCorner && curved -> curved4++
                carbonCorner -> flat4++
                curved -> curved2++
                else -> flat2++
            }
        }
    }
    // The order [flat4, flat2, curved4, curved2] is relied on by calculate, which reads c[0]..c[3]
    // in that order.
    return intArrayOf(flat4, flat2, curved4, curved2)
}

/**
 * Wall and group lists are fixed at construction, and every derived list below is a getter that
 * refilters them on each read. The only mutable state is stockResolver, which calculate sets.
 */
class GearCalculator(
    val walls: List<ScreenWall>,
    val groups: List<ProcessorGroup>,
    allWalls: List<ScreenWall> = walls,
    /** Manual hand-assignment adjustments, keyed by processor group key. */
    unitHandDeltas: Map<String, HandAssignmentDelta> = emptyMap(),
    /** Optional manual processor gear. */
    private val manualProcessorGear: HandAssignmentDelta = HandAssignmentDelta()
) {
    /** Full wall context used to find neighbouring walls. Never affects which walls
     *  are *counted* — only which neighbours are *found*. */
    private val contextWalls: List<ScreenWall> = allWalls
    /**
     * Keys are the strings returned by processorGroupKeyOf for a group's walls, so a delta only
     * applies to a group whose walls produce that same key.
     */
    private val handDeltas: Map<String, HandAssignmentDelta> = unitHandDeltas

    /**
     * Uses the wiring-derived unit count when present, otherwise the estimate, then adds the
     * manual delta. The result is floored at zero, so 3 needed with a delta of −5 gives 0, not −2.
     */
    private fun getUnitsAfterAssignment(group: ProcessorGroup): Int = max(
        0,
        (group.processorsFromWiring ?: group.processorsNeeded) + getHandDelta(group).processors
    )

    /**
     * The early return skips key computation when no deltas exist; a group with no key, or with no
     * matching entry, gets an all-default delta.
     */
    private fun getHandDelta(group: ProcessorGroup): HandAssignmentDelta {
        if (handDeltas.isEmpty()) return HandAssignmentDelta()
        val key = processorGroupKeyOf(group.walls) ?: return HandAssignmentDelta()
        return handDeltas[key] ?: HandAssignmentDelta()
    }

    /**
     * Mirrors getUnitsAfterAssignment for distribution boxes: the combined wiring box count wins
     * over the estimate, the hand delta is added, and negatives clamp to zero.
     */
    private fun getBoxesAfterAssignment(group: ProcessorGroup): Int = max(
        0,
        (group.xdBoxesFromWiringCombined ?: group.xdBoxesNeeded) +
            getHandDelta(group).distributionBoxes
    )

    /**
     * Each product filter rescans walls on every access and keeps the walls' order; boAll joins
     * the BO3 and BO2 lists so that later BO rigging treats both products alike.
     */
    private val gp: List<ScreenWall> get() = walls.filter { it.product == ProductType.GRAPHITE }
    private val gpH: List<ScreenWall> get() = walls.filter { it.product == ProductType.GRAPHITE_HALF }
    private val gpC: List<ScreenWall> get() = walls.filter { it.product == ProductType.GP_CORNER }
    private val bo: List<ScreenWall> get() = walls.filter { it.product == ProductType.BLACK_ONYX }
    private val bo2: List<ScreenWall> get() = walls.filter { it.product == ProductType.ROE_BO2 }
    private val boAll: List<ScreenWall> get() = bo + bo2
    private val cb: List<ScreenWall> get() = walls.filter { it.product == ProductType.CARBON3 }
    private val ab: List<ScreenWall> get() = walls.filter { it.product == ProductType.ABSEN_PL25 }
    private val dm39: List<ScreenWall> get() = walls.filter { it.product == ProductType.ROE_DIAMOND39 }
    private val dm26: List<ScreenWall> get() = walls.filter { it.product == ProductType.ROE_DIAMOND26 }
    private val bp3: List<ScreenWall> get() = walls.filter { it.product == ProductType.ROE_BLACK_PEARL3 }
    private val bp2: List<ScreenWall> get() = walls.filter { it.product == ProductType.ROE_BLACK_PEARL2_V2 }
    private val cb5: List<ScreenWall> get() = walls.filter { it.product == ProductType.ROE_CARBON5 }
    private val cb8: List<ScreenWall> get() = walls.filter { it.product == ProductType.ROE_CARBON8 }

    /**
     * The rigging splits compare against HANGING or FLOOR directly, so a wall appears in at most
     * one of each hanging/floor pair. The BO pair covers both BO products through boAll.
     */
    private val gpHanging: List<ScreenWall> get() = gp.filter { it.rigging == RiggingMethod.HANGING }
    private val gpFloor: List<ScreenWall> get() = gp.filter { it.rigging == RiggingMethod.FLOOR }
    private val gpHFloor: List<ScreenWall> get() = gpH.filter { it.rigging == RiggingMethod.FLOOR }
    private val gpHHanging: List<ScreenWall> get() = gpH.filter { it.rigging == RiggingMethod.HANGING }
    private val gpCHanging: List<ScreenWall> get() = gpC.filter { it.rigging == RiggingMethod.HANGING }
    private val gpCFloor: List<ScreenWall> get() = gpC.filter { it.rigging == RiggingMethod.FLOOR }
    private val boHanging: List<ScreenWall> get() = boAll.filter { it.rigging == RiggingMethod.HANGING }
    private val boFloor: List<ScreenWall> get() = boAll.filter { it.rigging == RiggingMethod.FLOOR }
    private val cbHanging: List<ScreenWall> get() = cb.filter { it.rigging == RiggingMethod.HANGING }



    /** Round half away from zero. */
    private fun Double.roundToInt(): Int =
        if (this >= 0.0) (this + 0.5).toInt() else (this - 0.5).toInt()


    /**
     * qty is a var so addBracketQty can increase an entry in place, while notes stays fixed per
     * bracket type.
     */
    private data class BracketEntry(var qty: Int = 0, val notes: String)


    /**
     * n is a 1-based position in insertion order, so with the six-entry map in
     * gp2CornerBracketCounts, n = 3 targets the third bracket. An n outside 1..size makes
     * elementAt throw.
     */
    private fun LinkedHashMap<String, BracketEntry>.addBracketQty(n: Int, qty: Int) {
        values.elementAt(n - 1).qty += qty
    }


    /**
     * Rounds a height down to the nearest half metre. The 1e-6 nudge keeps values like 2.4999999
     * from floating-point error at 2.5. Example: 2.7 gives floor(5.4) / 2 = 2.5.
     */
    private fun halfRearTrussLenM(x: Double): Double = floor((2.0 * x) + 1e-6) / 2.0

    /**
     * Splits columns into 2-wide pieces plus one 1-wide piece for an odd remainder. Example: 5
     * columns at 8.4 and 5.0 kg gives 2 × 8.4 + 5.0 = 21.8 kg.
     */
    private fun wallLoadPairs(cols: Int, two: Double, one: Double): Double =
        (cols / 2) * two + (cols % 2) * one

    /**
     * Pairs columns within each run separately, so the weight depends on how columns split into
     * runs. Runs [3, 3] give 2 × (8.4 + 5.0) = 26.8 kg, where a single run of 6 gives 3 × 8.4 =
     * 25.2 kg.
     */
    private fun wallLoadBars(runs: List<Int>, two: Double, one: Double): Double =
        runs.sumOf { wallLoadPairs(it, two, one) }

    /** Weight for [cols] columns: [two] per pair of columns, [one] for an odd leftover column. */
    private fun stackStructurePairKg(cols: Int, two: Double, one: Double): Double =
        (cols / 2) * two + (cols % 2) * one

    private fun fixtureCount(kind: FixtureKind, corner: CornerPosition): Int =
        (gp + gpH).sumOf { w -> w.activeFixtures.count { f -> f.kind == kind && f.corner == corner } }

    private fun ScreenWall.panelCountOf(): Int = totalPanelCount

    private fun hdPanelCount(list: List<ScreenWall>): Int =
        list.filter { it.projectorSpec?.resolution?.gearListName == "HD Projector" }
            .sumOf { it.widthPanels * it.heightRows }

    private fun fourKPanelCount(list: List<ScreenWall>): Int =
        list.filter { it.projectorSpec?.resolution?.gearListName == "4K Projector" }
            .sumOf { it.widthPanels * it.heightRows }

    /** Adds a rigging-hardware line when [qty] is positive, with 5% spares but at least 2. */
    private fun MutableList<GearItem>.addConnectorItem(
        name: String, qty: Int, note: String
    ) {
        if (qty <= 0) return
        add(item(name, GearItem.GearCategory.RIGGING_HARDWARE, qty, max(2, ceil(qty * 0.05).toInt()), notes = note))
    }

    /** Panel count: projector = full grid, otherwise the wall's total panel count. */
    private fun panelsOf(wall: ScreenWall) =
        if (wall.isProjector) wall.widthPanels * wall.heightRows else wall.totalPanelCount


    /**
     * Floor-rigged Carbon3 walls only; CB5 and CB8 walls are not in cb, so they never reach floor
     * truss, bridge or ballast counts.
     */
    private val cbFloor: List<ScreenWall>
        get() = cb.filter { it.rigging == RiggingMethod.FLOOR }

    /**
     * Shorthand GearItem builder; spare and cases default to 0 and notes to an empty string when a
     * line has none.
     */
    private fun item(
        name:     String,
        cat:      GearItem.GearCategory,
        calc:     Int,
        spare:    Int = 0,
        cases:    Int = 0,
        notes:    String = ""
    ) = GearItem(name = name, category = cat,
                 calculated = calc, spare = spare, casesNeeded = cases, notes = notes)

    /**
     * Cases needed to hold qty items at per items per case, rounded up. Callers usually pass
     * quantity plus spares, so 40 tiles + 8 spares at 8 per case gives 6 cases.
     */
    private fun cs(qty: Int, per: Int): Int =
        if (qty <= 0) 0 else kotlin.math.ceil(qty.toDouble() / per).toInt()

    // ── GP2 corner brackets ───────────────────────────────────────────────────────

    /** Y positions of the seams between rows of [w], with half-height first/last rows
     *  counted as half a tile. Empty for a wall with at most one row. */
    private fun rowSeamYs(w: ScreenWall): List<Int> {
        // Walks rows from groupPanelRow, adding pixelsTall per row, or half of it for a half first
        // or last row, and records the y after every row but the last. Example: 3 rows, pixelsTall
        // 384, half first row gives seams at start + 192 and start + 576.
        val rows = w.heightRows; if (rows <= 1) return emptyList()
        val ys = mutableListOf<Int>()
        var y = w.groupPanelRow
        for (r in 0 until rows) {
            val half = (r == 0 && w.firstRowHalf) || (r == rows - 1 && w.lastRowHalf)
            y += if (half) w.pixelsTall / 2 else w.pixelsTall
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
        // Entry order is significant: addBracketQty selects brackets by their 1-based position
        // here, so entry n must stay the bracket labelled (n).
        val result = linkedMapOf(
            "ROE GP2 3-Way (1) Corner Bracket" to BracketEntry(notes = "316011-00073 · 3 screws · mid-tile joint"),
            "ROE GP2 4-Way (2) Corner Bracket" to BracketEntry(notes = "316011-00074 · 4 screws · tile-seam joint"),
            "ROE GP2 2-Way (3) Corner Bracket" to BracketEntry(notes = "316011-00079 · 2 screws · free end, no bar/foot"),
            "ROE GP2 2-Way (4) Corner Bracket" to BracketEntry(notes = "316011-00078 · 2 screws · free end, no bar/foot"),
            "ROE GP2 3-Way (5) Corner Bracket" to BracketEntry(notes = "316011-00076 · 3 screws · bar/foot end"),
            "ROE GP2 3-Way (6) Corner Bracket" to BracketEntry(notes = "316011-00077 · 3 screws · bar/foot end"),
        )
        // Corners with no panels, or with a zero dimension, would only add zero quantities, so
        // they are dropped up front.
        val corners = gpC.filter { !it.isEmpty && it.widthPanels > 0 && it.heightRows > 0 }
        if (corners.isEmpty()) return result
        for (c in corners) {
            // Edges are in group pixel coordinates, which are the same space the neighbouring
            // walls' groupPanelCol and groupPanelRow use below.
            val cLeft = c.groupPanelCol; val cRight = cLeft + c.pixelWidth
            val cTop  = c.groupPanelRow; val cBottom = cTop  + c.pixelHeight
            val cols  = c.widthPanels
            // Hanging corners have their bar at the top.
            val hM = c.rigging == RiggingMethod.HANGING
            // Each corner is checked twice: true tests its left side and false its right side, and
            // each side is counted on its own.
            for (leftEdge in listOf(true, false)) {
                // A neighbour abuts when its right edge meets cLeft (left side) or its left edge
                // meets cRight (right side) and its vertical span overlaps strictly, so walls
                // touching only at a corner point do not count. contextWalls is searched, so
                // neighbours outside the counted walls still qualify.
                val abutters = contextWalls.filter { n ->
                    n.id != c.id && !n.isEmpty && !n.isProjector &&
                        n.product != ProductType.GP_CORNER && (
                        if (leftEdge) n.groupPanelCol + n.pixelWidth == cLeft
                        else n.groupPanelCol == cRight) &&
                        n.groupPanelRow < cBottom && n.groupPanelRow + n.pixelHeight > cTop
                }
                // With no abutting wall on this side, no top, bottom or seam brackets are added
                // for it.
                if (abutters.isEmpty()) continue            // untouched side → no brackets
                // The bracket pair comes from rigging and side: hanging left uses 6 on top and 4
                // below, hanging right 5 and 3, floor left 3 and 5, floor right 4 and 6. Each adds
                // one bracket per corner column, so a 2-column floor corner with a left neighbour
                // gets 2 of bracket 3 and 2 of bracket 5.
                result.addBracketQty(if (hM) (if (leftEdge) 6 else 5)
                                                else       (if (leftEdge) 3 else 4), cols)   // top bracket
                result.addBracketQty(if (hM) (if (leftEdge) 4 else 3)
                                                 else       (if (leftEdge) 5 else 6), cols)   // bottom bracket
                // Collects every y where an abutting wall has a row seam, a top edge or a bottom
                // edge. A corner seam at one of these heights uses bracket 2 per column, and other
                // corner seams use bracket 1.
                val covered = abutters.flatMap { rowSeamYs(it) + it.groupPanelRow + (it.groupPanelRow + it.pixelHeight) }.toSet()
                for (y in rowSeamYs(c)) result.addBracketQty(if (y in covered) 2 else 1, cols)
            }
        }
        return result
    }

    /** LED groups whose first wall uses processor [type]. */
    private fun groupsOf(type: ProcessorType): List<ProcessorGroup> =
        ledGroups.filter { it.walls.firstOrNull()?.processorType == type }

    /** Processor units needed for [type]: groups sharing a subgroup are counted
     *  together as one ProcessorPool; other groups count their own processors
     *  plus their hand-assignment delta. */
    private fun poolAwareUnitCountOf(type: ProcessorType): Int =
        groupsOf(type).let { typeGroups ->
            val pooled = mutableMapOf<java.util.UUID, MutableList<ProcessorGroup>>()
            // Groups without a subgroup are summed here directly, with their hand delta applied.
            var total = 0
            for (g in typeGroups) {
                val sid = g.walls.firstOrNull()?.subgroupID
                // Groups are pooled by the subgroupID of their first wall, so groups sharing that
                // ID are sized together rather than one by one.
                if (sid != null) pooled.getOrPut(sid) { mutableListOf() }.add(g)
                else total += (g.processorsFromWiring ?: g.processorsNeeded) +
                              getHandDelta(g).processors
            }
            // Each pool contributes ProcessorPool.unitsNeeded once, and no hand delta is added for
            // pooled groups here. The !! holds because a group only enters pooled when its first
            // wall's subgroupID is non-null.
            total + pooled.values.sumOf { g ->
                ProcessorPool(g.first().walls.first().subgroupID!!, g).unitsNeeded
            }
        }

    /** LED walls only (walls that are not projectors). */
    private val ledWalls: List<ScreenWall> get() = walls.filter { !it.isProjector }
    /**
     * A group is LED unless its first wall is a projector; a group with no walls yields null and
     * therefore counts as LED.
     */
    private val ledGroups: List<ProcessorGroup> get() = groups.filter { it.walls.firstOrNull()?.isProjector != true }

    private val totalColumns: Int      get() = ledWalls.sumOf { it.widthPanels }
    private val redundantColumns: Int  get() = ledWalls.filter { it.signalRedundant }.sumOf { it.widthPanels }
    /**
     * Counts every LED floor wall, whatever its product; calculate uses it to gate the
     * floor-rigging section and to size the level and mallet lines.
     */
    private val floorScreenCount: Int  get() = ledWalls.count { it.rigging == RiggingMethod.FLOOR }
    // Signal ports per group: the first wall's wiring figure when set, else the sum of
    // the walls' port needs.
    private val totalSignalPorts: Double get() = ledGroups.sumOf {
        // Per group, the first wall's portsFromWiring wins; otherwise the walls' portsNeeded
        // values are summed, and nulls are skipped. Values may be fractional and are rounded up
        // only where they become cable or fact counts.
        it.walls.firstOrNull()?.portsFromWiring ?: it.walls.mapNotNull { w -> w.portsNeeded }.sum().toDouble()
    }
    /**
     * Same per-group figure restricted to groups whose first wall is signal-redundant; callers
     * split it half to primary and half to backup. With 10 total and 4 redundant, primary is
     * ceil(10 − 2) = 8 and backup is 2.
     */
    private val redundantSignalPorts: Double get() = ledGroups.filter { it.walls.firstOrNull()?.signalRedundant == true }.sumOf {
        it.walls.firstOrNull()?.portsFromWiring ?: it.walls.mapNotNull { w -> w.portsNeeded }.sum().toDouble()
    }

    // Ports on Helios groups switched at 2.5 GbE: wiring count of the lead wall, else the walls' own needs.
    private val helios25Ports: Double
        get() = ledGroups.filter {
            // Only groups whose lead wall is a Helios processor set to 2.5 GbE switching
            // contribute; the non-ETS branch of calculate subtracts these ports from the 1 GbE
            // cable count.
            val w = it.walls.firstOrNull()
            w != null && w.processorType == ProcessorType.MEGAPIXEL_HELIOS &&
                w.heliosSwitchMode == HeliosSwitchMode.TWO_POINT_FIVE_GBE
        }.sumOf { group ->
            group.walls.firstOrNull()?.portsFromWiring ?: group.walls.mapNotNull { it.portsNeeded }.sum()
        }

    /**
     * Number of columns left open for rigging on the chosen edge, as produced by riggedColumnList.
     */
    private fun riggedColumns(w: ScreenWall, top: Boolean): Int = riggedColumnList(w, top).size

    // Columns with physical tiles whose top (or bottom) edge is not covered by a neighbouring screen
    // of the same processor group.
    private fun riggedColumnList(w: ScreenWall, top: Boolean): List<Int> {
        // A wall with no columns has nothing to rig.
        if (w.widthPanels <= 0) return emptyList()
        // Only columns that hold physical tiles are candidates, so gaps in a wall are not counted
        // as rigged columns.
        val cols = (0 until w.widthPanels).filter { w.columnHasPhysicalTiles(it) }
        // A wall with no processor group has no same-group neighbours, so every tiled column
        // counts as rigged.
        val groupKey = w.processorGroupID ?: return cols
        // Same-group walls stacked directly on this wall's top edge (top = true) or directly under
        // its bottom edge (top = false).
        val touching = contextWalls.filter { n ->
            n.id != w.id && !n.isEmpty && !n.isProjector && n.processorGroupID == groupKey &&
                if (top) n.groupPanelRow + n.pixelHeight == w.groupPanelRow
                else n.groupPanelRow == w.groupPanelRow + w.pixelHeight
        }
        // Without stacked neighbours, every tiled column is rigged on that edge.
        if (touching.isEmpty()) return cols
        return cols.filter { c ->
            val x0 = w.groupPanelCol + c * w.pixelsWide
            val x1 = x0 + w.pixelsWide
            touching.none { n -> n.groupPanelCol < x1 && n.groupPanelCol + n.pixelWidth > x0 }
        }
    }

    /**
     * Hanging bars and hanging column counts are based on these top-edge columns.
     */
    private fun topRiggedColumns(w: ScreenWall): Int = riggedColumns(w, true)

    /**
     * Splits the top-rigged columns into runs using hangingRuns; the bar helpers below and the
     * hanging load weights size their bars per run.
     */
    private fun topBarRuns(w: ScreenWall): List<Int> = w.hangingRuns(riggedColumnList(w, true))

    /**
     * Each run takes run / 2 two-wide bars; with runs [5, 2] that is 2 + 1 = 3 two-wide bars.
     */
    private fun twoWideBars(walls: List<ScreenWall>): Int =
        walls.sumOf { w -> topBarRuns(w).sumOf { it / 2 } }

    /**
     * Each odd-length run needs one one-wide bar for its leftover column; runs [5, 2] give 1.
     */
    private fun oneWideBars(walls: List<ScreenWall>): Int =
        walls.sumOf { w -> topBarRuns(w).count { it % 2 != 0 } }

    /**
     * Floor base bars, base truss and stacked column counts use these bottom-edge columns.
     */
    private fun bottomRiggedColumns(w: ScreenWall): Int = riggedColumns(w, false)

    /**
     * Counts tile-to-tile jumpers for a GP wall: vertical links within each column plus links into
     * walls stacked above, or horizontal chaining for a lone single row.
     */
    private fun panelJumpers(w: ScreenWall): Int {
        if (w.widthPanels <= 0) return 0
        // Columns whose top is covered by a same-group wall above need one jumper each to reach
        // that wall.
        val joinsAbove = w.widthPanels - topRiggedColumns(w)
        // Columns covered below are used only to decide whether the wall is an isolated single
        // row; the wall below counts those joins from its own top edge.
        val joinsBelow = w.widthPanels - bottomRiggedColumns(w)
        // Each column needs one jumper fewer than its physical tile count, plus the joins above.
        // Example: 3 columns of 2 tiles with no neighbours gives 3.
        val vertical = (0 until w.widthPanels).sumOf { max(0, w.physicalTilesInColumn(it) - 1) } + joinsAbove
        // Zero vertical joins and nothing below means a single row standing alone, so jumpers are
        // counted along each port run instead.
        if (vertical <= 0 && joinsBelow <= 0) {
            // Single row: jumpers chain the panels of each port run horizontally.
            val perRun = max(1.0, w.maxPanelsPerPort)
            // One run starts per port, so 10 panels at 4 per port gives ceil(10 / 4) = 3 runs.
            val runs = max(1, ceil(w.widthPanels / perRun).toInt())
            // Each run after its first panel needs one jumper, so 10 panels in 3 runs need 10 − 3
            // = 7 jumpers.
            return max(0, w.widthPanels - runs)
        }
        return vertical
    }

    /**
     * ceil(width / 2): one bar per pair of columns plus one for an odd column, so 5 columns give
     * 3.
     */
    private fun baseBars(w: ScreenWall): Int = w.widthPanels / 2 + if (w.widthPanels % 2 != 0) 1 else 0

    /**
     * Even widths get one extra truss on top of the bar count, so 4 columns give 2 + 1 = 3 and 5
     * columns give 3 + 0 = 3.
     */
    private fun baseTruss(w: ScreenWall): Int = baseBars(w) + if (w.widthPanels % 2 == 0) 1 else 0

    /**
     * Same ceil(cols / 2) rule, applied to bottom-rigged columns so that columns standing on
     * another wall are excluded.
     */
    private fun floorBaseBars(w: ScreenWall): Int {
        val cols = bottomRiggedColumns(w)
        return cols / 2 + if (cols % 2 != 0) 1 else 0
    }

    /**
     * Walls with no open bottom columns need no base truss.
     */
    private fun floorBaseTruss(w: ScreenWall): Int {
        val cols = bottomRiggedColumns(w)
        if (cols == 0) return 0
        // Tall stacks get one truss per open column; otherwise the bar count plus one for an even
        // column count, so 6 columns give 6 when tall and 3 + 1 = 4 when not.
        return if (tallStack(w)) cols else floorBaseBars(w) + if (cols % 2 == 0) 1 else 0
    }

    /**
     * Physical height in metres; stacking helpers and ballast use it instead of pixel spans.
     */
    private fun heightM(w: ScreenWall): Double = w.heightPanels * w.panelHeightM

    // Screens of the same processor group sitting directly on top of this one and overlapping it horizontally.
    private fun screensOnTop(w: ScreenWall): List<ScreenWall> {
        // Without a processor group no stacked neighbours are searched; otherwise, same-group
        // walls whose bottom edge meets this wall's top edge and that overlap it horizontally are
        // returned.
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

    /**
     * Total height from the floor to the top of the tallest chain of same-group screens above.
     * Example: 1.0 m below, 2.5 m own and 1.0 m on top gives 4.5 m, which makes the stack tall.
     */
    private fun stackHeightM(w: ScreenWall): Double = stackBottomM(w) + heightM(w) + heightAboveM(w)

    /**
     * Strictly above 4 m with a small tolerance, so a stack of exactly 4.0 m is not tall.
     */
    private fun tallStack(w: ScreenWall): Boolean = stackHeightM(w) > 4.000001

    /**
     * 4 m or more with tolerance, so an exact 4.0 m stack needs lateral tubes even though
     * tallStack is false for it.
     */
    private fun needsLateral(w: ScreenWall): Boolean = stackHeightM(w) >= 3.999999

    /**
     * Rear-truss system count: one per column for tall stacks, otherwise baseTruss over the full
     * column count rather than only the bottom-rigged columns.
     */
    private fun systems(w: ScreenWall): Int =
        if (w.widthPanels <= 0) 0 else if (tallStack(w)) w.widthPanels else baseTruss(w)

    /**
     * Measures the rear truss as the difference of half-metre floors at top and bottom, clamped at
     * zero. Example: bottom 0.6 m and height 2.5 m give 3.0 − 0.5 = 2.5 m.
     */
    private fun rearTrussLenM(w: ScreenWall): Double {
        val b = stackBottomM(w)
        return max(0.0, halfRearTrussLenM(b + heightM(w)) - halfRearTrussLenM(b))
    }

    /**
     * Whole metres of rear truss per system, times the system count; 2.5 m gives 2 per system.
     */
    private fun rearTruss1m(w: ScreenWall): Int = systems(w) * floor(rearTrussLenM(w) + 1e-06).toInt()

    /**
     * Adds one 0.5 m section per system when the length ends on a half metre; 2.5 m gives 1 per
     * system.
     */
    private fun rearTrussHalf(w: ScreenWall): Int {
        val len = rearTrussLenM(w)
        return systems(w) * if (len - floor(len + 1e-06) >= 0.499999) 1 else 0
    }

    /**
     * One bridge per module height of panels, rounded up, per system; the epsilon keeps exact
     * multiples from adding one. A 2.4 m Carbon3 wall takes 2 per system, and a 2.5 m wall of any
     * other product takes 3.
     */
    private fun rearBridges(w: ScreenWall): Int {
        val module = if (w.product == ProductType.CARBON3) 1.2 else 1.0
        return systems(w) * ceil(heightM(w) / module - 1e-06).toInt()
    }

    /**
     * A lateral tube spans each gap between neighbouring base trusses, so t trusses need t − 1
     * tubes. None are needed below the 4 m threshold or with fewer than two trusses.
     */
    private fun lateralTubes(w: ScreenWall): Int {
        val t = floorBaseTruss(w)
        return if (t >= 2 && needsLateral(w)) t - 1 else 0
    }

    /**
     * Span in feet from the first column to the last column. Example: 8 columns of 500 mm give 3.5
     * m, which is about 11.48 ft.
     */
    private fun lateralSpanFt(w: ScreenWall): Double =
        if (lateralTubes(w) == 0) 0.0 else (w.widthPanels - 1) * w.panelWidthMM / 1000.0 * 3.28084

    /**
     * GP and half-height GP floor walls share base-bar and base-truss counts in the totals below.
     */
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

    /**
     * All floor base truss needed, before it is split between back-truss stock and universal
     * truss.
     */
    private val totalFloorBaseTruss: Int
        get() = gpFloorBaseTruss + boFloorBaseTruss + cbFloorBaseTruss

    /**
     * Reads stock for the back truss through stockResolver. With no resolver, or no stock entry,
     * this is 0, so all base truss goes to universal truss.
     */
    private val backTrussInventory: Int
        get() = stockResolver?.invoke("ROE Back (GP/BO) Base Truss") ?: 0

    // Back truss is used first; any shortfall is covered with universal truss.
    private val backTrussUsed: Int
        get() = min(totalFloorBaseTruss, backTrussInventory)

    /**
     * Any base truss the back-truss stock cannot cover; with 10 needed and 6 in stock this gives 6
     * back and 4 universal.
     */
    private val universalTrussUsed: Int
        get() = max(0, totalFloorBaseTruss - backTrussInventory)

    /**
     * Wood pads in calculate are sized from this combined back and universal truss count.
     */
    private val totalBaseTrussUsed: Int
        get() = backTrussUsed + universalTrussUsed

    /**
     * Only floor walls of the GP, GP half, BO and Carbon3 families carry rear truss, bridges and
     * lateral tubes.
     */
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

    /** Rig families a wall can belong to. */
    private enum class RigFamily { GP, GP_HALF, CB, BO }

    /**
     * Classify a wall's rig family, or null if it belongs to none.
     * Half-height GP is checked first, then GP, CB and BO.
     */
    private fun rigFamily(w: ScreenWall): RigFamily? {
        // Membership is checked by id against the filtered product lists, which come from walls,
        // so a context-only wall yields null even when its product matches. unifiedStackMembers
        // uses this to keep context-only walls out of a group.
        if (gpH.any { it.id == w.id }) return RigFamily.GP_HALF
        if (gp.any { it.id == w.id })  return RigFamily.GP
        if (cb.any { it.id == w.id })  return RigFamily.CB
        if (boAll.any { it.id == w.id })  return RigFamily.BO
        return null
    }

    /**
     * Summed over stackWalls, so only the four floor families can contribute lateral tubes.
     */
    private val totalLateralTubes: Int get() = stackWalls.sumOf { lateralTubes(it) }

    // ─── Ballast + rig-structure weight per wall

    /** Stack-bottom height above the floor, metres — highest top of the walls directly below. */
    private fun stackBottomM(w: ScreenWall, depth: Int = 0): Double {
        // The depth cap stops cyclic stacking data from recursing forever, and a wall with no
        // processor group is treated as standing on the floor.
        if (depth > 12) return 0.0
        val groupID = w.processorGroupID ?: return 0.0
        // Find other walls in the same group that are directly below
        return contextWalls
            .filter { n -> n.id != w.id && !n.isEmpty && !n.isProjector && n.processorGroupID == groupID &&
                           n.groupPanelRow == w.groupPanelRow + w.pixelHeight &&
                           n.groupPanelCol < w.groupPanelCol + w.pixelWidth &&
                           n.groupPanelCol + n.pixelWidth > w.groupPanelCol }
            .maxOfOrNull { n -> stackBottomM(n, depth + 1) + n.heightPanels * n.panelHeightM }
            ?: 0.0
    }

    /** Panel, structure, cable and ballast loads for one wall. */
    fun wallLoads(w: ScreenWall): WallLoads {
        // Empty and projector walls carry no load at all.
        if (w.isEmpty || w.isProjector) return WallLoads.ZERO
        val panelsLbs = w.panelWeightLbs
        val cableLbs = w.cableWeightLbs + w.processingWeightLbs
        // Walls outside the four rig families report their panel and cable weight but no structure
        // or ballast.
        val family = rigFamily(w) ?: return WallLoads(panelsLbs, 0.0, cableLbs, 0.0, 0)

        // Hanging walls only add their top-bar weight, taken from the bar weights in the item
        // notes and converted to pounds; they need no ballast.
        if (w.rigging == RiggingMethod.HANGING) {
            val runs = topBarRuns(w)
            val topBarKg = when (family) {
                RigFamily.GP, RigFamily.GP_HALF -> wallLoadBars(runs, 8.4, 5.0)
                RigFamily.CB -> wallLoadBars(runs, 9.0, 4.5)
                RigFamily.BO -> wallLoadBars(runs, 7.70, 5.0)
            }
            return WallLoads(panelsLbs, topBarKg * BallastModel.KG_TO_LBS, cableLbs, 0.0, 0)
        }

        // Floor walls add their full stack structure weight and get ballast either from a shared
        // unified group or standing alone.
        val structureKg = stackStructureKg(w, family)
        val group = unifiedStackMembers(w)
        // A unified group of two or more members shares one ballast calculation; a wall on its own
        // is ballasted by itself.
        val (ballastLbs, bags) = if (group.size > 1) {
            unifiedShare(w, group)
        } else {
            val lbs = standaloneBallastKg(w, family) * BallastModel.KG_TO_LBS
            // A lone wall's bags are spread evenly over its own floor base trusses.
            lbs to bagsFor(lbs, floorBaseTruss(w))
        }
        return WallLoads(panelsLbs, structureKg * BallastModel.KG_TO_LBS, cableLbs, ballastLbs, bags)
    }

    /** Rig-structure weight for one stacked wall, in KG. */
    private fun stackStructureKg(w: ScreenWall, family: RigFamily): Double {
        // Base bars and base truss use only bottom-rigged columns, so a wall standing on another
        // screen carries no base bars for the covered columns.
        val cols = bottomRiggedColumns(w)
        val baseBarKg = when (family) {
            RigFamily.GP, RigFamily.GP_HALF -> stackStructurePairKg(cols, 8.7, 5.4)
            // Carbon base bars come only as single-width bars, so the bar count is used directly.
            RigFamily.CB -> floorBaseBars(w) * 4.8
            RigFamily.BO -> stackStructurePairKg(cols, 11.90, 7.70)
        }
        val bridges = rearBridges(w)

        // Sums the kg weights of each structure part. Example: a 4-column GP floor wall 2.5 m tall
        // from the floor gives bars 17.4, base truss 3 × 6.2, rear truss 6 × 4.6 + 3 × 3.0 and
        // bridges 9 × 1.0, for a total of 81.6 kg.
        return baseBarKg +
                floorBaseTruss(w)  * 6.2 +
                rearTruss1m(w)     * 4.6 +
                rearTrussHalf(w)   * 3.0 +
                bridges            * 1.0 +
                (if (family == RigFamily.CB) bridges * 0.5 else 0.0) +
                lateralTubes(w)    * 2.9
    }

    /** Rigging-ballast mass for ONE wall standing alone, in KG. */
    private fun standaloneBallastKg(w: ScreenWall, family: RigFamily): Double {
        // Width and height in metres and the stack bottom are passed to BallastModel. Panel weight
        // is converted from pounds to kg, and the rig structure is credited as the structure
        // weight.
        val wI = w.widthPanels * w.panelWidthM
        val hI = heightM(w)
        val bottom = stackBottomM(w)
        val panelsKg = w.panelWeightLbs / 2.20462
        val rigKg = stackStructureKg(w, family)
        return BallastModel.ballastKg(wI, hI, bottom, panelsKg, rigKg)
    }

    /** 50 lb bag count for a ballast weight, spread evenly over the floor-base trusses if any. */
    private fun bagsFor(lbs: Double, trusses: Int): Int {
        // No ballast means no bags.
        if (lbs <= 0.0) return 0
        // Rounds per truss so every base truss gets the same whole number of bags. Example: 430 lb
        // over 3 trusses gives ceil(2.87) = 3 each, which is 9 bags; the −1e-9 keeps 300 lb over 3
        // trusses at exactly 2 each.
        if (trusses > 0) return trusses * ceil(lbs / trusses / DEFAULT_BALLAST_BAG_LBS - 1e-9).toInt()
        // Without base truss, the ballast weight is simply rounded up to whole bags.
        return ceil(lbs / DEFAULT_BALLAST_BAG_LBS - 1e-9).toInt()
    }

    /** Stacked walls sharing the wall's unified processor group, or just the wall itself. */
    private fun unifiedStackMembers(w: ScreenWall): List<ScreenWall> {
        // Walls without a group, or whose group is not in unified mode, are ballasted alone.
        val groupID = w.processorGroupID ?: return listOf(w)
        if (!w.groupUnifiedMode) return listOf(w)
        // Members are unified, non-empty, non-hanging LED walls of the same group. The rigFamily
        // check also restricts members to the walls this calculator counts.
        val members = contextWalls
            .filter { it.processorGroupID == groupID && it.groupUnifiedMode && !it.isEmpty &&
                      !it.isProjector && it.rigging != RiggingMethod.HANGING && rigFamily(it) != null }
        // Falls back to the wall alone if it is not among the members, so unifiedShare always
        // finds the wall in the list it receives.
        return if (members.any { it.id == w.id }) members else listOf(w)
    }

    /**
     * Ballast for a unified group, split between members in proportion to their
     * standalone ballast; bags are apportioned by largest remainder.
     */
    private fun unifiedShare(w: ScreenWall, group: List<ScreenWall>): Pair<Double, Int> {
        // Back ballast is summed per member, but front ballast is computed once below from the
        // summed moment and credits.
        var backKg = 0.0
        var momentKgm = 0.0
        var panelsKg = 0.0
        var structKg = 0.0
        for (m in group) {
            val family = rigFamily(m)!!
            val width = m.widthPanels * m.panelWidthM
            val bottom = stackBottomM(m)
            backKg += BallastModel.backKg(width, heightM(m), bottom)
            momentKgm += width * BallastModel.momentPerMetre(bottom, bottom + heightM(m)) * 1000 / BallastModel.G
            panelsKg += m.panelWeightLbs / BallastModel.KG_TO_LBS
            structKg += stackStructureKg(m, family)
        }
        // Computing front ballast from group totals lets one member's surplus self-weight offset
        // another's demand; clamping each member at zero separately, as frontKg does, would not.
        val frontKg = Math.max(0.0, (BallastModel.GAMMA * momentKgm - BallastModel.FRONT_PANEL_CREDIT * panelsKg - BallastModel.FRONT_STRUCTURE_CREDIT * structKg) / BallastModel.FRONT_ARM_M)
        val groupLbs = (backKg + frontKg) * BallastModel.KG_TO_LBS
        // Group bags are spread evenly over every member's floor base trusses.
        val groupBags = bagsFor(groupLbs, group.sumOf { floorBaseTruss(it) })

        // Share = mass × fractional stack proportion
        val aloneKg = group.map { standaloneBallastKg(it, rigFamily(it)!!) }
        val sum = aloneKg.sum()
        // If no member needs ballast alone, shares are split equally so the weights still add up
        // to 1.
        val weights = if (sum > 0.0) aloneKg.map { it / sum } else group.map { 1.0 / group.size }

        // Largest-remainder rounding keeps the bag shares summing to groupBags. Example: 10 bags
        // at weights 0.57 and 0.43 give raw 5.7 and 4.3, base 5 and 4, and the leftover bag goes
        // to the larger remainder, so 6 and 4.
        val raw = weights.map { it * groupBags }
        val base = raw.map { floor(it).toInt() }.toMutableList()
        var left = groupBags - base.sum()
        raw.indices.sortedByDescending { raw[it] - base[it] }.forEach {
            if (left > 0) {
                base[it] = base[it] + 1
                left--
            }
        }

        // The whole group is recomputed for each member's wallLoads call; only this member's
        // proportional pounds and its rounded bag share are returned.
        val wi = group.indexOfFirst { it.id == w.id }
        return groupLbs * weights[wi] to base[wi]
    }

    // ─── Power ────────────────────────────────────────────────────────────────────

    private val totalPowerWatts: Double get() = ledWalls.mapNotNull { it.powerWatts }.sum()
    /**
     * Three-phase line current is watts / (√3 × 208 V); 36 kW gives about 99.9 A.
     */
    private val totalPowerAmps: Double
        get() {
            val watts = totalPowerWatts
            // 3-phase 208V
            return if (watts > 0.0) watts / (sqrt(3.0) * 208.0) else 0.0
        }


    /**
     * Set at the start of calculate and read by backTrussInventory. It stays set after calculate
     * returns, until the next call replaces it.
     */
    private var stockResolver: ((String) -> Int?)? = null

    // ── Main calculate() ───────────────────────────────────────────────────────
    fun calculate(stockLookup: ((String) -> Int?)? = null): List<GearItem> {
        // This must be assigned before any truss getter runs, because the back and universal truss
        // split reads it.
        this.stockResolver = stockLookup
        val items = mutableListOf<GearItem>()
        // ETS mode: the stock lookup knows the 33' Ethercon cable
        val isEtsMode = stockLookup?.invoke("33' Ethercon Cable (UNSHIELDED)") != null

        // ── GP tile quantities ─────────────────────────────────────────────────
        // Half tiles: breakdown halves plus H panels, less one per active fixture on an H panel.
        val gpHProd = gpH.sumOf { it.totalPanelCount }
        // Full and half tile counts for GP walls come from each wall's graphiteTileBreakdown.
        val gpBreakdown = gp.map { it.graphiteTileBreakdown() }
        val gpFullNet = gpBreakdown.sumOf { it.full }
        val gpFixtureHalfDelta = -gpH.sumOf { it.activeFixtures.size }
        val gpHalfNet = gpBreakdown.sumOf { it.half } + gpHProd + gpFixtureHalfDelta

        // Number of active fixtures of one kind at one corner position across all walls.
        fun fixtureCount(kind: FixtureKind, corner: CornerPosition): Int =
            walls.sumOf { w -> w.activeFixtures.count { it.kind == kind && it.corner == corner } }

        // ── Round-corner / triangle fixture counts per corner position ─────────
        val rcTL = fixtureCount(FixtureKind.ROUND_CORNER, CornerPosition.TL)
        // Round-corner, triangle and big-triangle tiles are counted separately for each corner
        // position, because each position gets its own tile line.
        val rcTR = fixtureCount(FixtureKind.ROUND_CORNER, CornerPosition.TR)
        val rcBL = fixtureCount(FixtureKind.ROUND_CORNER, CornerPosition.BL)
        val rcBR = fixtureCount(FixtureKind.ROUND_CORNER, CornerPosition.BR)
        // The round-corner total also feeds the replacement-module count below.
        val rcTotal = rcTL + rcTR + rcBL + rcBR
        val triTL = fixtureCount(FixtureKind.TRIANGLE, CornerPosition.TL)
        val triTR = fixtureCount(FixtureKind.TRIANGLE, CornerPosition.TR)
        val triBL = fixtureCount(FixtureKind.TRIANGLE, CornerPosition.BL)
        val triBR = fixtureCount(FixtureKind.TRIANGLE, CornerPosition.BR)
        val bigTriTL = fixtureCount(FixtureKind.BIG_TRIANGLE, CornerPosition.TL)
        val bigTriTR = fixtureCount(FixtureKind.BIG_TRIANGLE, CornerPosition.TR)
        val bigTriBL = fixtureCount(FixtureKind.BIG_TRIANGLE, CornerPosition.BL)
        val bigTriBR = fixtureCount(FixtureKind.BIG_TRIANGLE, CornerPosition.BR)
        val bigTriTotal = bigTriTL + bigTriTR + bigTriBL + bigTriBR

        // ── Tile counts ────────────────────────────────────────────────────────
        val gpCTotal = gpC.sumOf { it.totalPanelCount }
        // Per-product tile totals; BO3 and BO2 keep separate tile lines but are combined later as
        // boAllTotal for BO jumpers.
        val cbTotal  = cb.sumOf { it.totalPanelCount }
        val boTotal  = bo.sumOf { it.totalPanelCount }
        val bo2Total = bo2.sumOf { it.totalPanelCount }
        val abTotal  = ab.sumOf { it.totalPanelCount }
        val dm39Total = dm39.sumOf { it.totalPanelCount }
        val dm26Total = dm26.sumOf { it.totalPanelCount }
        val bp3Total = bp3.sumOf { it.totalPanelCount }
        val bp2Total = bp2.sumOf { it.totalPanelCount }
        val cb5Total = cb5.sumOf { it.totalPanelCount }
        val cb8Total = cb8.sumOf { it.totalPanelCount }

        // ── Main arrays ───────────────────────────────────────────────────────
        
        // ROE GP Tiles
        if (gpFullNet > 0) {
            // Eight spares are added to the count before sizing cases, so 40 full tiles use cs(48,
            // 8) = 6 cases.
            items.add(item("ROE GP 2.6mm LED Tile (FULL)", GearItem.GearCategory.FIXTURES,
                gpFullNet, 8, cs(gpFullNet + 8, 8),
                "500mm×1000mm · 8/case · 192×384px · 320W · 1500 nits"))
        }
        // Half tiles pack 16 per case but take the same 8 spares as full tiles.
        if (gpHalfNet > 0) {
            items.add(item("ROE GP 2.6mm LED Tile (HALF)", GearItem.GearCategory.FIXTURES,
                gpHalfNet, 8, cs(gpHalfNet + 8, 16),
                "500mm×500mm · 16/case · 192×192px · 160W · 1500 nits"))
        }
        // Corner tiles pack 6 per case, so 10 corners plus 8 spares need cs(18, 6) = 3 cases.
        if (gpCTotal > 0) {
            items.add(item("ROE GP 2.6mm LED Corner Tile", GearItem.GearCategory.FIXTURES,
                gpCTotal, 8, cs(gpCTotal + 8, 6),
                "500mm×500mm · 6/case · 192×192px · 160W · 7kg · 1500 nits"))
        }
        // Each round-corner and triangle line below carries 2 spares and packs 5 per case.
        if (rcTL > 0) item("ROE GP 2.6mm LED Round Corner Tile (TL)", GearItem.GearCategory.FIXTURES, rcTL, 2, cs(rcTL + 2, 5), "500mm×500mm · 5/case · 100W · 7.2kg").also(items::add)
        if (rcTR > 0) item("ROE GP 2.6mm LED Round Corner Tile (TR)", GearItem.GearCategory.FIXTURES, rcTR, 2, cs(rcTR + 2, 5), "500mm×500mm · 5/case · 100W · 7.2kg").also(items::add)
        if (rcBL > 0) item("ROE GP 2.6mm LED Round Corner Tile (BL)", GearItem.GearCategory.FIXTURES, rcBL, 2, cs(rcBL + 2, 5), "500mm×500mm · 5/case · 100W · 7.2kg").also(items::add)
        if (rcBR > 0) item("ROE GP 2.6mm LED Round Corner Tile (BR)", GearItem.GearCategory.FIXTURES, rcBR, 2, cs(rcBR + 2, 5), "500mm×500mm · 5/case · 100W · 7.2kg").also(items::add)
        if (triTL > 0) item("ROE GP 2.6mm LED Triangle Tile (TL)", GearItem.GearCategory.FIXTURES, triTL, 2, cs(triTL + 2, 5), "500mm×500mm · 5/case").also(items::add)
        if (triTR > 0) item("ROE GP 2.6mm LED Triangle Tile (TR)", GearItem.GearCategory.FIXTURES, triTR, 2, cs(triTR + 2, 5), "500mm×500mm · 5/case").also(items::add)
        if (triBL > 0) item("ROE GP 2.6mm LED Triangle Tile (BL)", GearItem.GearCategory.FIXTURES, triBL, 2, cs(triBL + 2, 5), "500mm×500mm · 5/case").also(items::add)
        if (triBR > 0) item("ROE GP 2.6mm LED Triangle Tile (BR)", GearItem.GearCategory.FIXTURES, triBR, 2, cs(triBR + 2, 5), "500mm×500mm · 5/case").also(items::add)
        if (bigTriTL > 0) item("ROE GP 2.6mm LED BIG Triangle Tile (TL)", GearItem.GearCategory.FIXTURES, bigTriTL, 2, cs(bigTriTL + 2, 5), "500mm×500mm · 5/case").also(items::add)
        if (bigTriTR > 0) item("ROE GP 2.6mm LED BIG Triangle Tile (TR)", GearItem.GearCategory.FIXTURES, bigTriTR, 2, cs(bigTriTR + 2, 5), "500mm×500mm · 5/case").also(items::add)
        if (bigTriBL > 0) item("ROE GP 2.6mm LED BIG Triangle Tile (BL)", GearItem.GearCategory.FIXTURES, bigTriBL, 2, cs(bigTriBL + 2, 5), "500mm×500mm · 5/case").also(items::add)
        if (bigTriBR > 0) item("ROE GP 2.6mm LED BIG Triangle Tile (BR)", GearItem.GearCategory.FIXTURES, bigTriBR, 2, cs(bigTriBR + 2, 5), "500mm×500mm · 5/case").also(items::add)

        // ROE GP2 Triangle/Round Corner Brackets
        val cbracket123 = rcTR + rcBL + triTR + triBL
        val cbracket456 = rcTL + rcBR + triTL + triBR
        if (cbracket123 > 0) {
            item("ROE GP2 Triangle/Round (1) Corner Bracket", GearItem.GearCategory.RIGGING_HARDWARE, cbracket123).also(items::add)
            item("ROE GP2 Triangle/Round (2) Corner Bracket", GearItem.GearCategory.RIGGING_HARDWARE, cbracket123).also(items::add)
            item("ROE GP2 Triangle/Round (3) Corner Bracket", GearItem.GearCategory.RIGGING_HARDWARE, cbracket123).also(items::add)
        }
        if (cbracket456 > 0) {
            item("ROE GP2 Triangle/Round (4) Corner Bracket", GearItem.GearCategory.RIGGING_HARDWARE, cbracket456).also(items::add)
            item("ROE GP2 Triangle/Round (5) Corner Bracket", GearItem.GearCategory.RIGGING_HARDWARE, cbracket456).also(items::add)
            item("ROE GP2 Triangle/Round (6) Corner Bracket", GearItem.GearCategory.RIGGING_HARDWARE, cbracket456).also(items::add)
        }

        // GP2.6 Replacement Modules
        val gpMods = ((gpFullNet + gpHalfNet) * 4) + (gpCTotal * 2) + (rcTotal * 2)
        if (gpMods > 0) {
            // Only the 10% spare stock is listed, as the calculated quantity: 100 full tiles give
            // 400 modules, so 40 modules in cs(40, 21) = 2 cases.
            val spare = ceil(gpMods * 0.1).toInt()
            item("GP2.6 Replacement Modules", GearItem.GearCategory.FIXTURES, spare, 0,
                cs(spare, 21), "10% spare · 4 mods/full tile").also(items::add)
        }

        // ROE CB Tiles
        if (cbTotal > 0) {
            // At least 4 spares or 5%, whichever is larger; 120 tiles give 6 spares and cs(126, 7)
            // = 18 cases.
            val spare = maxOf(4, ceil(cbTotal * 0.05).toInt())
            item("ROE CB3 3.75mm LED Tile", GearItem.GearCategory.FIXTURES, cbTotal, spare,
                cs(cbTotal + spare, 7), "600mm×1200mm · 7/case · 540W").also(items::add)
        }

        // Other Tiles
        if (boTotal > 0) { item("ROE BO3 3.47mm LED Tile", GearItem.GearCategory.FIXTURES, boTotal, maxOf(4, ceil(boTotal * 0.05).toInt()), cs(boTotal + maxOf(4, (ceil(boTotal * 0.05).toInt())), 8), "500mm×500mm · 8/case · 170W").also(items::add) }
        // BO2 follows the BO3 pattern, with at least 4 spares or 5% added before counting
        // 8-per-case cases.
        if (bo2Total > 0) { item("ROE BO2 2.84mm LED Tile", GearItem.GearCategory.FIXTURES, bo2Total, maxOf(4, ceil(bo2Total * 0.05).toInt()), cs(bo2Total + maxOf(4, (ceil(bo2Total * 0.05).toInt())), 8), "500mm×500mm · 8/case · 160W").also(items::add) }
        // Absen tiles carry no spares, so cases cover the bare count.
        if (abTotal > 0) { item("Absen PL 2.5 Tiles", GearItem.GearCategory.FIXTURES, abTotal, 0, cs(abTotal, 8), "1500 nits").also(items::add) }

        // ROE Diamond / Black Pearl tiles
        if (dm39Total > 0) { item("ROE Diamond 3.9mm LED Tile", GearItem.GearCategory.FIXTURES, dm39Total, maxOf(4, ceil(dm39Total * 0.05).toInt()), cs(dm39Total + maxOf(4, ceil(dm39Total * 0.05).toInt()), 8), "500mm×500mm · 8/case · 150W").also(items::add) }
        if (dm26Total > 0) { item("ROE Diamond 2.6mm LED Tile", GearItem.GearCategory.FIXTURES, dm26Total, maxOf(4, ceil(dm26Total * 0.05).toInt()), cs(dm26Total + maxOf(4, ceil(dm26Total * 0.05).toInt()), 8), "500mm×500mm · 8/case · 180W").also(items::add) }
        if (bp3Total > 0) { item("ROE Black Pearl 3mm LED Tile", GearItem.GearCategory.FIXTURES, bp3Total, maxOf(4, ceil(bp3Total * 0.05).toInt()), cs(bp3Total + maxOf(4, ceil(bp3Total * 0.05).toInt()), 8), "500mm×500mm · 8/case · 170W").also(items::add) }
        if (bp2Total > 0) { item("ROE Black Pearl 2 V2 LED Tile", GearItem.GearCategory.FIXTURES, bp2Total, maxOf(4, ceil(bp2Total * 0.05).toInt()), cs(bp2Total + maxOf(4, ceil(bp2Total * 0.05).toInt()), 8), "500mm×500mm · 8/case · 190W").also(items::add) }

        // Carbon 5mm / 8mm tiles
        if (cb5Total > 0) { item("ROE Carbon 5mm LED Tile", GearItem.GearCategory.FIXTURES, cb5Total, maxOf(4, ceil(cb5Total * 0.05).toInt()), cs(cb5Total + maxOf(4, ceil(cb5Total * 0.05).toInt()), 7), "600mm×1200mm · 7/case · 500W").also(items::add) }
        if (cb8Total > 0) { item("ROE Carbon 8mm LED Tile", GearItem.GearCategory.FIXTURES, cb8Total, maxOf(4, ceil(cb8Total * 0.05).toInt()), cs(cb8Total + maxOf(4, ceil(cb8Total * 0.05).toInt()), 7), "600mm×1200mm · 7/case · 430W").also(items::add) }

        // ── Custom tiles ───────────────────────────────────────────────────────
        // Grouped by catalog id (else the custom spec's id); each group yields
        // one line per fixture name from its spec, or a single generic tile line.
        val customWalls = walls.filter { it.product == ProductType.CUSTOM }
        // Walls with neither id get a fresh random UUID on each call, so each such wall forms its
        // own group.
        val customGroups = customWalls.groupBy { it.catalogProductId ?: it.customSpec?.id?.toString() ?: UUID.randomUUID().toString() }
        for (groupWalls in customGroups.values) {
            // The first wall's spec drives the note and the fixture breakdown for the whole group.
            val spec = groupWalls.firstOrNull()?.customSpec
            val note = spec?.gearStatNote?.takeIf { !it.isNullOrBlank() } ?: "Custom product"
            // Without a spec, the group becomes a single generic tile line summing
            // totalPanelCount.
            val fixtureLines = spec?.fixtureCounts(groupWalls) { panelsOf(it) }
                ?: listOf("Custom LED Tile" to groupWalls.sumOf { it.totalPanelCount })
            for ((productName, count) in fixtureLines) {
                if (count > 0) {
                    // Spare: 5%, at least 2 tiles
                    val spare = maxOf(2, ceil(count * 0.05).toInt())
                    // Custom fixture lines carry no case count.
                    item(productName, GearItem.GearCategory.FIXTURES, count, spare, 0, note).also(items::add)
                }
            }
        }

        // ── Projector gear ─────────────────────────────────────────────────────
        // Real projectors and TV / flat-panel displays are counted separately,
        // each split into HD and 4K.
        fun hd(ws: List<ScreenWall>): Int = ws.count { it.projectorSpec?.isFourK != true }
        // Walls with no projectorSpec, or whose isFourK is not true, count as HD in hd, so each
        // wall lands in exactly one of the HD and 4K counts.
        fun fourK(ws: List<ScreenWall>): Int = ws.count { it.projectorSpec?.isFourK == true }

        val projWalls = walls.filter { it.product == ProductType.PROJECTOR }
        // A projector wall without a spec counts as a real projector, not a TV.
        val realProj = projWalls.filter { it.projectorSpec?.displayType != DisplayType.TV_MONITOR }
        val tvWalls = projWalls.filter { it.projectorSpec?.displayType == DisplayType.TV_MONITOR }
        // HD and 4K counts are taken separately for real projectors and for TVs.
        val hdCount = hd(realProj); val fkCount = fourK(realProj)
        if (hdCount > 0) item("HD Projector", GearItem.GearCategory.FIXTURES, hdCount, notes = "720p / 1080p / WXGA / WUXGA / WQHD").also(items::add)
        if (fkCount > 0) item("4K Projector", GearItem.GearCategory.FIXTURES, fkCount, notes = "3840×2160 or DCI 4K").also(items::add)
        val tvHdCount = hd(tvWalls); val tvFkCount = fourK(tvWalls)
        if (tvHdCount > 0) item("HD TV / Monitor", GearItem.GearCategory.FIXTURES, tvHdCount, notes = "720p / 1080p / WXGA / WUXGA / WQHD · flat panel").also(items::add)
        if (tvFkCount > 0) item("4K TV / Monitor", GearItem.GearCategory.FIXTURES, tvFkCount, notes = "3840×2160 or DCI 4K · flat panel").also(items::add)

        // ── RIGGING_HANGING ────────────────────────────────────────────────────
        // ROE GP
        val gp2xH = twoWideBars(gpHanging + gpHHanging)
        val gp1xH = oneWideBars(gpHanging + gpHHanging)
        // Two-wide GP bars get 2 spares and pack 12 per case; single-wide bars pack 24 with no
        // spares.
        if (gp2xH > 0) item("ROE GP Hanging Bar (2W)", GearItem.GearCategory.RIGGING_HANGING, gp2xH, 2, cs(gp2xH, 12), "1m · 8.4 kg").also(items::add)
        if (gp1xH > 0) item("ROE GP Hanging Bar (1W)", GearItem.GearCategory.RIGGING_HANGING, gp1xH, 0, cs(gp1xH, 24), "0.5m · 5 kg").also(items::add)
        // Corner GP panels: one hanging bar / foot per column.
        val gpCHangingCols = gpCHanging.sumOf { topRiggedColumns(it) }
        // Corner walls use one combined bar or foot per top-rigged column instead of 2W/1W bars.
        if (gpCHangingCols > 0) item("ROE GP Hanging Bar / Foot (Corner)", GearItem.GearCategory.RIGGING_HANGING, gpCHangingCols, notes = "1 per column").also(items::add)
        // ROE CB
        val cb2xH = twoWideBars(cbHanging)
        // CB hangers follow the same run split: 1.2 m hangers per pair of columns and 0.6 m
        // hangers for odd runs.
        val cb1xH = oneWideBars(cbHanging)
        if (cb2xH > 0) item("ROE CB 1.2m Hanger", GearItem.GearCategory.RIGGING_HANGING, cb2xH, 2, cs(cb2xH, 12), "1.2m · 9 kg").also(items::add)
        if (cb1xH > 0) item("ROE CB .6m Hanger", GearItem.GearCategory.RIGGING_HANGING, cb1xH, 1, cs(cb1xH, 24), "0.6m · 4.5 kg").also(items::add)
        // ROE BO
        val bo2xH = twoWideBars(boHanging)
        // BO hanging bars carry no spares.
        val bo1xH = oneWideBars(boHanging)
        if (bo2xH > 0) item("ROE BO Hanging Bar (2W)", GearItem.GearCategory.RIGGING_HANGING, bo2xH, 0, cs(bo2xH, 12), "1m · 7.7 kg").also(items::add)
        if (bo1xH > 0) item("ROE BO Hanging Bar (1W)", GearItem.GearCategory.RIGGING_HANGING, bo1xH, 0, cs(bo1xH, 24), "0.5m · 5 kg").also(items::add)

        // ── RIGGING_FLOOR ──────────────────────────────────────────────────────
        // Corner GP panels on the floor: one bar / foot per column.
        val gpCFloorCols = gpCFloor.sumOf { bottomRiggedColumns(it) }
        // This shares its name with the hanging corner line but has a different category, so
        // mergeSameLines keeps the two apart.
        if (gpCFloorCols > 0) item("ROE GP Hanging Bar / Foot (Corner)", GearItem.GearCategory.RIGGING_FLOOR, gpCFloorCols, notes = "1 per column").also(items::add)
        // The floor section runs whenever any LED wall is floor-rigged, even if no wall belongs to
        // a family that has floor lines.
        if (floorScreenCount > 0) {
            // ROE GP Floor Bars
            val gp2xF = (gpFloor + gpHFloor).sumOf { bottomRiggedColumns(it) / 2 }
            // Each GP floor wall with an odd bottom-column count adds one 1W bar, so 5 columns
            // give two 2W bars and one 1W bar.
            val gp1xF = (gpFloor + gpHFloor).count { bottomRiggedColumns(it) % 2 != 0 }
            if (gp2xF > 0) item("ROE GP Base Bar (2W)", GearItem.GearCategory.RIGGING_FLOOR, gp2xF, notes = "1m · 8.7 kg").also(items::add)
            if (gp1xF > 0) item("ROE GP Base Bar (1W)", GearItem.GearCategory.RIGGING_FLOOR, gp1xF, notes = "0.5m · 5.4 kg").also(items::add)
            // ROE CB Floor Bars
            if (cbFloorBaseBars > 0) item("ROE CB Base Bar (1W)", GearItem.GearCategory.RIGGING_FLOOR, cbFloorBaseBars, notes = "0.6m · 4.8 kg").also(items::add)
            // ROE BO Floor Bars
            val bo2xF = boFloor.sumOf { bottomRiggedColumns(it) / 2 }
            // Same 2W and 1W split for BO floor walls.
            val bo1xF = boFloor.count { bottomRiggedColumns(it) % 2 != 0 }
            if (bo2xF > 0) item("ROE BO Base Bar (2W)", GearItem.GearCategory.RIGGING_FLOOR, bo2xF, notes = "1m · 11.9 kg").also(items::add)
            if (bo1xF > 0) item("ROE BO Base Bar (1W)", GearItem.GearCategory.RIGGING_FLOOR, bo1xF, notes = "0.5m · 7.7 kg").also(items::add)
            // Base and rear truss
            if (backTrussUsed > 0)      item("ROE Back (GP/BO) Base Truss", GearItem.GearCategory.RIGGING_FLOOR, backTrussUsed, notes = "Standard · 6.2 kg").also(items::add)
            // Covers only the base truss that back-truss stock cannot cover.
            if (universalTrussUsed > 0) item("ROE Universal Base Truss", GearItem.GearCategory.RIGGING_FLOOR, universalTrussUsed, notes = "For CB/BO/GP · 6.2 kg").also(items::add)
            // Rear truss, half-metre tops and bridges are summed over stackWalls, so only the four
            // floor families contribute.
            if (totalRearTruss1m > 0)   item("ROE 1M Rear Truss", GearItem.GearCategory.RIGGING_FLOOR, totalRearTruss1m, notes = "Standard · 4.6 kg").also(items::add)
            if (totalRearTrussHalf > 0) item("ROE 0.5M Rear Truss", GearItem.GearCategory.RIGGING_FLOOR, totalRearTrussHalf, notes = "Tops off a height that ends on a half metre · 3.0 kg").also(items::add)
            if (totalRearBridges > 0)   item("ROE Rear Bridge", GearItem.GearCategory.RIGGING_FLOOR, totalRearBridges, notes = "Every 1 m of panels (1.2 m CB), incl. the top · 1.0 kg").also(items::add)
            // CB panels need an adapter on the rear bridge.
            if (cbRearBridges > 0)      item("ROE Rear Bridge Adapter (CB)", GearItem.GearCategory.RIGGING_FLOOR, cbRearBridges, notes = "CB Only · 0.5 kg").also(items::add)
            // Lateral support tubes between neighbouring rear trusses, two swivel
            // couplers per tube.
            if (totalLateralTubes > 0) {
                // Tubes are sized per wall from floor base truss and stack height.
                item("Lateral Support Tube", GearItem.GearCategory.RIGGING_FLOOR, totalLateralTubes, notes = "Between neighbouring rear trusses, 4 m and taller (ROE) · ~truss spacing + 0.2 m").also(items::add)
                item("Swivel Coupler", GearItem.GearCategory.RIGGING_FLOOR, totalLateralTubes * 2, notes = "2 per lateral tube · 1.0 kg").also(items::add)
            }
            // 50lb Black LED Ballast Bags for floorBased screens
            val ballastWalls = (gpFloor + gpHFloor + cbFloor + boFloor)
            // Loads go through wallLoads, so members of a unified group each receive their share
            // of the group ballast and bag count.
            val loads = ballastWalls.map { wallLoads(it) }
            // Bags are summed from the per-wall rounded shares, so the line total equals the sum
            // of what each wall was allotted.
            val totalBags = loads.sumOf { it.ballastBags }
            val ballastLbs = loads.sumOf { it.ballastLbs }
            // Ballast pounds are rounded half-up for the note, and copied onto the item so merging
            // sums them.
            if (totalBags > 0) item("50lb Black LED bag", GearItem.GearCategory.RIGGING_FLOOR,
                totalBags, notes = "22.7 kg · ${ballastLbs.roundToInt()} lb ballast (indoor tipping check, even per base truss)").copy(ballastLbs = ballastLbs).also(items::add)
        }

        // ── CARBON_CONNECTORS ──────────────────────────────────────────────────
        val allCarbonWalls = cb + cb5 + cb8
        // Carbon3, Carbon 5 and Carbon 8 walls all use the same connector grid.
        if (allCarbonWalls.isNotEmpty()) {
            var flat4 = 0; var flat2 = 0; var curve4 = 0; var curve2 = 0
            for (wall in allCarbonWalls) {
                // Index order follows carbonConnectorCounts: flat4, flat2, curved4, curved2.
                val c = carbonConnectorCounts(wall)
                flat4 += c[0]; flat2 += c[1]; curve4 += c[2]; curve2 += c[3]
            }
            // Emits a connector line only for a positive count, with no spares or cases.
            fun conn(name: String, count: Int, notes: String) {
                if (count > 0) item(name, GearItem.GearCategory.CARBON_CONNECTORS, count, 0, 0, notes).also(items::add)
            }
            conn("ROE CB 4-way FLAT Connector", flat4, "Flat/interior · rigged end 4-way")
            conn("ROE CB 2-way FLAT Connector", flat2, "Flat seam free end + outer edges")
            conn("ROE CB 4-Way CURVE Connector", curve4, "Curved seam · interior + rigged end")
            conn("ROE CB 2-Way CURVE Connector", curve2, "Curved seam · free end")
        }

        // ── SIGNAL ─────────────────────────────────────────────────────────────
        

        // Generic LED processors
        val heliosGroups = groupsOf(ProcessorType.MEGAPIXEL_HELIOS)
        // Each group's units already include wiring figures and hand deltas.
        val totalHelios = heliosGroups.sumOf { getUnitsAfterAssignment(it) }
        // Manual processor gear is always counted as SX40 units.
        val totalSX40 = groupsOf(ProcessorType.BROMPTON_SX40).sumOf { getUnitsAfterAssignment(it) } + manualProcessorGear.processors
        val totalSQ200 = groupsOf(ProcessorType.BROMPTON_SQ200).sumOf { getUnitsAfterAssignment(it) }
        val totalM2B = groupsOf(ProcessorType.BROMPTON_M2B).sumOf { getUnitsAfterAssignment(it) }
        val totalS8 = groupsOf(ProcessorType.BROMPTON_S8).sumOf { getUnitsAfterAssignment(it) }
        val totalMCTRL4K = groupsOf(ProcessorType.NOVA_MCTRL4K).sumOf { getUnitsAfterAssignment(it) }
        val totalVX1000 = groupsOf(ProcessorType.NOVA_VX1000).sumOf { getUnitsAfterAssignment(it) }
        val totalVX4S = groupsOf(ProcessorType.NOVA_VX4S).sumOf { getUnitsAfterAssignment(it) }
        val totalMCTRL660 = groupsOf(ProcessorType.NOVA_MCTRL660_PRO).sumOf { getUnitsAfterAssignment(it) }
        val totalCLX4 = groupsOf(ProcessorType.COLORLIGHT_X4).sumOf { getUnitsAfterAssignment(it) }
        val totalCLX6 = groupsOf(ProcessorType.COLORLIGHT_X6).sumOf { getUnitsAfterAssignment(it) }
        val totalCLX16 = groupsOf(ProcessorType.COLORLIGHT_X16).sumOf { getUnitsAfterAssignment(it) }
        val totalCLX20 = groupsOf(ProcessorType.COLORLIGHT_X20).sumOf { getUnitsAfterAssignment(it) }
        val totalCLX26 = groupsOf(ProcessorType.COLORLIGHT_X26).sumOf { getUnitsAfterAssignment(it) }
        val totalCLX40 = groupsOf(ProcessorType.COLORLIGHT_X40).sumOf { getUnitsAfterAssignment(it) }

        // Distribution boxes
        val sq200Groups = groupsOf(ProcessorType.BROMPTON_SQ200)
        // XD boxes are shared by SX40 and SQ200 groups, and manual distribution boxes are added on
        // top.
        val totalXD = (groupsOf(ProcessorType.BROMPTON_SX40) + sq200Groups).sumOf { getBoxesAfterAssignment(it) } + manualProcessorGear.distributionBoxes
        // QD-S boxes scale with SQ200 units by qdsBoxesPerUnit.
        val totalQDS = sq200Groups.sumOf { getUnitsAfterAssignment(it) * ProcessorType.BROMPTON_SQ200.qdsBoxesPerUnit }

        // Novastar MX processors
        val mx40Groups = groupsOf(ProcessorType.NOVA_MX40)
        // Groups are kept per MX model so the MX40 note can inspect its groups' port mode.
        val mx20Groups = groupsOf(ProcessorType.NOVA_MX20)
        val mx30Groups = groupsOf(ProcessorType.NOVA_MX30)
        val totalMX20 = mx20Groups.sumOf { getUnitsAfterAssignment(it) }
        val totalMX30 = mx30Groups.sumOf { getUnitsAfterAssignment(it) }
        val totalMX40 = mx40Groups.sumOf { getUnitsAfterAssignment(it) }
        val totalKC40 = groupsOf(ProcessorType.NOVA_KC40).sumOf { getUnitsAfterAssignment(it) }
        val totalKU20 = groupsOf(ProcessorType.NOVA_KU20).sumOf { getUnitsAfterAssignment(it) }
        val totalCX40 = groupsOf(ProcessorType.NOVA_CX40_PRO).sumOf { getUnitsAfterAssignment(it) }

        // MX Pro output cards per card type (only types in use)
        val mxProCards = ProcessorType.entries.filter { it.isMxProCard }
            .associateWith { t -> groupsOf(t).sumOf { getUnitsAfterAssignment(it) } }
            .filterValues { it > 0 }
        // H-series cards, counted per chassis and per card type
        val hCardGroups = ProcessorType.entries.filter { it.isHSeriesCard }.flatMap { groupsOf(it) }
        // H-series cards are grouped by the first wall's chassis, for chassis counts, and by
        // processor type, for card lines.
        val hCardsByChassis = hCardGroups
            .groupBy { it.walls.first().hChassis }
            .mapValues { (_, gs) -> gs.sumOf { getUnitsAfterAssignment(it) } }
            .filterValues { it > 0 }
        val hCardsByType = hCardGroups
            .groupBy { it.walls.first().processorType }
            .mapValues { (_, gs) -> gs.sumOf { getUnitsAfterAssignment(it) } }
            .filterValues { it > 0 }
        // Chassis per name = ceil(output cards / cards a chassis holds)
        val mxProChassisByName = mxProCards.entries
            .groupBy { it.key.chassisName!! }
            .mapValues { (_, es) ->
                val perChassis = es.first().key.cardsPerChassis!!
                // Card types sharing a chassis name share chassis: 25 cards at 8 per chassis give
                // ceil(25 / 8) = 4 chassis.
                ceil(es.sumOf { it.value }.toDouble() / perChassis).toInt()
            }
        // Each H chassis count is the card total divided by that chassis's outputCards, rounded
        // up.
        val hChassisCount = hCardsByChassis.mapValues { ceil(it.value.toDouble() / it.key.outputCards).toInt() }

        // MX walls using CVT fiber boxes, grouped by box and fiber type
        val mxOpticalWalls = ledGroups
            .flatMap { it.walls }
            .filter { !it.isEmpty && it.mxUsesCvt }
        // Walls are grouped by box and fiber pair, so each combination gets its own box and fiber
        // lines.
        val cvtByKind = mxOpticalWalls.groupBy { Pair(it.cvtBox, it.mxFiber) }

        // Emit processor line items
        val totalProcessors = totalSX40 + totalSQ200 + totalM2B + totalS8 + totalMCTRL4K + totalVX1000 + totalVX4S + totalMCTRL660 + totalCLX4 + totalCLX6 + totalCLX16 + totalCLX20 + totalCLX26 + totalCLX40 + totalHelios + totalMX20 + totalMX30 + totalMX40 + totalKC40 + totalKU20 + totalCX40 + mxProChassisByName.values.sum() + hChassisCount.values.sum()
        // SX40 units get one spare, and the case count equals the unit count.
        if (totalSX40 > 0) item("Brompton Tessera SX40 Processor", GearItem.GearCategory.SIGNAL, totalSX40, 1, totalSX40, "4×10GbE outputs → XD boxes").also(items::add)
        if (totalSQ200 > 0) item("Brompton Tessera SQ200 Processor", GearItem.GearCategory.SIGNAL, totalSQ200, 1, totalSQ200, "2×100G QSFP28 → 2 QD-S → XD boxes · 36M px").also(items::add)
        if (totalM2B > 0)  item("Brompton Tessera M2B Processor", GearItem.GearCategory.SIGNAL, totalM2B, 0, 0, "4×1GbE direct · 1080p · Legacy").also(items::add)
        if (totalS8 > 0)   item("Brompton Tessera S8 Processor", GearItem.GearCategory.SIGNAL, totalS8, 0, 0, "8×1GbE direct · 4K · 4.5M px").also(items::add)
        // XD boxes carry 2 spares and pack 4 per case.
        if (totalXD > 0)   item("Brompton Tessera XD Distribution Unit", GearItem.GearCategory.SIGNAL, totalXD, 2, cs(totalXD, 4), "10 ports/box · 1GbE RJ45").also(items::add)
        if (totalQDS > 0)  item("Brompton QD-S Distribution Unit", GearItem.GearCategory.SIGNAL, totalQDS, 2, cs(totalQDS, 4), "12×10G SFP+ · 2 per SQ200 · needs 1×100G QSFP28 run each").also(items::add)
        if (totalMCTRL4K > 0) item("Novastar MCTRL4K Processor", GearItem.GearCategory.SIGNAL, totalMCTRL4K, 0, 0, "16×1GbE · 8.8M px").also(items::add)
        if (totalVX1000 > 0)  item("Novastar VX1000 Video Controller", GearItem.GearCategory.SIGNAL, totalVX1000, 0, 0, "10×1GbE · 4.65M px").also(items::add)
        if (totalVX4S > 0)    item("Novastar VX4S Processor (Legacy)", GearItem.GearCategory.SIGNAL, totalVX4S, 0, 0, "4×1GbE · Legacy").also(items::add)
        if (totalMCTRL660 > 0) item("Novastar MCTRL660 Pro Processor", GearItem.GearCategory.SIGNAL, totalMCTRL660, 0, 0, "6×1GbE · 2.3M px").also(items::add)
        if (totalCLX4 > 0)  item("Colorlight X4 Processor", GearItem.GearCategory.SIGNAL, totalCLX4, 0, 0, "4×1GbE · 8-bit").also(items::add)
        if (totalCLX6 > 0)  item("Colorlight X6 Processor", GearItem.GearCategory.SIGNAL, totalCLX6, 0, 0, "6×1GbE · 8-bit · 3.9M px").also(items::add)
        if (totalCLX16 > 0) item("Colorlight X16 Processor", GearItem.GearCategory.SIGNAL, totalCLX16, 0, 0, "16×1GbE · 8-bit").also(items::add)
        if (totalCLX20 > 0) item("Colorlight X20 Processor", GearItem.GearCategory.SIGNAL, totalCLX20, 0, 0, "20×1GbE · 8-bit").also(items::add)
        if (totalCLX26 > 0) item("Colorlight X26 Processor", GearItem.GearCategory.SIGNAL, totalCLX26, 0, 0, "26×1GbE · 8-bit").also(items::add)
        if (totalCLX40 > 0) item("Colorlight X40 Processor", GearItem.GearCategory.SIGNAL, totalCLX40, 0, 0, "40×1GbE · 8-bit").also(items::add)
        if (totalMX20 > 0) item("Novastar MX20 Controller", GearItem.GearCategory.SIGNAL, totalMX20, 0, 0, "6×1GbE · 3.9M px").also(items::add)
        if (totalMX30 > 0) item("Novastar MX30 Controller", GearItem.GearCategory.SIGNAL, totalMX30, 0, 0, "10×1GbE · 6.5M px").also(items::add)
        if (totalMX40 > 0) {
            // The note mentions 40-port use if any MX40 group's lead wall is in forty-port mode.
            val forty = mx40Groups.any { it.walls.firstOrNull()?.mxPortMode == MXPortMode.FORTY_PORT }
            item("Novastar MX40 Pro Controller", GearItem.GearCategory.SIGNAL, totalMX40, 0, 0, if (forty) "20/40×1GbE · 9M px" else "20×1GbE · 9M px").also(items::add)
        }
        if (totalKC40 > 0) item("Novastar KC40 Controller", GearItem.GearCategory.SIGNAL, totalKC40, 0, 0, "20×1GbE · 9M px").also(items::add)

        if (totalKU20 > 0) item("Novastar KU20 Controller", GearItem.GearCategory.SIGNAL, totalKU20, 0, 0, "6×1GbE · 3.9M px").also(items::add)

        if (totalCX40 > 0) item("Novastar CX40 Pro Controller", GearItem.GearCategory.SIGNAL, totalCX40, 0, 0, "6×5G · 9M px").also(items::add)

        

        // MX Pro chassis
        for ((chassisName, chassis) in mxProChassisByName) {
            // Slot count comes from the first card type with this chassis name, which is the same
            // source as the per-chassis figure above.
            val slots = mxProCards.keys.first { it.chassisName == chassisName }.cardsPerChassis
            item("Novastar $chassisName Controller", GearItem.GearCategory.SIGNAL, chassis, 0, 0, "$slots output card slots").also(items::add)
        }

        

        // Card types sharing an output card name merge into one line, and the note follows the
        // first type's isFiveGig flag.
        val mxCardGroups = mxProCards.entries.groupBy { it.key.outputCardName!! }
        for ((cardName, es) in mxCardGroups) {
            val five = es.first().key.isFiveGig
            item("Novastar $cardName", GearItem.GearCategory.SIGNAL, es.sumOf { it.value }, 0, 0,
                if (five) "1×40G OPT → CVT8-5G · 8×5G · 17.69M px"
                else "4×10G OPT → CVT10 · 40×1GbE · 17.69M px").also(items::add)
        }


        for ((chassis, count) in hChassisCount) {
            item("Novastar ${chassis.rawValue} Video Wall Splicer", GearItem.GearCategory.SIGNAL, count, 0, 0, "${chassis.outputCards} output cards · ${chassis.rackUnits}U").also(items::add)
        }
        for ((type, cards) in hCardsByType) {
            // Integer division then /10.0 truncates to one decimal: 8,847,360 pixels give 88 /
            // 10.0 = 8.8M px.
            item("Novastar ${type.outputCardName}", GearItem.GearCategory.SIGNAL, cards, 0, 0, "${type.portsPerUnit} ports · ${type.maxTotalPixels / 100_000 / 10.0}M px").also(items::add)
        }

        // MX OPT → CVT fiber boxes and their fibers
        for ((kind, kindWalls) in cvtByKind) {
            val (box, fiber) = kind
            // Box and fiber counts are summed from each wall in the kind group.
            val boxes = kindWalls.sumOf { it.cvtBoxesNeeded }
            val fibers = kindWalls.sumOf { it.cvtFiberRunsNeeded }
            if (boxes > 0) item("Novastar ${box.displayName(fiber)} Fiber Box", GearItem.GearCategory.SIGNAL, boxes, 0, 0, "${box.watts.toInt()}W · ${box.usablePortsPerOpt}×${box.portSpeedLabel} per OPT · MX optical breakout").also(items::add)
            if (fibers > 0) item(box.fiberCableName(fiber), GearItem.GearCategory.SIGNAL, fibers, 1, notes = "MX OPT → ${box.rawValue} · 1 per optical feed").also(items::add)
        }

        if (totalHelios > 0) {
            // Helios switch counts come from the group box counts, including hand deltas.
            val totalHeliosSwitches = heliosGroups.sumOf { getBoxesAfterAssignment(it) }
            var totalHeliosPorts = 0.0
            for (group in heliosGroups) {
                // Each group's ports are rounded half-up before summing, so 9.5 ports count as 10.
                totalHeliosPorts += (group.walls.firstOrNull()?.portsFromWiring ?: group.walls.mapNotNull { it.portsNeeded }.sum().toDouble()).roundToInt().toDouble()
            }
            // The note pluralises "switch" unless exactly one switch is used.
            item("Megapixel VR Helios Processor", GearItem.GearCategory.SIGNAL, totalHelios, 0, 0, "${totalHeliosPorts.toInt()}×1GbE/2.5GbE → $totalHeliosSwitches network switch${if (totalHeliosSwitches == 1) "" else "es"} · 35M px").also(items::add)
            if (totalHeliosSwitches > 0) {
                item("Megapixel VR Helios Network Switch", GearItem.GearCategory.SIGNAL, totalHeliosSwitches, 0, 0, "${totalHeliosPorts.toInt()} ports across $totalHeliosSwitches switch${if (totalHeliosSwitches == 1) "" else "es"}").also(items::add)
            }
            // Helios → switch fiber: single-mode LC under ETS mode, generic LC otherwise
            val heliosFiberName = if (isEtsMode) {
                "10GbE LC Single Mode Fiber Cable (Helios to Switch)"
            } else {
                "LC Fiber Cable"
            }
            // One fiber per switch, with 2 spares.
            item(heliosFiberName, GearItem.GearCategory.SIGNAL, totalHeliosSwitches, 2, notes = "Helios → switch · 1 per switch").also(items::add)
        }
        // The spare equals the quantity, which gives the two cables per unit stated in the note.
        if (totalProcessors > 0) item("6' HDMI Cable", GearItem.GearCategory.SIGNAL, totalProcessors, totalProcessors, notes = "Source → Processor input · 2 per unit").also(items::add)

        // ── ETHERCON_CABLES ────────────────────────────────────────────────────
        val gpEthercon = (gp + gpH).sumOf { panelJumpers(it) }

        // Column-major power routing follows the Ethercon jumper count;
        // otherwise two jumpers per horizontal seam in every row.
        val gpTrue1Jumpers = (gp + gpH).sumOf { wall ->
            if (wall.powerWiringRoutingMode.isColumnMajor) panelJumpers(wall)
            else 2 * (wall.widthPanels - 1) * wall.heightRows
        }
        // BO3 and BO2 tiles together size the BO Ethercon and TRUE1 jumpers.
        val boAllTotal = boTotal + bo2Total

        // Carbon (CB) Ethercon barrels + jumpers. Column-major walls: a join
        // between neighbouring columns on the top row is a barrel, on lower rows
        // a jumper, plus a barrel where a chain starts on the top row. Row-major
        // walls alternate barrels and jumpers along each chain, with one more
        // barrel when the wall is redundant and the panel count is odd.
        val carbonById = allCarbonWalls.associateBy { it.id.toString() }
        // Sets keyed by wall id, left column and row count each join once, even when several
        // assignments reach it.
        val cbBarrelJoins = HashSet<Triple<String, Int, Int>>()
        val cbJumperJoins = HashSet<Triple<String, Int, Int>>()
        val cbPortBarrels = HashSet<Triple<String, Int, Int>>()
        // Row-major chains are deduplicated by their whole panel set.
        val cbRowSeen = HashSet<Set<Triple<String, Int, Int>>>()
        var cbRowBarrels = 0; var cbRowJumpers = 0
        // Carbon walls reached by any assignment; the remaining carbon walls get the default
        // barrel layout below.
        val cbWired = HashSet<String>()
        // Every wall's signal wiring is scanned, because a chain listed under one wall may run
        // over another wall's panels.
        for (w in walls) {
            for (a in (w.signalWiring?.assignments ?: emptyList())) {
                // A chain is attributed to the carbon wall of its first carbon panel, and
                // assignments that touch no carbon panel are skipped.
                val first = a.panelChain.firstOrNull { carbonById.containsKey(it.wallID.toString()) } ?: continue
                val wid = first.wallID.toString()
                val wall = carbonById[wid] ?: continue
                cbWired.add(wid)
                // Column-major chains add barrels and jumpers for horizontal joins; row-major
                // chains use the alternating count below.
                if (wall.wiringRoutingMode.isColumnMajor) {
                    a.panelChain.first().let {
                        // A chain whose very first panel is on this wall's top row needs a port
                        // barrel there.
                        if (it.wallID.toString() == wid && it.row == 0) cbPortBarrels.add(Triple(wid, it.col, 0))
                    }
                    // Worked example with (col, row) positions: a chain (0,0)→(0,1)→(1,1)→(1,0)
                    // has one horizontal join, on row 1, so it adds one jumper keyed (0, 1), plus
                    // the port barrel at (0, 0).
                    for (i in 0 until a.panelChain.size - 1) {
                        val x = a.panelChain[i]; val y = a.panelChain[i + 1]
                        if (x.wallID == y.wallID && x.wallID.toString() == wid &&
                            x.row == y.row && abs(x.col - y.col) == 1
                        ) {
                            val key = Triple(wid, minOf(x.col, y.col), x.row)
                            // Top-row joins become barrels and joins on lower rows become jumpers.
                            if (x.row == 0) cbBarrelJoins.add(key) else cbJumperJoins.add(key)
                        }
                    }
                } else {
                    // Only panels on the attributed wall are kept, as a set of positions.
                    val panels = a.panelChain
                        .filter { it.wallID.toString() == wid }
                        .map { Triple(wid, it.col, it.row) }
                        .toSet()
                    // Chains with fewer than two panels, or with an already-seen panel set, add
                    // nothing.
                    if (panels.size >= 2 && cbRowSeen.add(panels)) {
                        // Connections alternate barrel and jumper starting with a barrel: 5 panels
                        // give 4 connections, which are 2 barrels and 2 jumpers.
                        val conns = panels.size - 1
                        cbRowBarrels += (conns + 1) / 2
                        cbRowJumpers += conns / 2
                        // A redundant wall with an odd panel count adds one more barrel, so 5
                        // panels give 3 barrels.
                        if (wall.signalRedundant && panels.size % 2 == 1) cbRowBarrels += 1
                    }
                }
            }
        }
        // Carbon walls without signal wiring: one top barrel per column pair.
        for (wall in allCarbonWalls) if (!cbWired.contains(wall.id.toString())) {
            // Barrels go at even columns up to the second-to-last column, so both 4- and 5-column
            // walls get 2.
            for (c in 0 until wall.widthPanels - 1 step 2) cbBarrelJoins.add(Triple(wall.id.toString(), c, 0))
        }
        // Barrels combine top-row joins, port starts and row-major barrels.
        val cbBarrels = cbBarrelJoins.size + cbPortBarrels.size + cbRowBarrels
        val cbJumpers = cbJumperJoins.size + cbRowJumpers

        // CB barrels + CB jumpers
        if (cbBarrels > 0) item("Ethercon Barrel", GearItem.GearCategory.SIGNAL, cbBarrels, notes = "Carbon top-to-top + port-on-top").also(items::add)
        // Jumpers combine lower-row joins and row-major jumpers.
        if (cbJumpers > 0) item("1' Ethercon Jumper (CB)", GearItem.GearCategory.SIGNAL, cbJumpers, notes = "Carbon bottom-to-bottom").also(items::add)

        // One BO jumper per BO3 or BO2 tile.
        if (boAllTotal > 0)  item("1' Ethercon Jumper", GearItem.GearCategory.SIGNAL, boAllTotal, notes = "For BO · 1 per BO tile").also(items::add)
        // GP jumpers carry 20 spares.
        if (gpEthercon > 0) item("2' Ethercon Jumper (GP2)", GearItem.GearCategory.SIGNAL, gpEthercon, 20, notes = "For GP · tile-to-tile").also(items::add)

        // ── DISTRIBUTION_BOXES fiber demand ────────────────────────────────────
        // One fiber run per XD / QD-S box, two when the processor group is redundant.
        val xdGroups = groupsOf(ProcessorType.BROMPTON_SX40) + sq200Groups
        // Each box needs two fiber runs when its group's lead wall has processor redundancy, so 3
        // boxes then need 6.
        var xdFiberNeeded = 0
        for (group in xdGroups) {
            val boxes = getBoxesAfterAssignment(group)
            val redundantProc = group.walls.firstOrNull()?.processorRedundancy ?: false   
            xdFiberNeeded += boxes * if (redundantProc) 2 else 1
        }

        // Cables sized from stock under ETS mode, generic cables otherwise
        if (isEtsMode) {
            // isEtsMode is only true when stockLookup is non-null, so the !! holds.
            val lookup = stockLookup!!
            // Primary and redundant port counts (signal ports may be fractional)
            val primaryPorts = ceil(totalSignalPorts - redundantSignalPorts / 2.0).toInt()
            val redundantPorts = ceil(redundantSignalPorts / 2.0).toInt()

            // Primary runs use 33' Ethercon, redundant runs 50'; whatever the
            // stock can't cover falls back to 25' runs.
            val stock33 = lookup("33' Ethercon Cable (UNSHIELDED)") ?: Int.MAX_VALUE
            // When the lookup has no stock figure for a length, its stock is treated as unlimited.
            val stock50 = lookup("50' Ethercon Cable (UNSHIELDED)") ?: Int.MAX_VALUE
            val ethercon33 = minOf(primaryPorts, stock33)
            val ethercon50 = minOf(redundantPorts, stock50)
            // Runs the stock can't cover fall to 25' cables: 40 primary ports with 30 of 33' stock
            // give 30 of 33' and 10 of 25'.
            val ethercon25 = maxOf(0, primaryPorts - stock33) + maxOf(0, redundantPorts - stock50)
            if (ethercon33 > 0) item("33' Ethercon Cable (UNSHIELDED)", GearItem.GearCategory.SIGNAL, ethercon33, 10, notes = "1 per port · primary run").also(items::add)
            if (ethercon50 > 0) item("50' Ethercon Cable (UNSHIELDED)", GearItem.GearCategory.SIGNAL, ethercon50, 10, notes = "1 per port · redundant run").also(items::add)
            if (ethercon25 > 0) item("25' Ethercon Cable (UNSHIELDED)", GearItem.GearCategory.SIGNAL, ethercon25, 5, notes = "Overflow from 33'/50' runs").also(items::add)

            // XD fibers · SX40 / QD-S → XDs: 250' runs up to one per XD box, then 100' stock, then 500' OpticalCON DUO
            if (xdFiberNeeded > 0) {
                // Cascade: 250' runs are capped by the XD box count, not by stock, and the rest go
                // to 100' stock and then to 500' reels.
                val stock100 = lookup("100' 4 Ch LC Single Mode Fiber Cable") ?: Int.MAX_VALUE
                val stock500 = lookup("500' OpticalCON DUO Singlemode Fiber Tactical Cable w/Reel") ?: Int.MAX_VALUE
                val used250 = minOf(xdFiberNeeded, totalXD)
                val overflow100 = maxOf(0, xdFiberNeeded - used250)
                val used100 = minOf(overflow100, stock100)
                val overflow500 = maxOf(0, overflow100 - stock100)
                // Example: 12 runs, 6 XD boxes and 4 in 100' stock give 6 of 250', 4 of 100' and 2
                // of 500'.
                val used500 = minOf(overflow500, stock500)
                if (used250 > 0) item("250' 4 Ch LC Single Mode Fiber Cable", GearItem.GearCategory.SIGNAL, used250, 1, notes = "SX40 / QD-S → XD · 1 per box").also(items::add)
                if (used100 > 0) item("100' 4 Ch LC Single Mode Fiber Cable", GearItem.GearCategory.SIGNAL, used100, 2, notes = "SX40 / QD-S → XD · overflow from 250' (redundant proc)").also(items::add)
                if (used500 > 0) item("500' OpticalCON DUO Singlemode Fiber Tactical Cable w/Reel", GearItem.GearCategory.SIGNAL, used500, 1, notes = "SX40 / QD-S → XD · overflow from 100'").also(items::add)
            }
        } else {
            // 1GbE cable per signal port, 2.5GbE cable per Helios 2.5GbE port
            val ports25 = helios25Ports
            // Helios 2.5 GbE ports are counted apart from 1 GbE ports: 12.5 ports with 4 on Helios
            // 2.5 GbE give 9 of 1 GbE and 4 of 2.5 GbE.
            val total25 = ceil(ports25).toInt()
            val total1g = ceil(totalSignalPorts - ports25).toInt()
            if (total1g > 0)  item("1GbE Ethernet Cable", GearItem.GearCategory.SIGNAL, total1g, 5, notes = "1 per signal port").also(items::add)
            if (total25 > 0)  item("2.5GbE Ethernet Cable", GearItem.GearCategory.SIGNAL, total25, 5, notes = "1 per Helios 2.5GbE port").also(items::add)

            // LC fiber: SX40/QD-S → XD
            if (xdFiberNeeded > 0) item("LC Fiber Cable", GearItem.GearCategory.SIGNAL, xdFiberNeeded, 1, notes = "SX40 / QD-S → XD · 1 per box").also(items::add)

            // 100G QSFP28 cables, SQ200 → QD-S distribution boxes (1 per box)
            if (totalQDS > 0) item("100G QSFP28 Cable", GearItem.GearCategory.SIGNAL, totalQDS, 1, notes = "SQ200 → QD-S · 1 per box").also(items::add)
        }

        // ── TRUE1 run jumpers ──────────────────────────────────────────────────
        if (boAllTotal > 0) item("1' TRUE1 Jumper (BO)", GearItem.GearCategory.POWER, boAllTotal, notes = "For BO · 1 per BO tile").also(items::add)
        // GP TRUE1 jumpers carry 20 spares.
        if (gpTrue1Jumpers > 0) item("2' TRUE1 Jumper (GP2)", GearItem.GearCategory.POWER, gpTrue1Jumpers, 20, notes = "For GP · tile-to-tile").also(items::add)

        // ── POWER_PLUGS ────────────────────────────────────────────────────────
        val allPowerCircuits = ledGroups.flatMap { group ->
            val wall = group.walls.firstOrNull()
            // Only the first wall's power wiring is read for each group.
            val distros = wall?.powerWiring?.distros
            if (distros != null) {
                distros.flatMap { distro -> distro.socapexOutputs.flatMap { out -> out.circuits } }
            } else {
                emptyList()
            }
        }
        
        // A circuit needs a Y-cable when at least two of its branches are non-empty.
        val yCableCount = allPowerCircuits.count { (it.yCableBranches?.count { b -> b.isNotEmpty() } ?: 0) >= 2 }
        // Without wired Y-cables, one 2fer is listed per two columns of each LED wall, so a
        // 7-column wall gets 3.
        val true1_2fer = if (yCableCount > 0) yCableCount else ledWalls.sumOf { it.widthPanels / 2 }
        if (true1_2fer > 0) {
            val notes = if (yCableCount > 0) "Y-cable power chaining splitters" else "1 per 2 columns"
            item("TRUE1 2fer (LED)", GearItem.GearCategory.POWER, true1_2fer, notes = notes).also(items::add)
        }
        if (ledWalls.isNotEmpty()) {
            // One distro plus one per full 400 A, so 250 A gives 1 and 400 A gives 2.
            val distroCount = 1 + (totalPowerAmps / 400.0).toInt()
            item("Distro 48ch 400A LED", GearItem.GearCategory.POWER, distroCount, notes = "400A SOCAx8").also(items::add)
        }

        // ── POWER_PLUGS Socapex breakouts ──────────────────────────────────────
        var socapexBreakout = 0
        // Wired groups count socapex outputs that serve panels; unwired groups take one run per
        // six columns, so 14 columns give 3.
        for (group in ledGroups) {
            val wall = group.walls.firstOrNull()
            val distros = wall?.powerWiring?.distros
            socapexBreakout += if (distros != null) {
                distros.flatMap { it.socapexOutputs }.count { it.totalPanels > 0 }
            } else {
                ceil(group.walls.sumOf { it.widthPanels } / 6.0).toInt()
            }
        }
        if (socapexBreakout > 0) {
            // Breakouts and both multicable lengths use the same count with different spares.
            item("15' Socapex Breakout to NAC3FX-W TRUE1 (Female)", GearItem.GearCategory.POWER, socapexBreakout, 1, notes = "qty = ceil(cols/6)").also(items::add)
            item("50' Socapex 19 pin, 6-circuit, MultiCable, 208V/20A", GearItem.GearCategory.POWER, socapexBreakout, 2, notes = "qty = socapex breakouts").also(items::add)
            item("100' Socapex 19 pin, 6-circuit, MultiCable, 208V/20A", GearItem.GearCategory.POWER, socapexBreakout, 2, notes = "qty = socapex breakouts").also(items::add)
        }

        // ── GP2 CORNER BRACKETS ────────────────────────────────────────────────
        for ((name, entry) in gp2CornerBracketCounts()) {
            // Bracket lines follow the fixed map order, and zero quantities are skipped.
            if (entry.qty > 0) item(name, GearItem.GearCategory.RIGGING_HARDWARE, entry.qty, notes = entry.notes).also(items::add)
        }

        // ── ACCESSORIES ────────────────────────────────────────────────────────
        if (ledWalls.isNotEmpty()) item("DeWALT 3 x 360 Line Laser", GearItem.GearCategory.ACCESSORIES, 1, notes = "Always required").also(items::add)
        // Levels and mallets are capped at two, whatever the number of floor screens.
        if (floorScreenCount >= 1) {
            val q = minOf(floorScreenCount, 2)
            item("24\" Level", GearItem.GearCategory.ACCESSORIES, q).also(items::add)
            item("Dead-Blow Mallet ( LED Only )", GearItem.GearCategory.ACCESSORIES, q).also(items::add)
        }
        // One pad per base truss, counting back and universal truss together.
        if (totalBaseTrussUsed > 0) item("Square Wood Pad", GearItem.GearCategory.ACCESSORIES, totalBaseTrussUsed, notes = "1 per base truss").also(items::add)

        // ── SPECIAL_FIXTURES ──────────────────────────────────────────────────
        val sfCounts = mutableMapOf<String, Int>()
        // Special fixtures count only on walls with rounded corners, one per selected name per
        // wall.
        for (wall in walls) {
            if (wall.roundedCorners) {
                for (name in wall.selectedSpecialFixtures) {
                    sfCounts[name] = (sfCounts[name] ?: 0) + 1
                }
            }
        }
        // Names are sorted so the output order is stable.
        for (name in sfCounts.keys.sorted()) {
            item(name, GearItem.GearCategory.SPECIAL_FIXTURES, sfCounts[name]!!).also(items::add)
        }

        // ── Per-product extras (data-driven) ───────────────────────────────────
        items.addAll(ProductGearRules.gearItemsFor(walls))

        // Drop empty lines, merge lines sharing key, category and kit, then
        // number them in order.
        return mergeSameLines(items.filter { it.total > 0 })
            .mapIndexed { idx, gi -> gi.also { it.insertionOrder = idx } }
    }

    /** Merges items sharing key, category and kit: quantities, spares, cases,
     *  weight and ballast are summed; distinct non-blank notes are joined in order. */
    private fun mergeSameLines(items: List<GearItem>): List<GearItem> {
        // Insertion order of first occurrence is kept, so merged lines stay where their first copy
        // appeared.
        val merged = LinkedHashMap<Triple<*, *, *>, GearItem>()
        for (gi in items) {
            // Lines merge only when key, category and kit all match; the same name in two
            // categories stays separate.
            val k = Triple(gi.key, gi.category, gi.kitOf)
            val prev = merged[k]
            if (prev == null) {
                merged[k] = gi
            } else {
                // Notes "A" and "A" merge to "A", and "A" and "B" merge to "A · B".
                val combinedNotes = listOf(prev.notes, gi.notes)
                    .filter { it.isNotBlank() }
                    .distinct()
                    .joinToString(" · ")
                merged[k] = prev.copy(
                    calculated = prev.calculated + gi.calculated,
                    spare = prev.spare + gi.spare,
                    casesNeeded = prev.casesNeeded + gi.casesNeeded,
                    notes = combinedNotes,
                    weightLbs = prev.weightLbs + gi.weightLbs,
                    ballastLbs = prev.ballastLbs + gi.ballastLbs,
                )
            }
        }
        // Returns one line per distinct key in first-seen order.
        return merged.values.toList()
    }


    /**
     * Snapshots every walls-derived fact — per-wall and project-wide — as
     * plain numbers and labels, counting only non-empty walls.
     */
    fun facts(): ProjectFacts {
        // Empty walls are skipped, so they appear in no per-wall fact and no project total.
        val wallFacts = walls
            .filter { !it.isEmpty }
            .map { w ->
                val led = !w.isProjector
                // Projector walls report no tiles and no rigged columns.
                WallFacts(
                    wallId = w.id.toString(),
                    name = w.name,
                    productKey = GearTraits.productKey(w),
                    productName = GearTraits.productName(w),
                    traits = GearTraits.of(w),
                    isProjector = w.isProjector,
                    hanging = w.rigging == RiggingMethod.HANGING,
                    tilesFull = if (led) w.fullTileCount else 0,
                    tilesHalf = if (led) w.halfTileCount else 0,
                    columns = w.widthPanels,
                    rows = w.heightRows,
                    hangingColumns = if (led && w.rigging == RiggingMethod.HANGING) topRiggedColumns(w) else 0,
                    stackedColumns = if (led && w.rigging == RiggingMethod.FLOOR) bottomRiggedColumns(w) else 0,
                    widthM = w.widthPanels * w.panelWidthMM / 1000.0,
                    weightLbs = w.weightLbs ?: 0.0,
                    watts = w.powerWatts ?: 0.0,
                )
            }

        // LinkedHashMap keeps keys in the order they are added below.
        val v = LinkedHashMap<String, Double>()
        // Project totals below cover LED walls only.
        val led = wallFacts.filter { !it.isProjector }

        // ── Screen / structure / rigging ────────────────────────────────
        v["tiles"] = led.sumOf { it.tiles }.toDouble()
        v["tiles_full"] = led.sumOf { it.tilesFull }.toDouble()
        v["tiles_half"] = led.sumOf { it.tilesHalf }.toDouble()
        v["columns"] = led.sumOf { it.columns }.toDouble()
        v["rows"] = led.sumOf { it.rows }.toDouble()
        v["hanging_columns"] = led.sumOf { it.hangingColumns }.toDouble()
        v["stacked_columns"] = led.sumOf { it.stackedColumns }.toDouble()
        v["screens"] = led.size.toDouble()
        v["hanging_screens"] = led.count { it.hanging }.toDouble()
        // Any non-hanging LED wall counts as a floor screen here.
        v["floor_screens"] = led.count { !it.hanging }.toDouble()
        v["width_m"] = led.sumOf { it.widthM }
        v["weight_lbs"] = led.sumOf { it.weightLbs }

        // ── Video processing ────────────────────────────────────────────
        // Rounded up so a fractional port demand counts as a whole port.
        v["signal_ports"] = ceil(totalSignalPorts)
        v["data_ports"] = ceil(totalSignalPorts - redundantSignalPorts / 2.0)
        v["backup_ports"] = ceil(redundantSignalPorts / 2.0)

        // Per-model totals plus a per-manufacturer total.
        var processors = 0
        // Every processor type, including card types, adds its units under a per-model key and a
        // per-manufacturer key; card groups count as cards here, not as chassis as in calculate.
        for (type in ProcessorType.entries) {
            val n = groupsOf(type).sumOf { getUnitsAfterAssignment(it) } +
                (if (type == ProcessorType.BROMPTON_SX40) manualProcessorGear.processors else 0)
            if (n > 0) {
                processors += n
                v["processors:${type.serialName}"] = n.toDouble()
                v["processors:${type.manufacturer}"] = (v["processors:${type.manufacturer}"] ?: 0.0) + n
            }
        }
        v["processors"] = processors.toDouble()

        // ── Network boxes ───────────────────────────────────────────────
        val sq200 = groupsOf(ProcessorType.BROMPTON_SQ200)
        // Box counts mirror calculate: SX40 and SQ200 groups plus manual boxes.
        val xdBoxes = (groupsOf(ProcessorType.BROMPTON_SX40) + sq200).sumOf { getBoxesAfterAssignment(it) } +
            manualProcessorGear.distributionBoxes
        val qds = sq200.sumOf { getUnitsAfterAssignment(it) * ProcessorType.BROMPTON_SQ200.qdsBoxesPerUnit }
        val heliosSwitches = groupsOf(ProcessorType.MEGAPIXEL_HELIOS).sumOf { getBoxesAfterAssignment(it) }
        val cvtBoxes = ledGroups.flatMap { it.walls }
            .filter { !it.isEmpty && it.mxUsesCvt }
            .sumOf { it.cvtBoxesNeeded }
        v["xd_boxes"] = xdBoxes.toDouble()
        v["qds_boxes"] = qds.toDouble()
        v["helios_switches"] = heliosSwitches.toDouble()
        v["cvt_boxes"] = cvtBoxes.toDouble()
        // The network box total sums XD, QD-S, Helios switch and CVT box counts.
        v["network_boxes"] = (xdBoxes + qds + heliosSwitches + cvtBoxes).toDouble()

        // ── Fiber ───────────────────────────────────────────────────────
        // Redundant groups need two fiber runs per box.
        val fiberRuns = (groupsOf(ProcessorType.BROMPTON_SX40) + sq200).sumOf { g ->
            val base = g.walls.firstOrNull()
            getBoxesAfterAssignment(g) * (if (base?.processorRedundancy == true) 2 else 1)
        }
        v["fiber_runs"] = fiberRuns.toDouble()

        // ── Power / Y-taps ──────────────────────────────────────────────
        val circuits = ledGroups.flatMap { g ->
            val base = g.walls.firstOrNull()
            // Only the first wall's power wiring is read for each group.
            base?.powerWiring?.distros?.flatMap { d -> d.socapexOutputs.flatMap { o -> o.circuits } } ?: emptyList()
        }
        // Circuits with an empty panel chain are not counted.
        v["power_circuits"] = circuits.count { it.panelChain.isNotEmpty() }.toDouble()
        // Legs per circuit are its non-empty Y branches. Example: legs [3, 2, 0] give y_circuits
        // 2, y_legs_2 1, y_legs_3 1 and y_extra_legs 1.
        val legCounts = circuits.map { c -> c.yCableBranches?.count { it.isNotEmpty() } ?: 0 }
        v["y_circuits"] = legCounts.count { it >= 2 }.toDouble()
        for (n in 2..8) v["y_legs_$n"] = legCounts.count { it == n }.toDouble()
        v["y_legs_more"] = legCounts.count { it > 8 }.toDouble()
        v["y_extra_legs"] = legCounts.filter { it >= 2 }.sumOf { it - 2 }.toDouble()
        // Same socapex rule as calculate: wired outputs with panels, else ceil(columns / 6).
        val socapexRuns = ledGroups.sumOf { group ->
            val base = group.walls.firstOrNull()
            base?.powerWiring?.distros?.let { distros ->
                distros.flatMap { it.socapexOutputs }.count { it.totalPanels > 0 }
            } ?: ceil(group.walls.sumOf { it.widthPanels } / 6.0).toInt()
        }
        v["socapex_runs"] = socapexRuns.toDouble()
        v["total_amps"] = totalPowerAmps
        v["total_kw"] = totalPowerWatts / 1000.0
        // No distros without LED walls; otherwise the same formula as calculate.
        v["distros"] = if (ledWalls.isEmpty()) 0.0 else 1.0 + (totalPowerAmps / 400.0).toInt()

        // ── Lateral support ─────────────────────────────────────────────
        // Each lateral pipe covers 12 ft; the epsilon keeps exact multiples
        // from rounding up to an extra pipe.
        v["lateral_tubes"] = totalLateralTubes.toDouble()
        // Counts the base truss of walls that need lateral tubes.
        v["lateral_trusses"] = stackWalls.sumOf { w -> if (lateralTubes(w) > 0) floorBaseTruss(w) else 0 }.toDouble()
        v["lateral_span_ft"] = stackWalls.sumOf { lateralSpanFt(it) }
        // Rounded per wall: 11.48 ft gives 1 pipe and 24 ft gives 2.
        v["lateral_pipes_12ft"] = stackWalls.sumOf { ceil(lateralSpanFt(it) / 12.0 - 1e-6) }

        // The values map is passed along with the per-wall facts.
        return ProjectFacts(wallFacts, v)
    }


    /**
     * Evaluates the gear templates and calculates quantities based on the current walls.
     *
     * @param templates The current list of GearTemplates
     * @param totalAmps Total amperage used to size the SOCAPEX distros
     */
    fun evaluateTemplates(
        templates: List<GearTemplate>,
        totalAmps: Double = 0.0,
        totalSocapexCables: Int = 0,
        useMetric: Boolean = false,
    ): List<GearItem> {
        // With no walls at all, nothing is returned, not even product-rule or custom lines.
        if (walls.isEmpty()) return emptyList()

        // Projectors count their full grid and LED walls their total panel count.
        val panelCount = walls.sumOf { if (it.isProjector) it.widthPanels * it.heightRows else it.totalPanelCount }
        // Counts every wall, including projectors and empty walls.
        val screenCount = walls.size
        val totalRows = walls.sumOf { it.heightRows }
        val totalCols = walls.sumOf { it.widthPanels }
        // Columns rigged from the top vs the bottom of each wall.
        val hangingCols = walls.filter { it.rigging == RiggingMethod.HANGING && !it.isProjector }.sumOf { topRiggedColumns(it) }
        // Floor columns use bottom-rigged columns, so columns stacked on another screen are
        // excluded.
        val floorCols   = walls.filter { it.rigging == RiggingMethod.FLOOR && !it.isProjector }.sumOf { bottomRiggedColumns(it) }
        val totalWatts = walls.mapNotNull { it.powerWatts }.sum()
        val projectorCount = walls.filter { it.isProjector }.sumOf { it.widthPanels * it.heightRows }
        val carbonProducts = setOf(ProductType.CARBON3, ProductType.ROE_CARBON5, ProductType.ROE_CARBON8)
        val nonCarbonPanels = walls.filter { !it.isProjector && it.product !in carbonProducts }.sumOf { it.totalPanelCount }
        // Counts LED screens driven by S8 processors.
        val s8Screens = walls.count { !it.isProjector && it.processorType == ProcessorType.BROMPTON_S8 }


        // SOCAPEX distros: fill 400 A first, then 200 A, then 100 A (each loaded to 80%)
        val socapexCombo = mutableMapOf(400 to 0, 200 to 0, 100 to 0)
        // Distro sizes are filled only when amps are positive and some template asks for them.
        if (totalAmps > 0) {
            if (templates.any { it.quantityMode == QuantityMode.SOCAPEX_DISTRO }) {
                var rem = totalAmps
                // Whole 400 A distros loaded to 320 A, then 200 A at 160 A, then 100 A at 80 A
                // rounded up. Example: 850 A gives 2 × 400, 1 × 200 and 1 × 100.
                socapexCombo[400] = (rem / 320).toInt()
                rem -= socapexCombo[400]!! * 320
                socapexCombo[200] = (rem / 160).toInt()
                rem -= socapexCombo[200]!! * 160
                socapexCombo[100] = if (rem > 0) ceil(rem / 80).toInt() else 0
            }
        }

        val resultItems = mutableListOf<GearItem>()
        // Templates keep their list index, which becomes insertionOrder.
        templates.forEachIndexed { idx, template ->
            val calculated = when (template.quantityMode) {
                // Rounded up: 37 panels at rate 0.25 gives ceil(9.25) = 10.
                QuantityMode.PER_PANEL -> ceil(panelCount * template.rate).toInt()
                QuantityMode.PER_SCREEN -> ceil(screenCount * template.rate).toInt()
                QuantityMode.PER_ROW -> ceil(totalRows * template.rate).toInt()
                QuantityMode.PER_COLUMN -> {
                    // Rigging templates use the side-specific column count;
                    // everything else uses the total columns.
                    val applicableCols = when (template.category) {
                        // Hanging rigging templates count only top-rigged columns.
                        GearItem.GearCategory.RIGGING_HANGING -> hangingCols
                        // Floor rigging templates count only bottom-rigged columns.
                        GearItem.GearCategory.RIGGING_FLOOR   -> floorCols
                        else -> totalCols
                    }
                    // Rounded up, like the other per-count modes.
                    ceil(applicableCols * template.rate).toInt()
                }
                // Zero or missing power yields zero.
                QuantityMode.PER_KILOWATT -> if (totalWatts > 0) ceil((totalWatts / 1000.0) * template.rate).toInt() else 0
                // Rate is truncated, so 2.9 gives 2.
                QuantityMode.FIXED -> template.rate.toInt()
                // A rate other than 400, 200 or 100 finds no entry and gives 0.
                QuantityMode.SOCAPEX_DISTRO -> {
                    // The template rate names the distro size (400, 200 or 100 A).
                    socapexCombo[template.rate.toInt()] ?: 0
                }
                // Passed through from the caller unchanged.
                QuantityMode.SOCAPEX_CABLE -> totalSocapexCables
                // A rate of zero or less falls back to a 1 m section.
                QuantityMode.PER_SCREEN_WIDTH -> {
                    // rate is the section length in metres; imperial plans round
                    // it to whole feet.
                    val metricM = if (template.rate > 0.0) template.rate else 1.0
                    // Imperial rounds the section to whole feet: 3.0 m is 9.84 ft, rounded to 10
                    // ft, which is 3.048 m.
                    val imperialM = (metricM * 3.28084).roundToInt() / 3.28084
                    val sectionM = if (useMetric) metricM else imperialM
                    val widthWalls = when (template.category) {
                        GearItem.GearCategory.RIGGING_HANGING, GearItem.GearCategory.RIGGING_HARDWARE ->
                            walls.filter { it.rigging == RiggingMethod.HANGING && !it.isProjector }
                        GearItem.GearCategory.RIGGING_FLOOR ->
                            walls.filter { it.rigging == RiggingMethod.FLOOR && !it.isProjector }
                        else -> walls.filter { !it.isProjector }
                    }
                    // Sections per wall are rounded up and summed: a 6 m wall with 3.048 m
                    // sections takes ceil(1.97) = 2.
                    widthWalls.sumOf { wall ->
                        ceil(wall.widthPanels * wall.panelWidthMM / 1000.0 / sectionM).toInt()
                    }
                }
                // The motor count covers both load and width.
                QuantityMode.CHAIN_MOTOR -> {
                    // rate is the most columns one motor may cover; each motor
                    // lifts up to 1500 lbs.
                    val maxLoadLbs = 1500.0
                    // Rate below 1 becomes 1, so width never divides by zero.
                    val maxColsPerMotor = max(1, template.rate.toInt())
                    // All hanging walls count, projectors included.
                    val hangingWalls = walls.filter { it.rigging == RiggingMethod.HANGING }
                    if (hangingWalls.isEmpty()) 0
                    else hangingWalls.sumOf { w ->
                        val fromWeight = w.weightLbs?.let { ceil(it / maxLoadLbs).toInt() } ?: 0
                        // Example: a 3200 lb wall of 10 columns at rate 4 needs max(2, 3, 3) = 3
                        // motors.
                        val fromWidth = ceil(w.widthPanels.toDouble() / maxColsPerMotor).toInt()
                        // Always pair motors for redundancy.
                        maxOf(2, fromWeight, fromWidth)
                    }
                }
                // Counts projector grid cells, not projector walls.
                QuantityMode.PER_PROJECTOR_SCREEN -> ceil(projectorCount * template.rate).toInt()
                // Counts panels on LED walls outside the three Carbon products.
                QuantityMode.PER_NON_CARBON_PANEL -> ceil(nonCarbonPanels * template.rate).toInt()
                // Screen modes use pooled counts, while per-unit modes below sum plain group
                // units.
                QuantityMode.PER_SX40_SCREEN -> ceil((poolAwareUnitCountOf(ProcessorType.BROMPTON_SX40) + manualProcessorGear.processors) * template.rate).toInt()
                QuantityMode.PER_SQ200_SCREEN -> ceil(poolAwareUnitCountOf(ProcessorType.BROMPTON_SQ200) * template.rate).toInt()
                QuantityMode.PER_M2B_SCREEN -> ceil(poolAwareUnitCountOf(ProcessorType.BROMPTON_M2B) * template.rate).toInt()
                QuantityMode.PER_S8_SCREEN -> ceil(poolAwareUnitCountOf(ProcessorType.BROMPTON_S8) * template.rate).toInt()
                QuantityMode.PER_MCTRL4K_SCREEN -> ceil(poolAwareUnitCountOf(ProcessorType.NOVA_MCTRL4K) * template.rate).toInt()
                // Per-unit modes count units per group, hand deltas included.
                QuantityMode.PER_MCTRL4K_UNIT -> ceil(ledGroups.filter { it.walls.firstOrNull()?.processorType == ProcessorType.NOVA_MCTRL4K }.sumOf { getUnitsAfterAssignment(it) } * template.rate).toInt()
                QuantityMode.PER_VX1000_UNIT -> ceil(ledGroups.filter { it.walls.firstOrNull()?.processorType == ProcessorType.NOVA_VX1000 }.sumOf { getUnitsAfterAssignment(it) } * template.rate).toInt()
                QuantityMode.PER_VX4S_UNIT -> ceil(ledGroups.filter { it.walls.firstOrNull()?.processorType == ProcessorType.NOVA_VX4S }.sumOf { getUnitsAfterAssignment(it) } * template.rate).toInt()
                QuantityMode.PER_MCTRL660_UNIT -> ceil(ledGroups.filter { it.walls.firstOrNull()?.processorType == ProcessorType.NOVA_MCTRL660_PRO }.sumOf { getUnitsAfterAssignment(it) } * template.rate).toInt()
                QuantityMode.PER_CLX4_UNIT  -> ceil(ledGroups.filter { it.walls.firstOrNull()?.processorType == ProcessorType.COLORLIGHT_X4 }.sumOf { getUnitsAfterAssignment(it) } * template.rate).toInt()
                QuantityMode.PER_CLX16_UNIT -> ceil(ledGroups.filter { it.walls.firstOrNull()?.processorType == ProcessorType.COLORLIGHT_X16 }.sumOf { getUnitsAfterAssignment(it) } * template.rate).toInt()
                QuantityMode.PER_CLX20_UNIT -> ceil(ledGroups.filter { it.walls.firstOrNull()?.processorType == ProcessorType.COLORLIGHT_X20 }.sumOf { getUnitsAfterAssignment(it) } * template.rate).toInt()
                QuantityMode.PER_CLX26_UNIT -> ceil(ledGroups.filter { it.walls.firstOrNull()?.processorType == ProcessorType.COLORLIGHT_X26 }.sumOf { getUnitsAfterAssignment(it) } * template.rate).toInt()
                QuantityMode.PER_CLX40_UNIT -> ceil(ledGroups.filter { it.walls.firstOrNull()?.processorType == ProcessorType.COLORLIGHT_X40 }.sumOf { getUnitsAfterAssignment(it) } * template.rate).toInt()
                QuantityMode.PER_HELIOS_UNIT -> ceil(ledGroups.filter { it.walls.firstOrNull()?.processorType == ProcessorType.MEGAPIXEL_HELIOS }.sumOf { getUnitsAfterAssignment(it) } * template.rate).toInt()

                // Counts signal ports with assignment counts taking priority.
                QuantityMode.PER_SIGNAL_PORT -> {
                    // Sum port counts across groups. Prefer the persisted
                    // assignment count, falling back to the per-wall port
                    // estimate when nothing is assigned.
                    val totalPorts = ledGroups.sumOf { group ->
                        val sw = group.walls.firstOrNull()?.signalWiring
                        // Non-empty assignments count one port each; portsFromWiring is not
                        // consulted here.
                        if (sw != null && sw.assignments.isNotEmpty()) {
                            sw.assignments.size.toDouble()
                        } else {
                            group.walls.mapNotNull { it.portsNeeded }.sum().toDouble()
                        }
                    }
                    // Rounded up after the rate is applied.
                    ceil(totalPorts * template.rate).toInt()
                }
                // Sums tiles of one product, matched by its rawValue.
                QuantityMode.PER_PRODUCT_PANEL -> {
                    // template.name holds the ProductType's rawValue; names that
                    // match no product yield nothing.
                    val product = ProductType.values().firstOrNull { it.rawValue == template.name }
                    // Unknown product names yield 0.
                    if (product == null) 0
                    else {
                        // Full tiles count toward the wall's own product, half
                        // tiles toward the product's half-height variant.
                        val panels = walls.sumOf { w ->
                            when {
                                // Example: 20 full tiles of the product and 6 half tiles from
                                // walls whose half-height product it is give 26 panels.
                                w.product == product -> w.fullTileCount
                                w.product.halfHeightProduct == product -> w.halfTileCount
                                else -> 0
                            }
                        }
                        // Rounded up after the rate is applied.
                        ceil(panels * template.rate).toInt()
                    }
                }
                // Counts column changes along power chains.
                QuantityMode.INTER_COLUMN_JUMPS -> {
                    // Wired walls count every column change along each
                    // circuit's panel chain; unwired walls assume one jump per
                    // column boundary.
                    var jumps = 0
                    // Projector walls are skipped.
                    for (w in walls.filter { !it.isProjector }) {
                        val pwiring = w.powerWiring
                        if (pwiring != null) {
                            for (d in pwiring.distros) {
                                for (so in d.socapexOutputs) {
                                    for (c in so.circuits) {
                                        val chain = c.panelChain
                                        // Chains of fewer than two panels cannot jump.
                                        if (chain.size <= 1) continue
                                        for (i in 0 until chain.size - 1) {
                                            // Chain columns [0, 0, 1, 1, 2] give 2 jumps.
                                            if (chain[i].col != chain[i + 1].col) jumps++
                                        }
                                    }
                                }
                            }
                        } else {
                            // Unwired: a 6-column wall gives 5 jumps, and zero columns give 0.
                            jumps += (w.widthPanels - 1).coerceAtLeast(0)
                        }
                    }
                    ceil(jumps * template.rate).toInt()
                }
                // Both full and half GP walls trigger it.
                QuantityMode.IF_GRAPHITE_EXISTS -> {
                    // Trigger template: 0 when no Graphite walls exist,
                    // otherwise exactly `rate`.
                    if (gp.isEmpty() && gpH.isEmpty()) 0
                    else template.rate.toInt()
                }
                // Example: 10 columns at rate 4 give ceil(2.5) + 1 = 4 uprights.
                QuantityMode.PER_FLOOR_UPRIGHT -> {
                    // One upright every `rate` columns plus one closing upright
                    // per floor wall.
                    val floorWalls = walls.filter {
                        it.rigging == RiggingMethod.FLOOR && !it.isProjector
                    }
                    // A rate of zero or less becomes 1.
                    val rate = if (template.rate > 0.0) template.rate else 1.0
                    floorWalls.sumOf { w ->
                        ceil(w.widthPanels / rate).toInt() + 1
                    }
                }
            }

            // Only positive quantities become lines, so indices may leave gaps.
            if (calculated > 0) {
                resultItems.add(GearItem(
                    name = template.name,
                    category = template.category,
                    calculated = calculated,
                    spare = template.spare,
                    notes = template.notes,
                ).apply {
                    // Record the template's index so items keep template order.
                    insertionOrder = idx
                })
            }
        }

        // Custom products: group walls by their catalog product ID. Each
        // distinct custom product gets one fixture row per line its spec
        // reports.
        val customWalls = walls.filter { it.product == ProductType.CUSTOM }
        // Walls with no ids get random keys, so each forms its own group.
        val groupedCustom = customWalls.groupBy {
            it.catalogProductId ?: it.customSpec?.id?.toString() ?: UUID.randomUUID().toString()
        }
        // Sorted by id string; walls with no ids sort as an empty string, and sortedBy keeps their
        // relative order.
        for ((_, cwalls) in groupedCustom.entries.sortedBy { entry ->
            entry.value.first().catalogProductId ?: entry.value.first().customSpec?.id?.toString() ?: ""
        }) {
            // The first wall's spec drives the note and the breakdown.
            val first = cwalls.firstOrNull()
            val spec = first?.customSpec
            val extraNote = spec?.gearStatNote?.takeIf { it.isNotBlank() } ?: "Custom product"
            // Without a spec, a single generic tile line sums the panels.
            val fixtures = spec?.fixtureCounts(cwalls) { if (it.isProjector) it.widthPanels * it.heightRows else it.totalPanelCount }
                ?: listOf("Custom LED Tile" to cwalls.sumOf { if (it.isProjector) it.widthPanels * it.heightRows else it.totalPanelCount })
            for ((name, qty) in fixtures) {
                if (qty > 0) {
                    val spare = maxOf(2, ceil(qty * 0.05).toInt())
                    // Custom lines carry at least 2 spares or 5%.
                    resultItems += GearItem(name = name, category = GearItem.GearCategory.FIXTURES, calculated = qty, spare = spare, notes = extraNote).apply {
                        // Custom items don't correspond to a gear template index;
                        // give them a synthetic order after all template items.
                        insertionOrder = 10_000 + resultItems.size
                    }
                }
            }
        }
        // Product-specific gear comes from the ProductGearRules registry.
        resultItems.addAll(com.lorlanix.gear.ProductGearRules.gearItemsFor(walls))

        // Unlike calculate, lines are neither merged nor filtered here; rule items are added as
        // returned.
        return resultItems
    }


}
