package com.lorlanix.routing

import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PortFormula
import com.lorlanix.models.ProcessorSplitAxis
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalPortAssignment
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.UllCabling
import com.lorlanix.models.WiringRoutingMode

object WiringAutoRouter {
    /** Fill-first group-routing result: per-group processor boundaries + primary data ports. */
    class FillFirstZones(val bounds: List<Int>, val primaryPorts: List<Int>)

    /** Port chains packed for one zone, together with the zone's port count. */
    class PackedZone(val chains: List<List<PanelCoord>>, val portsPerZone: Int)

    /** Fill-first zones cached per wall. */
    private var fillFirstCache: Map<ScreenWall, FillFirstZones> = emptyMap()
    private const val FILL_FIRST_CACHE_MAX = 64

    // ── Full auto-route ───────────────────────────────────────────────────────

    /** Panels that routing is restricted to inside [routingOnly]; null means no restriction. */
    private var onlyPanels: Set<PanelCoord>? = null

    /**
     * Runs [block] with routing restricted to [panels], restoring the previous
     * restriction afterwards.
     */
    fun <T> routingOnly(panels: Set<PanelCoord>, block: () -> T): T {
        val prev = WiringAutoRouter.onlyPanels
        WiringAutoRouter.onlyPanels = panels
        // The finally block restores the previous restriction even when block throws, so nested
        // routingOnly calls unwind to the outer set rather than to no restriction.
        try { return block() } finally { WiringAutoRouter.onlyPanels = prev }
    }

    // True when a restriction is active and the panel lies outside it.
    private fun skipped(wall: ScreenWall, col: Int, row: Int): Boolean {
        val only = WiringAutoRouter.onlyPanels ?: return false
        return PanelCoord(col, row, wall.id) !in only
    }

    /**
     * Auto-route a group of [walls] using [mode].
     *
     * Mirror-mode and non-unified groups are handed to their own routers. Otherwise
     * the columns are split into one zone per processor (or into row bands for a
     * single wall split by rows) and each zone is packed into port chains.
     */
    fun autoRouteSignal(
        walls: List<ScreenWall>,
        mode: WiringRoutingMode = WiringRoutingMode.BL_COL_MAJOR,
        ignoreBudget: Boolean = false
    ): SignalWiringData {
        val primary = walls.firstOrNull() ?: return SignalWiringData()
        // An empty primary wall yields empty wiring even when other walls in the group hold
        // panels.
        if (primary.isEmpty) return SignalWiringData()

        // Decision: mirror / non-unified / unified routing strategy
        if (walls.size > 1 && primary.groupMirrorMode) return autoRouteSignalMirror(walls, mode, ignoreBudget)
        if (walls.size > 1 && !primary.groupUnifiedMode) return autoRouteSignalNonUnified(walls, mode, ignoreBudget)

        // From here: single wall (walls.size == 1) OR unified multi-wall group
        val isProcessorRedundant = primary.processorRedundancy

        // Processor count across all walls
        val procCount = sx40BaseCount(walls)

        // Build column groups for routing logic and pixel budget
        val columnGroups = panelsByColumn(walls, mode)

        val assignments = mutableListOf<SignalPortAssignment>()
        val assignFn = zoneAssigner(walls, ignoreBudget)

        // Runs the zone assigner on one processor's columns.
        fun assignZone(
            assigner: (List<List<PanelCoord>>, Int, Boolean, MutableList<SignalPortAssignment>) -> Unit,
            assignments: MutableList<SignalPortAssignment>,
            columns: List<List<PanelCoord>>,
            procIdx: Int,
            columnMajor: Boolean
        ) {
            assigner(columns, procIdx, columnMajor, assignments)
        }

        // Row-group multi-processor (single wall): assign contiguous row bands, one per
        // processor.
        if (procCount > 1 && walls.size == 1 && primary.resolvedSplitAxis == ProcessorSplitAxis.ROWS) {
            // Bounds are 0, each row split, then heightRows; with splits [4, 8] and 12 rows,
            // processors 0..2 get rows 0-3, 4-7 and 8-11.
            val bounds = listOf(0) + primary.effectiveProcessorRowSplits() + listOf(primary.heightRows)
            for (proc in 0 until procCount) {
                // A processor beyond the listed splits falls back to an empty band, which the
                // rowEnd <= rowStart check then skips.
                val rowStart = bounds.getOrElse(proc) { 0 }
                val rowEnd = bounds.getOrElse(proc + 1) { primary.heightRows }
                // Equal or inverted splits give an empty band; that processor gets no assignments.
                if (rowEnd <= rowStart) continue
                val zoneCols = columnGroups.map { col ->
                    col.filter { it.row >= rowStart && it.row < rowEnd }
                }.filter { it.isNotEmpty() }
                assignZone(assignFn, assignments, zoneCols, proc, mode.isColumnMajor)
            }
        } else if (mode.isColumnMajor) {
            // Column-major fill: split columns into vertical zones first (one per proc).
            // Each proc then column-majors through its own zone independently.
            val n = columnGroups.size
            val zoneRanges = procZoneRanges(walls, n, procCount, mode)
            for (proc in 0 until procCount) {
                val zone = zoneRanges.getOrNull(proc) ?: continue
                // The zone range is inclusive, so ce is one past its last index to suit subList's
                // exclusive end.
                val (cs, ce) = zone.first to (zone.last + 1)
                // A zone that starts past the last column has nothing to route; subList would
                // throw here.
                if (cs >= n) continue
                assignZone(assignFn, assignments, columnGroups.subList(cs, ce), proc, true)
            }
        } else {
            // Row-major modes: fill row-by-row within each processor's contiguous
            // column zone.
            val n = columnGroups.size
            val zoneRanges = procZoneRanges(walls, n, procCount, mode)
            for (proc in 0 until procCount) {
                val zone = zoneRanges.getOrNull(proc) ?: continue
                val (cs, ce) = zone.first to (zone.last + 1)
                if (cs >= n) continue
                assignZone(assignFn, assignments, columnGroups.subList(cs, ce), proc, false)
            }
        }

        // Backups are derived from the primary assignments, so this must run after every zone has
        // been assigned.
        assignments.addAll(processorRedundancyBackups(assignments, isProcessorRedundant, procCount))

        // Assignments are appended zone by zone in processor order, so primary chains precede
        // their backups.
        return SignalWiringData(assignments = assignments)
    }

    /** Returns a lambda that assigns one proc's column slice into port groups. */
    private fun zoneAssigner(walls: List<ScreenWall>, ignoreBudget: Boolean): (List<List<PanelCoord>>, Int, Boolean, MutableList<SignalPortAssignment>) -> Unit {
        val primary = walls.first()
        val isRedundant       = primary.signalRedundant
        val isFullRedundant   = primary.signalRedundant && primary.cdRedundancy
        val isABOnly          = primary.signalRedundant && !primary.cdRedundancy
        val isCDOnly          = primary.cdRedundancy && !primary.signalRedundant
        val procType          = primary.processorType

        return { zoneColumns: List<List<PanelCoord>>, procIdx: Int, isColumnMajor: Boolean, assignments: MutableList<SignalPortAssignment> ->
            val available = listOf(procIdx).filter { it >= 0 }
            if (available.isNotEmpty()) {
                val proc  = available[0]
                val proc2 = available.getOrNull(1)
                when {
                    // Full redundancy (signal + CD)
                    isFullRedundant && proc2 != null -> assignFullRedundantRouted(
                        zoneColumns, isColumnMajor, proc, proc2, procType, assignments, ignoreBudget, walls
                    )
                    // Signal redundancy only
                    isRedundant && proc2 != null     -> assignSignalRedundantRouted(
                        zoneColumns, isColumnMajor, proc, proc2, procType, assignments, ignoreBudget, walls
                    )
                    // CD redundancy only
                    isCDOnly && proc2 != null        -> assignCDRedundantRouted(
                        zoneColumns, isColumnMajor, proc, proc2, procType, assignments, ignoreBudget, walls
                    )
                    // No redundancy
                    else                             -> assignWithProcessors(
                        zoneColumns, isColumnMajor, availableProcessors = listOf(proc) + listOfNotNull(proc2),
                        assignments = assignments, singleWall = null, mirrorMode = false, ignoreBudget = ignoreBudget, unifiedWalls = walls
                    )
                }
            }
        }
    }

    /**
     * Port chains for only the [selection] panels, packed the way unified routing
     * packs a zone. Returns one [PanelCoord] list per port group, in port order.
     */
    fun selectionChains(
        walls: List<ScreenWall>,
        mode: WiringRoutingMode,
        selection: Set<PanelCoord>
    ): List<List<PanelCoord>> = routingOnly(selection) {
        val cols = panelsByColumn(walls, mode)
        // With no columns there is nothing to pack, so no chains are returned.
        if (cols.isEmpty()) emptyList()
        else packZoneChains(walls, cols, mode.isColumnMajor, false).chains
    }

    /**
     * Packs [zoneColumns] into port chains. Odd columns inside a port group are
     * reversed so each chain runs back and forth.
     */
    private fun packZoneChains(
        walls: List<ScreenWall>,
        zoneColumns: List<List<PanelCoord>>,
        columnMajorRaw: Boolean,
        ignoreBudget: Boolean
    ): PackedZone {
        val primary = walls.first()
        val procType = primary.processorType
        // Half of Int.MAX_VALUE leaves headroom so summing a panel's pixels onto a running total
        // below this budget cannot overflow Int.
        val pixelBudget = if (ignoreBudget) Int.MAX_VALUE / 2 else primary.maxPixelsPerPort
        val wallMap = walls.associateBy { it.id.toString() }
        // Most-efficient packing is bypassed for processor types that use Helios switches, which
        // then take the column-group path.
        val useMostEfficientPack = primary.portFormula == PortFormula.MOST_EFFICIENT &&
            !procType.usesHeliosSwitches

        // ULL routing takes precedence over both column-major and row-major packing.
        if (primary.ullActive) {
            val chains = heliosUllChains(
                zoneColumns, wallMap, pixelBudget,
                primary.ullEffectiveCabling == UllCabling.INTERLEAVED
            )
            // For ULL, column-major and most-efficient packing, the port count is just the number
            // of chains produced.
            return PackedZone(chains, chains.size)
        }

        if (columnMajorRaw) {
            if (useMostEfficientPack) {
                val chains = greedyPanelPackPixels(zoneColumns, wallMap, pixelBudget)
                return PackedZone(chains, chains.size)
            }
            val portGroups = greedyColumnGroupsPixels(zoneColumns, wallMap, pixelBudget, false, null)
            val chains = portGroups.map { portCols ->
                val cols = portCols.toMutableList()
                for (i in cols.indices) {
                    // Reversing every second column makes the chain serpentine: column 0 runs top
                    // to bottom, column 1 bottom to top, so each cable hop joins adjacent panels.
                    if (i % 2 == 1) cols[i] = cols[i].reversed()
                }
                cols.flatten()
            }
            return PackedZone(chains, chains.size)
        }

        if (useMostEfficientPack) {
            val chains = greedyPanelPackPixelsRowMajor(zoneColumns, wallMap, pixelBudget)
            return PackedZone(chains, chains.size)
        }
        val result = rowMajorPortGroups(zoneColumns, wallMap, pixelBudget)
        val chains = result.groups.map { portCols ->
            val cols = portCols.toMutableList()
            for (i in cols.indices) {
                if (i % 2 == 1) cols[i] = cols[i].reversed()
            }
            cols.flatten()
        }
        // Row-major packing reports its own portsPerZone, which can differ from the chain count.
        return PackedZone(chains, result.portsPerZone)
    }

    // ── Live processor set ────────────────────────────────────────────────────

    /**
     * The processor indices that hold non-empty signal-port chains for [walls], or
     * null when there are none or when extra or manual processors are present.
     */
    fun liveProcessorIndices(walls: List<ScreenWall>, hasManualUnits: Boolean = false): Set<Int>? {
        // Empty walls and projectors carry no signal ports, so they are excluded before choosing
        // the primary wall.
        val active = walls.filter { w -> !w.isEmpty && !w.isProjector() }
        val primary = active.firstOrNull() ?: return null
        // Extra or manually added processors: no slice.
        if (primary.extraProcessors > 0 || hasManualUnits) return null
        val assignments = active.mapNotNull { it.signalWiring }.flatMap { it.assignments }
        if (assignments.isEmpty()) return null
        return assignments
            .filter { it.panelChain.isNotEmpty() }
            .map { it.portID.processorIndex }
            .toSet()
            .ifEmpty { null }
    }

    /**
     * The number of primary port chains that unified auto-routing would produce for
     * [walls], without the redundancy-backup pass.
     *
     * Returns null for mirror-mode and non-unified groups, and when fewer than two
     * active walls or no columns exist.
     */
    fun unifiedPrimaryChainCount(walls: List<ScreenWall>): Int? {
        val active = walls.filter { !it.isEmpty && !it.isProjector() }
        val primary = active.firstOrNull() ?: return null
        // Only unified groups of at least two active walls qualify; a mirrored group is rejected
        // even if also flagged unified.
        if (active.size < 2 || !primary.groupUnifiedMode || primary.groupMirrorMode) return null
        val mode = primary.wiringRoutingMode
        val cols = panelsByColumn(active, mode)
        if (cols.isEmpty()) return null
        // The budget is always applied here, so the count matches a normal route rather than an
        // ignoreBudget one.
        return packZoneChains(active, cols, mode.isColumnMajor, ignoreBudget = false).chains.size
    }
}
