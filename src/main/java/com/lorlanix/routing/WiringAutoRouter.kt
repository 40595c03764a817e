package com.lorlanix.routing

import com.lorlanix.models.HeliosPortID
import com.lorlanix.models.HeliosRedundancyMode
import com.lorlanix.models.MXBackupPair
import com.lorlanix.models.MXRedundancyMode
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PortFormula
import com.lorlanix.models.PowerDistro
import com.lorlanix.models.PowerPhase
import com.lorlanix.models.PowerWiringData
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProcessorSplitAxis
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalPortAssignment
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.SocapexOutput
import com.lorlanix.models.True1Circuit
import com.lorlanix.models.UllCabling
import com.lorlanix.models.WiringRoutingMode
import com.lorlanix.models.XDPortID
import com.lorlanix.models.XDSection
import com.lorlanix.models.isTileDisabled
import com.lorlanix.models.rowSpanPx
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Wiring assignment — what LED panels plug into which port, in what order.
 * Deterministic: identical inputs → identical output.
 *
 * Auto-routes screen-wall wiring: assigns processor ports to panel chains and splits
 * panel runs into power-cable chunks under a wattage budget.
 */
object WiringAutoRouter {
    /** Fill-first group-routing result: per-group processor boundaries + primary data ports. */
    class FillFirstZones(val bounds: List<Int>, val primaryPorts: List<Int>)

    /** Port chains packed for one zone, together with the zone's port count. */
    class PackedZone(val chains: List<List<PanelCoord>>, val portsPerZone: Int)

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
                val rowStart = bounds.getOrElse(proc) { primary.heightRows }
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

        // The redundancy flags pick the port scheme inside the full zone assigner.
        return zoneAssigner(primary, walls, ignoreBudget, isFullRedundant, procType, isRedundant, isABOnly, isCDOnly)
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
    fun liveProcessorIndices(walls: List<ScreenWall>, manual: Boolean = false): Set<Int>? {
        // Empty walls and projectors carry no signal ports, so they are excluded before choosing
        // the primary wall.
        val active = walls.filter { w -> !w.isEmpty && !w.isProjector }
        val primary = active.firstOrNull() ?: return null
        // Extra or manually added processors: no slice.
        if (primary.extraProcessors > 0 || manual) return null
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
        val active = walls.filter { !it.isEmpty && !it.isProjector }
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

    /**
     * Computes the actual number of data units needed by signal auto-routing for the given walls.
     */
    fun liveProcessorCount(walls: List<ScreenWall>, hasManualUnits: Boolean = false): Int? {
        val live = liveProcessorIndices(walls, hasManualUnits) ?: return null
        val primary = walls.firstOrNull { !it.isEmpty && !it.isProjector } ?: return null
        if (!primary.processorRedundancy) return live.size
        val baseCount = maxOf(1, baseProcessorCount(walls))
        // With redundancy, only live indices below the base count are primaries; if none are, all
        // live units are treated as primaries before doubling for backups.
        val primaryCount = live.count { it < baseCount }
        val required = if (primaryCount > 0) primaryCount else live.size
        // Each primary gets one backup, so 3 primaries need 6 units, and at least 2 are always
        // reported.
        return maxOf(1, required) * 2
    }

    /**
     * Memoized fill-first zones per wall. A computed null is cached as well; the
     * whole cache is dropped once it holds [FILL_FIRST_CACHE_MAX] entries.
     */
    private var fillFirstCache: Map<ScreenWall, FillFirstZones?> = emptyMap()

    /**
     * Column-fill/fill-first zoning: leftmost (or rightmost) zones sized to fill
     * each unit, or null when auto/manual zoning applies instead.
     */
    fun fillFirstZones(wall: ScreenWall): FillFirstZones? {
        if (!wall.fillFirstEligible) return null
        // The key clears two fields so they don't split the cache.
        val key = wall.copy(signalWiring = null, powerWiring = null)
        // A cached non-null result returns here; a cached null falls through to the next check, so
        // nulls are remembered without recomputing.
        fillFirstCache[key]?.let { return it }
        if (key in fillFirstCache) return null
        val result = computeFillFirstZones(wall)
        // Dropping the whole map at 64 entries bounds memory; every wall is recomputed once after
        // a reset.
        if (fillFirstCache.size >= FILL_FIRST_CACHE_MAX) fillFirstCache = emptyMap()
        fillFirstCache = fillFirstCache + (key to result)
        return result
    }

    fun fillFirstZoneBounds(wall: ScreenWall): List<Int>? = fillFirstZones(wall)?.bounds

    private fun computeFillFirstZones(wall: ScreenWall): FillFirstZones? {
        val proc = wall.processorType
        val mode = wall.wiringRoutingMode
        val singleWallList = listOf(wall)
        val tmpAssigner = zoneAssigner(singleWallList, ignoreBudget = false)

        val columnGroups = panelsByColumn(singleWallList, mode)
        if (columnGroups.isEmpty()) return null

        if (wall.resolvedSplitAxis == ProcessorSplitAxis.ROWS) {
            val totalRows = wall.heightRows
            val (breaks, primary) = fillFirstZonesGreedy(totalRows) { s, e ->
                // Ports used when rows s until e form one zone, or null when they overflow a unit.
                val band = columnGroups
                    .map { column -> column.filter { it.row >= s && it.row < e } }
                    .filter { it.isNotEmpty() }
                val out = mutableListOf<SignalPortAssignment>()
                tmpAssigner(band, 0, mode.isColumnMajor, out)
                // A band that runs past the wall's row count, or that needs more ports than one
                // unit holds, yields null so the greedy split must break earlier.
                out.size.takeIf { e <= wall.heightRows && it <= proc.portsPerUnit }
            } ?: return null
            return FillFirstZones(breaks, primary)
        } else {
            val totalCols = columnGroups.size
            val (colBreaks, primary) = fillFirstZonesGreedy(totalCols) { s, e ->
                // Ports used when columns s until e, counted from the start side, form one zone.
                val band = (s until e).map { c ->
                    columnGroups[if (mode.startLeft) c else columnGroups.size - 1 - c]
                }
                val out = mutableListOf<SignalPortAssignment>()
                tmpAssigner(band, 0, mode.isColumnMajor, out)
                out.size.takeIf { it <= proc.portsPerUnit }
            } ?: return null
            // Breaks found from the right are mirrored back to left-based column indices and
            // re-sorted, so bounds always ascend from the left; with 10 columns, a break at 3 from
            // the right becomes 7.
            return FillFirstZones(colBreaks.map { if (mode.startLeft) it else (totalCols - it) }.sorted(), primary)
        }
    }

    /**
     * Backup assignments for processor redundancy: every assignment is copied onto
     * the processor offset by [procCount], with its panel chain reversed.
     */
    private fun processorRedundancyBackups(
        assignments: List<SignalPortAssignment>,
        enabled: Boolean,
        procCount: Int
    ): List<SignalPortAssignment> {
        if (!enabled) return emptyList()
        return assignments.map { a ->
            SignalPortAssignment(
                XDPortID(a.portID.processorIndex + procCount, a.portID.xdSection, a.portID.portNumber),
                a.panelChain.reversed()
            )
        }
    }

    private fun autoRouteSignalMirror(
        walls: List<ScreenWall>,
        mode: WiringRoutingMode,
        ignoreBudget: Boolean
    ): SignalWiringData {
        val primary = walls.firstOrNull() ?: return SignalWiringData()
        val abRedundant = primary.signalRedundant
        val cdRedundant = primary.cdRedundancy
        /**
         * Half of Int.MAX_VALUE leaves headroom so adding pixel counts to the budget cannot
         * overflow.
         */
        val pixelBudget = if (ignoreBudget) Int.MAX_VALUE / 2 else primary.maxPixelsPerPort
        val usePortEff = primary.portFormula == PortFormula.MOST_EFFICIENT && !primary.processorType.usesHeliosSwitches

        val assignments = mutableListOf<SignalPortAssignment>()
        val activeWalls = walls.filter { !it.isEmpty }

        if (!primary.processorType.usesXDBoxes) {
            var nextBasePort = 0
            for (wall in activeWalls) {
                val chains = autoRouteSignalMirrorBuildChains(mode, primary, pixelBudget, usePortEff, wall)
                chains.forEachIndexed { index, chain ->
                    val portNum = nextBasePort + index + 1
                    // Chains beyond the unit's port count are dropped without an assignment,
                    // though they still advance the port counter.
                    if (portNum <= primary.processorType.portsPerUnit) {
                        assignments.add(
                            SignalPortAssignment(
                                portID = XDPortID(0, XDSection.A, portNum),
                                panelChain = chain
                            )
                        )
                    }
                }
                nextBasePort += chains.size
            }
            return SignalWiringData(assignments)
        }

        /**
         * Redundant sections pair a primary with a mirror; otherwise each section is used alone,
         * giving four queue slots.
         */
        val sectionQueue = buildList {
            if (abRedundant) add(XDSection.A to XDSection.B)
            else {
                add(XDSection.A to null)
                add(XDSection.B to null)
            }
            if (cdRedundant) add(XDSection.C to XDSection.D)
            else {
                add(XDSection.C to null)
                add(XDSection.D to null)
            }
        }

        var queueIndex = 0
        var portInBoxCount = 0

        for (wall in activeWalls) {
            val chains = autoRouteSignalMirrorBuildChains(mode, primary, pixelBudget, usePortEff, wall)

            for (chain in chains) {
                // Each section holds ten ports; the eleventh chain moves to the next queue entry
                // and restarts numbering at 1.
                if (portInBoxCount >= 10) {
                    queueIndex++
                    portInBoxCount = 0
                }
                // Once all sections are used up, remaining chains are skipped without an
                // assignment.
                val group = sectionQueue.getOrNull(queueIndex) ?: continue

                portInBoxCount++
                val portNum = portInBoxCount

                assignments.add(SignalPortAssignment(XDPortID(0, group.first, portNum), chain))
                group.second?.let {
                    // The mirror port carries the same chain reversed, so it feeds the panels from
                    // the opposite end.
                    assignments.add(SignalPortAssignment(XDPortID(0, it, portNum), chain.reversed()))
                }
            }
        }
        return SignalWiringData(assignments)
    }

    // ── Signal ────────────────────────────────────────────────────────────────

    private fun autoRouteSignalNonUnified(
        walls: List<ScreenWall>,
        mode: WiringRoutingMode,
        ignoreBudget: Boolean
    ): SignalWiringData {
        // With no walls there is nothing to route, so an empty result is returned before any
        // settings are read.
        val primary = walls.firstOrNull() ?: return SignalWiringData()

        val isRedundant      = primary.signalRedundant
        // The redundancy flags come only from the first wall; settings on later walls are never
        // consulted.
        val isFullRedundant  = primary.signalRedundant && primary.cdRedundancy
        val isABOnly         = primary.signalRedundant && !primary.cdRedundancy
        // isFullRedundant, isABOnly and isCDOnly are mutually exclusive, so at most one XD
        // sequence branch applies.
        val isCDOnly         = primary.cdRedundancy && !primary.signalRedundant
        val isProcRedundant  = primary.processorRedundancy

        // procCount decides between the split-line path and the even-chunk path below; only the
        // value 2 enables splitting by Group.
        val procCount      = sx40BaseCount(walls)
        val procType       = primary.processorType
        // Halving Int.MAX_VALUE leaves headroom so adding a panel's pixels to a running total
        // cannot overflow to a negative number.
        val pixelBudget    = if (ignoreBudget) Int.MAX_VALUE / 2
                             else primary.maxPixelsPerPort
        val mostEfficient  = primary.portFormula == PortFormula.MOST_EFFICIENT
        // Helios switch processors never use the pixel-packing path, even when the port formula
        // asks for most efficient.
        val useMostEfficientPack = mostEfficient && !procType.usesHeliosSwitches

        // ── Two processors: split Groups between them ───────────────────────
        // Each Group (LED wall) goes entirely to one processor.
        // Greedy assignment by horizontal center vs groupSplitPx.
        if (procCount == 2 && primary.groupSplitPx != null) {
            // Safe to unwrap: the enclosing condition already checked groupSplitPx for null.
            val splitPx = primary.groupSplitPx!!
            val procChainsList = Array(2) { mutableListOf<List<PanelCoord>>() }

            // Helper: compute a Group's horizontal center in pixels
            fun groupCenterPx(g: ScreenWall) = g.groupPanelCol + g.pixelWidth / 2

            // Assign each Group to a processor, keeping the Group's chains together
            for (group in walls) {
                // Empty walls produce no chains and take no port.
                if (group.isEmpty) continue
                // A Group whose center sits exactly on splitPx goes to processor 0. For a Group at
                // column 100 with width 300, the center is 250.
                val pIdx = if (groupCenterPx(group) <= splitPx) 0 else 1
                // Each wall is routed on its own with a one-entry map keyed by its id string, so
                // chains never cross from one wall into another.
                val gm = mapOf(group.id.toString() to group)
                val gCols = panelsByColumn(listOf(group), mode)
                // Branch order matters: ULL routing wins over most-efficient packing, which wins
                // over the column-major or row-major default.
                when {
                    primary.ullActive ->
                        procChainsList[pIdx].addAll(heliosUllChains(gCols, gm, pixelBudget,
                            primary.ullEffectiveCabling == UllCabling.INTERLEAVED))
                    useMostEfficientPack ->
                        procChainsList[pIdx].addAll(if (mode.isColumnMajor) greedyPanelPackPixels(gCols, gm, pixelBudget) else greedyPanelPackPixelsRowMajor(gCols, gm, pixelBudget))
                    mode.isColumnMajor -> {
                        val gColGroups = greedyColumnGroupsPixels(gCols, gm, pixelBudget, false, null)
                        procChainsList[pIdx].addAll(gColGroups.map { portCols ->
                            portCols.toMutableList().also { rotated -> rotated.indices.forEach { idx -> if (idx % 2 == 1) rotated[idx] = rotated[idx].reversed() } }.flatten()
                        })
                    }
                    else -> {
                        val gResult = rowMajorPortGroups(gCols, gm, pixelBudget)
                        procChainsList[pIdx].addAll(gResult.groups.map { portCols ->
                            portCols.toMutableList().also { rotated -> rotated.indices.forEach { idx -> if (idx % 2 == 1) rotated[idx] = rotated[idx].reversed() } }.flatten()
                        })
                    }
                }
            }

            // Build assignments — each processor's chains start at port 1
            val result2 = mutableListOf<SignalPortAssignment>()
            // Each processor's assignments are numbered from its own index, so both processors
            // start at their first port rather than continuing one shared count.
            procChainsList.forEachIndexed { procIdx, procChains ->
                if (procChains.isEmpty()) return@forEachIndexed
                // The first matching branch wins, so the redundant cases must stay ahead of the
                // plain XD, Helios and fallback branches that would also match.
                when {
                    isFullRedundant && procType.usesXDBoxes -> {
                        val primSeq2 = makeBalancedRedundantPrimarySequence(procChains.size)
                        procChains.forEachIndexed { idx, chain ->
                            if (idx >= primSeq2.size) return@forEachIndexed
                            val pId = XDPortID(procIdx, primSeq2[idx].xdSection, primSeq2[idx].portNumber)
                            result2.add(SignalPortAssignment(pId, chain))
                            // The redundant port carries the same panels in reverse order, so the
                            // backup feeds the chain from its far end.
                            result2.add(SignalPortAssignment(redundantPortID(pId), chain.reversed()))
                        }
                    }
                    isRedundant && procType.usesHeliosSwitches -> appendHeliosRedundantAssignments(procChains, procIdx, primary.heliosRedundancyMode, primary.heliosPortsPerSwitch, result2)
                    isRedundant && procType.usesQDSBoxes -> { result2.addAll(sq200RedundantAssignments(procChains, procIdx, primary.effectiveProcessorPorts, primary.xdPortsPerBox)) }
                    isRedundant && !procType.usesXDBoxes -> { result2.addAll(nonXdRedundantAssignments(procChains, procIdx, procType, primary.effectiveProcessorPorts, primary.mxRedundancyMode, primary.validCustomBackups, primary.mxUnavailablePorts)) }
                    isABOnly && procType.usesXDBoxes -> {
                        val abSeq2 = makeABOnlyPrimarySequence(procChains.size)
                        procChains.forEachIndexed { idx, chain ->
                            if (idx >= abSeq2.size) return@forEachIndexed
                            val pId = XDPortID(procIdx, abSeq2[idx].xdSection, abSeq2[idx].portNumber)
                            result2.add(SignalPortAssignment(pId, chain))
                            // Only A-section primaries get a B mirror; a primary placed in another
                            // section by the sequence has no reversed copy.
                            if (abSeq2[idx].xdSection == XDSection.A)
                                result2.add(SignalPortAssignment(XDPortID(procIdx, XDSection.B, abSeq2[idx].portNumber), chain.reversed()))
                        }
                    }
                    isCDOnly && procType.usesXDBoxes -> {
                        val cdSeq2 = makeCDOnlyPrimarySequence(procChains.size)
                        procChains.forEachIndexed { idx, chain ->
                            if (idx >= cdSeq2.size) return@forEachIndexed
                            val pId = XDPortID(procIdx, cdSeq2[idx].xdSection, cdSeq2[idx].portNumber)
                            result2.add(SignalPortAssignment(pId, chain))
                            // Only C-section primaries get a D mirror, matching the A/B rule in
                            // the other redundant branch.
                            if (cdSeq2[idx].xdSection == XDSection.C)
                                result2.add(SignalPortAssignment(XDPortID(procIdx, XDSection.D, cdSeq2[idx].portNumber), chain.reversed()))
                        }
                    }
                    procType.usesXDBoxes -> {
                        val nrSeq2 = makeBalancedNonRedundantSequence(procChains.size)
                        procChains.forEachIndexed { idx, chain ->
                            if (idx >= nrSeq2.size) return@forEachIndexed
                            result2.add(SignalPortAssignment(XDPortID(procIdx, nrSeq2[idx].xdSection, nrSeq2[idx].portNumber), chain))
                        }
                    }
                    procType.usesHeliosSwitches -> {
                        // Helios sequences are sized by ports per switch, not by chain count, so
                        // extra chains past that size get no port.
                        val helSeq = makeHeliosPortSequence(portsPerSwitch = primary.heliosPortsPerSwitch)
                        procChains.forEachIndexed { idx, chain -> if (idx < helSeq.size) result2.add(helSeq[idx].makeAssignment(chain)) }
                    }
                    else -> {
                        // Ports listed as unavailable are removed before indexing, so chains shift
                        // onto the next free port instead of leaving gaps.
                        val sigSeq2 = makeSignalPortSequence(procType, 1).filter { !primary.mxUnavailablePorts.contains(it.portNumber) }
                        procChains.forEachIndexed { idx, chain ->
                            if (idx >= sigSeq2.size) return@forEachIndexed
                            result2.add(SignalPortAssignment(XDPortID(procIdx, sigSeq2[idx].xdSection, sigSeq2[idx].portNumber), chain))
                        }
                    }
                }
            }
            // Processor-level backups are computed from the assignments already built, so this
            // call must stay after every per-processor branch.
            result2.addAll(processorRedundancyBackups(result2, isProcRedundant, procCount))
            return SignalWiringData(result2)
        }

        // ── Single processor (or two processors without split line) ─────────
        // Build port chains wall by wall.
        val globalPortChains = mutableListOf<List<PanelCoord>>()
        // Without a split line, chains are built for all walls first and only then divided across
        // processors, so one wall's chains may span two processors.
        for (w in walls) {
            if (w.isEmpty) continue
            val wm = mapOf(w.id.toString() to w)
            val cols = panelsByColumn(listOf(w), mode)
            when {
                useMostEfficientPack ->
                    globalPortChains.addAll(
                        if (mode.isColumnMajor)
                            greedyPanelPackPixels(cols, wm, pixelBudget)
                        else
                            greedyPanelPackPixelsRowMajor(cols, wm, pixelBudget)
                    )
                mode.isColumnMajor -> {
                    val colGroups = greedyColumnGroupsPixels(cols, wm, pixelBudget, false, null)
                    globalPortChains.addAll(colGroups.map { port ->
                        port.toMutableList().also { rotated ->
                            rotated.indices.forEach { zigzag -> if (zigzag % 2 == 1) rotated[zigzag] = rotated[zigzag].reversed() }
                        }.flatten()
                    })
                }
                else -> {
                    // Row-major: reverse alternate columns of each port group
                    // with the same snake scheme as column-major port packing.
                    val result3 = rowMajorPortGroups(cols, wm, pixelBudget)
                    globalPortChains.addAll(result3.groups.map { port ->
                        port.toMutableList().also { rotated ->
                            rotated.indices.forEach { zigzag -> if (zigzag % 2 == 1) rotated[zigzag] = rotated[zigzag].reversed() }
                        }.flatten()
                    })
                }
            }
        }

        // ── Split chains evenly across procCount processors ──────────────────
        val chainsPerProc = if (procCount > 1)
            // Rounds up so every chain lands somewhere; with 7 chains over 2 processors each chunk
            // holds 4, giving chunks of 4 and 3. When chains are fewer than processors, later
            // processors get no chunk at all.
            maxOf(1, Math.ceil(globalPortChains.size.toDouble() / procCount).toInt())
        else globalPortChains.size
        // A single processor takes the whole list as one chunk, even when it is empty.
        val procChunks: List<List<List<PanelCoord>>> = if (procCount > 1)
            globalPortChains.chunked(chainsPerProc)
        else
            listOf(globalPortChains)

        val result = mutableListOf<SignalPortAssignment>()
        // procIdx comes from the chunk position, so processor numbering follows the order of the
        // chunks.
        procChunks.forEachIndexed { procIdx, portChains ->
            when {
                // ── Full redundancy ──────────────────────────────────────────
                // Reversed copy goes on the redundant port.
                isFullRedundant && procType.usesXDBoxes -> {
                    val primSeq = makeBalancedRedundantPrimarySequence(portChains.size)
                    portChains.forEachIndexed { idx, chain ->
                        if (idx >= primSeq.size) return@forEachIndexed
                        val pId = XDPortID(procIdx, primSeq[idx].xdSection, primSeq[idx].portNumber)
                        result.add(SignalPortAssignment(pId, chain))
                        // Each primary port is paired with the port that redundantPortID derives
                        // from it, carrying the chain reversed.
                        result.add(SignalPortAssignment(redundantPortID(pId), chain.reversed()))
                    }
                }

                // ── Helios redundant ──────────────────────────────────────────
                isRedundant && procType.usesHeliosSwitches -> appendHeliosRedundantAssignments(portChains, procIdx, primary.heliosRedundancyMode, primary.heliosPortsPerSwitch, result)

                // ── SQ200 redundant ───────────────────────────────────────────
                isRedundant && procType.usesQDSBoxes -> {
                    result.addAll(sq200RedundantAssignments(portChains, procIdx, primary.effectiveProcessorPorts, primary.xdPortsPerBox))
                }

                // ── Non-XD redundant ─────────────────────────────────────────
                isRedundant && !procType.usesXDBoxes -> { result.addAll(nonXdRedundantAssignments(portChains, procIdx, procType, primary.effectiveProcessorPorts, primary.mxRedundancyMode, primary.validCustomBackups, primary.mxUnavailablePorts)) }

                // ── A+B redundancy only ───────────────────────────────────────
                isABOnly && procType.usesXDBoxes -> {
                    val abSeq = makeABOnlyPrimarySequence(portChains.size)
                    portChains.forEachIndexed { idx, chain ->
                        if (idx >= abSeq.size) return@forEachIndexed
                        val pId = XDPortID(procIdx, abSeq[idx].xdSection, abSeq[idx].portNumber)
                        result.add(SignalPortAssignment(pId, chain))
                        // A primary placed outside section A here gets no B copy.
                        if (abSeq[idx].xdSection == XDSection.A) {
                            result.add(SignalPortAssignment(
                                XDPortID(procIdx, XDSection.B, abSeq[idx].portNumber), chain.reversed()
                            ))
                        }
                    }
                }

                // ── C+D redundancy only ───────────────────────────────────────
                isCDOnly && procType.usesXDBoxes -> {
                    val cdSeq = makeCDOnlyPrimarySequence(portChains.size)
                    portChains.forEachIndexed { idx, chain ->
                        if (idx >= cdSeq.size) return@forEachIndexed
                        val pId = XDPortID(procIdx, cdSeq[idx].xdSection, cdSeq[idx].portNumber)
                        result.add(SignalPortAssignment(pId, chain))
                        // A primary placed outside section C here gets no D copy.
                        if (cdSeq[idx].xdSection == XDSection.C) {
                            result.add(SignalPortAssignment(
                                XDPortID(procIdx, XDSection.D, cdSeq[idx].portNumber), chain.reversed()
                            ))
                        }
                    }
                }

                // ── Non-redundant XD ─────────────────────────────────────────
                procType.usesXDBoxes -> {
                    val nrSeq = makeBalancedNonRedundantSequence(portChains.size)
                    portChains.forEachIndexed { idx, chain ->
                        if (idx >= nrSeq.size) return@forEachIndexed
                        result.add(SignalPortAssignment(XDPortID(procIdx, nrSeq[idx].xdSection, nrSeq[idx].portNumber), chain))
                    }
                }

                // ── Non-redundant Helios ─────────────────────────────────────
                procType.usesHeliosSwitches -> {
                    val helSeq = makeHeliosPortSequence(portsPerSwitch = primary.heliosPortsPerSwitch)
                    portChains.forEachIndexed { idx, chain -> if (idx < helSeq.size) result.add(helSeq[idx].makeAssignment(chain)) }
                }

                // ── Non-redundant, other processors ──────────────────────────
                else -> {
                    // Ports in the unavailable list are skipped, so the nth chain takes the nth
                    // remaining port.
                    val sigSeq = makeSignalPortSequence(procType, 1).filter { !primary.mxUnavailablePorts.contains(it.portNumber) }
                    portChains.forEachIndexed { idx, chain ->
                        if (idx >= sigSeq.size) return@forEachIndexed
                        result.add(SignalPortAssignment(XDPortID(procIdx, sigSeq[idx].xdSection, sigSeq[idx].portNumber), chain))
                    }
                }
            }
        }

        // Backups are derived from the finished assignment list and appended after it, so primary
        // entries always come first in the result.
        result.addAll(processorRedundancyBackups(result, isProcRedundant, procCount))

        return SignalWiringData(result)
    }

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
        val isColumnMajor = mode.isColumnMajor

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
        data class AbsPanel(val absCol: Int, val absRow: Int, val coord: PanelCoord)

        val all = mutableListOf<AbsPanel>()
        walls.forEach { wall ->
            repeat(wall.widthPanels) { col ->
                repeat(wall.visualRowCount(col)) { row ->
                    if (!wall.isTileDisabled(col, row) && !skipped(wall, col, row)) {
                        all += AbsPanel(
                            absCol  = wall.editorPanelCol + col,
                            absRow  = wall.editorPanelRow + row,
                            coord   = PanelCoord(col = col, row = row, wallID = wall.id),
                        )
                    }
                }
            }
        }

        return if (mode.isColumnMajor) {
            // Negating the row reverses row order for non top-left modes while keeping columns
            // ascending.
            all.sortedWith(compareBy({ it.absCol }, { if (mode.startTop) it.absRow else -it.absRow }))
        } else {
            all.sortedWith(compareBy({ if (mode.startTop) it.absRow else -it.absRow }, { it.absCol }))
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
        data class AbsPanel(val absCol: Int, val absRow: Int, val coord: PanelCoord)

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
                    if (!wall.isTileDisabled(col, row) && !skipped(wall, col, row)) {
                        all += AbsPanel(
                            absCol = groupColumnOf(wall, col, walls, colOffsets),
                            absRow = wall.editorPanelRow + row,
                            coord  = PanelCoord(col = col, row = row, wallID = wall.id),
                        )
                    }
                }
            }
        }

        // Sort by column; within each column rows follow routing-mode order.
        val sorted = all.sortedWith(
            compareBy({ it.absCol }, { if (mode.startTop) it.absRow else -it.absRow })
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
                    if (wall.isTileDisabled(col, row) || skipped(wall, col, row)) return@repeat
                    all += AbsPanel(
                        absCol = groupColumnOf(wall, col, walls, colOffsets),
                        absRow = wall.editorPanelRow + row,
                        coord  = PanelCoord(col = col, row = row, wallID = wall.id),
                    )
                }
            }
        }

        val sorted = all.sortedWith(
            compareBy({ if (mode.startTop) it.absRow else -it.absRow }, { it.absCol })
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
            val px = greedyColumnGroupsColumnPixels(wallMap, fullRasterSlots, colGroup)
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
        return rowByRowPortGroups(rs, { c -> rowMajorPortGroupsPanelPx(wallMap, fullRasterSlots, c) }, pixelBudget)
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

    /** Y-cable chunks pairing adjacent columns. A pair is fed together, row by row
     *  within [wattBudget], unless some row of the pair alone exceeds the budget;
     *  then each column of the pair is stacked alone. A trailing unpaired column
     *  is stacked alone as well. */
    private fun simpleYCableChunks(
        columnGroups: List<List<PanelCoord>>,
        wallMap: Map<String, ScreenWall>,
        wattBudget: Double,
        brightnessMultiplier: Double = 1.0
    ): List<YCableChunk> {
        // The multiplier is floored at 0.01 so a zero or negative brightness never zeroes or flips
        // the wattage.
        val mult = max(0.01, brightnessMultiplier)
        val chunks = mutableListOf<YCableChunk>()
        var i = 0
        while (i < columnGroups.size) {
            val a = columnGroups[i]
            val b = columnGroups.getOrNull(i + 1)
            if (b == null) {
                chunks += simpleYCableChunksStackAlone(wattBudget, wallMap, mult, a)
                i++
                continue
            }
            // When any row of the pair would overload the budget on its own,
            // the two columns stand alone instead.
            val depth = maxOf(a.size, b.size)
            // Checked over the deeper column's length; simpleYCableChunksRowW is called with rows past the
            // end of the shorter column.
            val pairOverloads = (0 until depth).any { r ->
                simpleYCableChunksRowW(wallMap, mult, a, r) +
                    simpleYCableChunksRowW(wallMap, mult, b, r) > wattBudget
            }
            if (pairOverloads) {
                chunks += simpleYCableChunksStackAlone(wattBudget, wallMap, mult, a)
                chunks += simpleYCableChunksStackAlone(wattBudget, wallMap, mult, b)
                i += 2
                continue
            }
            // Stack the pair down row by row, starting a new chunk when the
            // combined rows would exceed the budget; a shorter column simply
            // stops contributing once it runs out.
            var r = 0
            while (r < a.size || r < b.size) {
                val legA = mutableListOf<PanelCoord>()
                val legB = mutableListOf<PanelCoord>()
                var rowsW = 0.0
                var taken = false
                while (r < a.size || r < b.size) {
                    val cost = simpleYCableChunksRowW(wallMap, mult, a, r) +
                        simpleYCableChunksRowW(wallMap, mult, b, r)
                    // A chunk always takes its first row even when that row alone is over budget,
                    // so the loop always advances r.
                    if ((legA.isNotEmpty() || legB.isNotEmpty()) &&
                        rowsW + cost > wattBudget) break
                    taken = true
                    a.getOrNull(r)?.let { legA += it }
                    b.getOrNull(r)?.let { legB += it }
                    rowsW += cost
                    r++
                }
                if (!taken) break // defensive: the first row of a chunk is always taken
                chunks += YCableChunk(
                    listOf(legA, legB).filter { it.isNotEmpty() }
                )
            }
            // Both columns of the pair are consumed, so a third column starts the next pair.
            i += 2
        }
        return chunks
    }

    /** Largest Y-cable branch count of any circuit across [walls], at least 2. */
    fun yCableLegsOf(walls: List<ScreenWall>): Int {
        val most = walls.maxOfOrNull { w ->
            w.powerWiring?.distros
                ?.flatMap { it.socapexOutputs }
                ?.flatMap { it.circuits }
                ?.maxOfOrNull { it.yCableBranches?.size ?: 0 } ?: 0
        } ?: 0
        // Walls with no power wiring or no Y-cable branches count as 0, so the result is never
        // below 2.
        return max(2, most)
    }

    /** Non-empty columns taken [legs] at a time; each group is one Y-cable with one leg per column. */
    private fun wholeColumnYCableChunks(
        columnGroups: List<List<PanelCoord>>,
        legs: Int
    ): List<YCableChunk> =
        columnGroups.filter { it.isNotEmpty() }.chunked(legs).map { YCableChunk(it) }

    /** Greedy pack of all panels, in column order, into circuits within [wattBudget]. */
    private fun greedyPanelPackWatts(
        columnGroups: List<List<PanelCoord>>,
        wallMap: Map<String, ScreenWall>,
        wattBudget: Double,
        brightnessMultiplier: Double = 1.0
    ): List<List<PanelCoord>> {
        val mult = max(0.01, brightnessMultiplier)
        val chunks = mutableListOf<List<PanelCoord>>()
        var current = mutableListOf<PanelCoord>()
        var currentWatts = 0.0
        val allPanels = columnGroups.flatten()
        for (panel in allPanels) {
            val coord = greedyPanelPackWattsPanelW(wallMap, mult, panel)
            // Same greedy rule as per column, but over the flattened panel list, so one circuit
            // can run across a column boundary.
            if (current.isNotEmpty() && currentWatts + coord > wattBudget) {
                chunks.add(current)
                current = mutableListOf()
                currentWatts = 0.0
            }
            current.add(panel)
            currentWatts += coord
        }
        if (current.isNotEmpty()) chunks.add(current)
        return chunks
    }

    /**
     * Column-based circuit packing. When the heaviest column already exceeds
     * [wattBudget], every column is split on its own, greedily at the budget.
     * Otherwise whole columns are grouped, as many per circuit as the heaviest
     * column fits into the budget.
     */
    private fun simpleColumnChunksWatts(
        columnGroups: List<List<PanelCoord>>,
        wallMap: Map<String, ScreenWall>,
        wattBudget: Double,
        brightnessMultiplier: Double = 1.0
    ): List<List<PanelCoord>> {
        val mult = max(0.01, brightnessMultiplier)
        // With no columns this is 0.0, which takes the whole-column path and returns an empty
        // list.
        val maxColWatts = columnGroups.maxOfOrNull { simpleColumnChunksWattsColWatts(wallMap, mult, it) } ?: 0.0
        if (maxColWatts > wattBudget) {
            // A column exceeds the budget: split every column on its own,
            // each column starting on a fresh circuit.
            val chunks = mutableListOf<List<PanelCoord>>()
            for (col in columnGroups) {
                var current = mutableListOf<PanelCoord>()
                var currentWatts = 0.0
                for (panel in col) {
                    val coord = simpleColumnChunksWattsPanelW(wallMap, mult, panel)
                    if (current.isNotEmpty() && currentWatts + coord > wattBudget) {
                        // Close the circuit before adding a panel that would push it over budget;
                        // a panel heavier than the budget still gets a circuit of its own, since
                        // an empty circuit always takes one.
                        chunks.add(current); current = mutableListOf(); currentWatts = 0.0
                    }
                    current.add(panel); currentWatts += coord
                }
                if (current.isNotEmpty()) chunks.add(current)
            }
            return chunks
        }
        // Otherwise whole columns pack together so vertical bars stay contiguous.
        val perCircuit = if (maxColWatts > 0.0) {
            // Whole columns per circuit, sized by the heaviest column so every group fits: budget
            // 1000 W with the heaviest column at 300 W gives 3 columns per circuit.
            max(1, (wattBudget / maxColWatts).toInt())
        } else max(1, columnGroups.size)
        return columnGroups.chunked(perCircuit) { it.flatten() }
    }

    /** Panels in column-major order, as routed with [WiringRoutingMode.TL_COL_MAJOR]. */
    fun columnMajorPanels(walls: List<ScreenWall>): List<PanelCoord> =
        routedPanels(walls, WiringRoutingMode.TL_COL_MAJOR)

    // ── Helios switch port sequences ─────────────────────────────────────────

    fun makeHeliosPortSequence(
        processorCount: Int = 1,
        portsPerSwitch: Int = 12,
        primaryOnly: Boolean = false
    ): List<HeliosPortID> {
        val seq = mutableListOf<HeliosPortID>()
        // Port count per switch is kept within 1..12; a value outside that range is clamped, not
        // rejected.
        val ppsw = portsPerSwitch.coerceIn(1, 12)
        // Primary-only keeps the odd switches 1, 3, 5, 7; these are the primaries that
        // SEAMLESS_SWITCH pairs with the even switch above.
        val switches = if (primaryOnly) (1..8 step 2) else (1..8)
        for (pi in 0 until processorCount) {
            for (sw in switches) {
                for (port in 1..ppsw) {
                    seq.add(HeliosPortID(pi, sw, port))
                }
            }
        }
        return seq
    }

    /** Ports 1..[count] (plus [offset]) on every switch of one processor; [reversed] keeps only the
     *  odd switches, leaving the even switch above each for the reversed backup chain. */
    fun makeHeliosPortSequence(count: Int, reversed: Boolean = false, offset: Int = 0): List<HeliosPortID> =
        makeHeliosPortSequence(portsPerSwitch = count, primaryOnly = reversed)
            .map { it.copy(portNumber = it.portNumber + offset) }

    /** The backup switch port for a primary Helios port, or null when the wall's
     *  redundancy has no switch-local backup. SEAMLESS_SWITCH uses the other switch
     *  of the same odd/even pair, on the same port; TILE_LINK uses the port in the
     *  other half of the same switch. DUAL_HELIOS and NONE return null. */
    fun heliosBackupPortID(primary: HeliosPortID, wall: ScreenWall): HeliosPortID? =
        when (wall.heliosRedundancyMode) {
            HeliosRedundancyMode.SEAMLESS_SWITCH ->
                if (primary.switchNum % 2 == 1)
                    primary.copy(switchNum = primary.switchNum + 1)
                else
                    primary.copy(switchNum = primary.switchNum - 1)
            HeliosRedundancyMode.TILE_LINK -> {
                // Half is at least 1, so a wall with fewer than 2 ports per switch still gets a
                // different port number; with 12 ports, port 3 maps to 9 and 9 to 3.
                val half = (wall.heliosPortsPerSwitch / 2).coerceAtLeast(1)
                if (primary.portNumber <= half)
                    primary.copy(portNumber = primary.portNumber + half)
                else
                    primary.copy(portNumber = primary.portNumber - half)
            }
            HeliosRedundancyMode.NONE, HeliosRedundancyMode.DUAL_HELIOS -> null
        }

    // ── Generic signal port sequences ────────────────────────────────────────

    fun makeSignalPortSequence(
        processorType: ProcessorType,
        processorCount: Int
    ): List<XDPortID> {
        val seq = mutableListOf<XDPortID>()
        val xdSections = listOf(XDSection.A, XDSection.B, XDSection.C, XDSection.D)
        for (pi in 0 until processorCount) {
            // XD-box processors expose 40 ports, sections A to D at 10 each; other types list
            // portsPerUnit ports, all in section A.
            if (processorType.usesXDBoxes) {
                for (section in xdSections) {
                    for (port in 1..10) {
                        seq.add(XDPortID(pi, section, port))
                    }
                }
            } else {
                for (port in 1..processorType.portsPerUnit) {
                    seq.add(XDPortID(pi, XDSection.A, port))
                }
            }
        }
        return seq
    }

    // ── XD port sequences ────────────────────────────────────────────────────

    /** Primary-only port sequence (sections A and C, ports 1-10 each). */
    private fun makePrimaryPortSequence(processorCount: Int): List<XDPortID> {
        val seq = mutableListOf<XDPortID>()
        for (pi in 0 until processorCount) {
            // Sections A and C only, 20 ports per processor.
            for (section in listOf(XDSection.A, XDSection.C)) {
                for (port in 1..10) {
                    seq.add(XDPortID(pi, section, port))
                }
            }
        }
        return seq
    }

    // ─── Balanced fill ─────────────────────────────────────────────────────────

    /**
     * Spread [totalPorts] ports evenly across the given XD sections on processor 0.
     *
     * Each section gets totalPorts / k ports, the first totalPorts % k sections get
     * one more, and no section gets more than 10. Ports within a section are
     * numbered from 1.
     */
    private fun balancedXDSequence(totalPorts: Int, sections: List<XDSection>): List<XDPortID> {
        // Sections are filled in list order. The first totalPorts % k sections get the extra port.
        val k = sections.size
        if (k == 0 || totalPorts == 0) return emptyList()
        val spb    = totalPorts / k     // base ports per box
        val extras = totalPorts % k     // boxes that get one extra
        val seq = mutableListOf<XDPortID>()
        sections.forEachIndexed { i, section ->
            val portsInBox = minOf(spb + if (i < extras) 1 else 0, 10)
            // When portsInBox is 0 the range is 1..1, but the check below adds nothing, so the
            // section stays empty.
            for (port in 1..maxOf(1, portsInBox)) {
                if (port <= portsInBox) seq += XDPortID(0, section, port)
            }
        }
        return seq
    }

    private fun makeBalancedNonRedundantSequence(totalPorts: Int): List<XDPortID> {
        // This picks the fewest sections that can hold totalPorts at 10 ports each. For example,
        // 23 ports go across A, B and C as 8, 8 and 7.
        val boxes = when {
            totalPorts <= 10 -> listOf(XDSection.A)
            totalPorts <= 20 -> listOf(XDSection.A, XDSection.B)
            totalPorts <= 30 -> listOf(XDSection.A, XDSection.B, XDSection.C)
            else             -> listOf(XDSection.A, XDSection.B, XDSection.C, XDSection.D)
        }
        return balancedXDSequence(totalPorts, boxes)
    }

    private fun makeCDOnlyPrimarySequence(totalPorts: Int): List<XDPortID> {
        val seq = mutableListOf<XDPortID>()
        for (p in 1..minOf(totalPorts, 10))       seq += XDPortID(0, XDSection.A, p)
        if (totalPorts > 10)
            // Sections are filled one after another to 10 ports each. Section D is never used, and
            // ports above 30 are dropped.
            for (p in 1..minOf(totalPorts - 10, 10)) seq += XDPortID(0, XDSection.B, p)
        if (totalPorts > 20)
            for (p in 1..minOf(totalPorts - 20, 10)) seq += XDPortID(0, XDSection.C, p)
        return seq
    }

    private fun makeABOnlyPrimarySequence(totalPorts: Int): List<XDPortID> {
        val seq = mutableListOf<XDPortID>()
        for (p in 1..minOf(totalPorts, 10))       seq += XDPortID(0, XDSection.A, p)
        if (totalPorts > 10)
            // This skips B, so primaries land in A, C and D.
            for (p in 1..minOf(totalPorts - 10, 10)) seq += XDPortID(0, XDSection.C, p)
        if (totalPorts > 20)
            for (p in 1..minOf(totalPorts - 20, 10)) seq += XDPortID(0, XDSection.D, p)
        return seq
    }

    private fun makeBalancedRedundantPrimarySequence(totalPorts: Int): List<XDPortID> {
        // Primaries use only A and C, which leaves B and D free for their partners in
        // redundantPortID.
        val primaryBoxes = if (totalPorts <= 10) listOf(XDSection.A)
                           else listOf(XDSection.A, XDSection.C)
        return balancedXDSequence(totalPorts, primaryBoxes)
    }

    fun makeRowMajorPortSequence(
        portsPerZone: Int,
        processorType: ProcessorType,
        processorCount: Int,
    ): List<XDPortID> {
        // Processor types without XD boxes, and zone sizes of 0 or less, fall back to the plain
        // signal sequence.
        if (!processorType.usesXDBoxes || portsPerZone <= 0) return makeSignalPortSequence(processorType, processorCount)
        val seq = mutableListOf<XDPortID>()
        for (processorIndex in 0 until processorCount) {
            listOf(XDSection.A, XDSection.B, XDSection.C, XDSection.D).forEach { sec ->
                for (p in 1..10) seq += XDPortID(processorIndex, sec, p)
            }
        }
        return seq
    }

    private fun makeRowMajorPrimaryPortSequence(
        portsPerZone: Int,
        processorCount: Int,
        totalPorts: Int = Int.MAX_VALUE,
    ): List<XDPortID> {
        if (portsPerZone <= 0) return emptyList()
        val seq = mutableListOf<XDPortID>()
        for (processorIndex in 0 until processorCount) {
            when {
                // Only one section is needed when it holds 10 ports or fewer. maxOf keeps at least
                // port 1 when totalPorts is 0 or less.
                totalPorts <= 10 ->
                    for (p in 1..maxOf(1, minOf(totalPorts, 10)))
                        seq += XDPortID(processorIndex, XDSection.A, p)
                else ->
                    listOf(XDSection.A, XDSection.C).forEach { sec ->
                        for (p in 1..10) seq += XDPortID(processorIndex, sec, p)
                    }
            }
        }
        return seq
    }

    private fun redundantPortID(primary: XDPortID): XDPortID {
        // Every section other than A maps to D, so a C primary pairs with D at the same port
        // number.
        val partnerSection = if (primary.xdSection == XDSection.A) XDSection.B else XDSection.D
        return XDPortID(
            processorIndex = primary.processorIndex,
            xdSection = partnerSection,
            portNumber = primary.portNumber
        )
    }

    // ─── SQ200 port helpers ──────────────────────────────────────────────────

    fun sq200BackupPort(primaryPort: Int, portsPerBox: Int = 10): Int {
        // Zero-based box index. With portsPerBox 10, port 7 is in box 0 and gets backup 17, and
        // port 23 is in box 2 and gets backup 33.
        val boxIndex = (primaryPort - 1) / portsPerBox
        // Odd boxes point back down, so port 17 maps to 7. The result can go above portsPerUnit,
        // so callers check the range.
        return if (boxIndex % 2 == 0) primaryPort + portsPerBox else primaryPort - portsPerBox
    }

    fun makeSq200PrimaryPortSequence(portsPerUnit: Int, portsPerBox: Int = 10): List<Int> {
        val seq = mutableListOf<Int>()
        var boxStart = 0
        // Only even boxes (0, 2, 4…) carry primaries. With portsPerUnit 25 and portsPerBox 10 this
        // gives 1..10 and 21..25, leaving 11..20 for backups.
        while (boxStart * portsPerBox < portsPerUnit) {
            for (p in 1..portsPerBox) {
                val port = boxStart * portsPerBox + p
                // Cuts the last box short, so a partly filled unit never yields a port above
                // portsPerUnit.
                if (port <= portsPerUnit) seq += port
            }
            boxStart += 2
        }
        return seq
    }

    private fun sq200RedundantAssignments(
        portChains: List<List<PanelCoord>>,
        procIdx: Int,
        portsPerUnit: Int,
        portsPerBox: Int
    ): List<SignalPortAssignment> {
        val out = mutableListOf<SignalPortAssignment>()
        val primarySeq = makeSq200PrimaryPortSequence(portsPerUnit, portsPerBox)
        portChains.forEachIndexed { idx, chain ->
            val primaryPort = primarySeq.getOrNull(idx) ?: return@forEachIndexed
            val backupPort = sq200BackupPort(primaryPort, portsPerBox)
            out += SignalPortAssignment(XDPortID(procIdx, XDSection.A, primaryPort), chain)
            // A primary whose backup would fall past portsPerUnit still gets its primary
            // assignment but no backup.
            if (backupPort in 1..portsPerUnit)
                out += SignalPortAssignment(XDPortID(procIdx, XDSection.A, backupPort), chain.reversed())
        }
        return out
    }

    // ─── Non-XD redundancy ───────────────────────────────────────────────────

    private fun nonXdRedundantAssignments(
        portChains: List<List<PanelCoord>>,
        procIdx: Int,
        procType: ProcessorType,
        portsPerUnit: Int,
        mxMode: MXRedundancyMode,
        customBackups: List<MXBackupPair>,
        unavailablePorts: Set<Int> = emptySet()
    ): List<SignalPortAssignment> {
        val out = mutableListOf<SignalPortAssignment>()
        when {
            procType.isCoex && mxMode == MXRedundancyMode.SPLIT -> {
                // Ports 1..half are primaries and half+1..2*half are their backups. With
                // portsPerUnit 8, port 3 backs up to 7. Chains past half are skipped.
                val half = portsPerUnit / 2
                portChains.forEachIndexed { idx, chain ->
                    val port = idx + 1
                    if (port <= half) {
                        nonXdRedundantAssignmentsAdd(portsPerUnit, unavailablePorts, out, procIdx, port, chain)
                        nonXdRedundantAssignmentsAdd(portsPerUnit, unavailablePorts, out, procIdx, half + port, chain.reversed())
                    }
                }
            }
            procType.isCoex && mxMode == MXRedundancyMode.CUSTOM -> {
                val backupPorts = customBackups.map { it.backupPort }.toSet()
                // Any port listed as a backup is never used as a primary. Chains are given the
                // remaining ports in ascending order.
                val primaryPorts = (1..portsPerUnit).filter { it !in backupPorts }
                portChains.forEachIndexed { idx, chain ->
                    val port = primaryPorts.getOrNull(idx) ?: return@forEachIndexed
                    nonXdRedundantAssignmentsAdd(portsPerUnit, unavailablePorts, out, procIdx, port, chain)
                    // A primary can have zero or several backups. Each backup gets the chain
                    // reversed, so the signal enters from the far end.
                    customBackups
                        .filter { it.primaryPort == port }
                        .forEach { pair ->
                            nonXdRedundantAssignmentsAdd(portsPerUnit, unavailablePorts, out, procIdx, pair.backupPort, chain.reversed())
                        }
                }
            }
            else -> {
                portChains.forEachIndexed { idx, chain ->
                    val port = idx * 2 + 1
                    nonXdRedundantAssignmentsAdd(portsPerUnit, unavailablePorts, out, procIdx, port, chain)
                    nonXdRedundantAssignmentsAdd(portsPerUnit, unavailablePorts, out, procIdx, port + 1, chain.reversed())
                }
            }
        }
        return out
    }

    // ─── Helios redundancy assignments ────────────────────────────────────────

    private fun appendHeliosRedundantAssignments(
        portChains: List<List<PanelCoord>>,
        procIdx: Int,
        mode: HeliosRedundancyMode,
        portsPerSwitch: Int,
        into: MutableList<SignalPortAssignment>
    ) {
        when (mode) {
            HeliosRedundancyMode.SEAMLESS_SWITCH -> {
                // The sequence is reversed, and each backup sits on switchNum + 1 at the same port
                // number. Both ports carry the same chain in opposite directions.
                val portSeq = makeHeliosPortSequence(count = portsPerSwitch, reversed = true)
                portChains.forEachIndexed { idx, chain ->
                    val heliosPort = portSeq.getOrNull(idx) ?: return@forEachIndexed
                    into += HeliosPortID(procIdx, heliosPort.switchNum, heliosPort.portNumber)
                        .makeAssignment(chain)
                    into += HeliosPortID(procIdx, heliosPort.switchNum + 1, heliosPort.portNumber)
                        .makeAssignment(chain.reversed())
                }
            }
            HeliosRedundancyMode.TILE_LINK -> {
                // The lower half of each switch holds primaries and port + half holds the backup.
                // With 16 ports, port 3 backs up to 11. maxOf keeps half at least 1 when there are
                // fewer than two ports.
                val half = maxOf(1, portsPerSwitch / 2)
                val portSeq = makeHeliosPortSequence(count = half)
                portChains.forEachIndexed { idx, chain ->
                    val heliosPort = portSeq.getOrNull(idx) ?: return@forEachIndexed
                    into += HeliosPortID(procIdx, heliosPort.switchNum, heliosPort.portNumber)
                        .makeAssignment(chain)
                    into += HeliosPortID(procIdx, heliosPort.switchNum, heliosPort.portNumber + half)
                        .makeAssignment(chain.reversed())
                }
            }
            // These modes place only primary assignments on this path.
            HeliosRedundancyMode.DUAL_HELIOS,
            HeliosRedundancyMode.NONE -> {
                val portSeq = makeHeliosPortSequence(count = portsPerSwitch)
                portChains.forEachIndexed { idx, chain ->
                    val heliosPort = portSeq.getOrNull(idx) ?: return@forEachIndexed
                    into += HeliosPortID(procIdx, heliosPort.switchNum, heliosPort.portNumber)
                        .makeAssignment(chain)
                }
            }
        }
    }

    // ─── Column offset ────────────────────────────────────────────────────────

    fun groupColumnOf(
        wall: ScreenWall,
        col: Int,
        walls: List<ScreenWall>,
        offsets: Map<java.util.UUID, Int>
    ): Int {
        // A stored offset overrides the wall's own editorPanelCol.
        val offset = offsets[wall.id] ?: wall.editorPanelCol
        // Only the first wall's groupUnifiedMode flag is checked. It switches the whole list to
        // pixel-based columns.
        return if (walls.firstOrNull()?.groupUnifiedMode == true) {
            // Column position is measured in units of the first wall's pixel width and rounded.
            // groupPanelCol 0, col 2, pixelsWide 200 and reference width 100 give column 4.
            val refPxW = walls.firstOrNull()?.pixelsWide ?: 1
            ((wall.groupPanelCol + col * wall.pixelsWide).toDouble() / maxOf(1, refPxW)).roundToInt()
        } else {
            offset + col
        }
    }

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

    // ── Processor count ───────────────────────────────────────────────────────

    /** Same as [processorCount]. */
    fun sx40Count(walls: List<ScreenWall>): Int = processorCount(walls)

    /**
     * Processor count for any processor type.
     * Uses [ScreenWall.processorsNeededAlone] as the source of truth for single walls,
     * and [ProcessorGroup] for multi-wall groups.
     */
    fun processorCount(walls: List<ScreenWall>): Int {
        /**
         * No walls still yields one processor, so callers never see a count of zero.
         */
        if (walls.isEmpty()) return 1
        if (walls.size == 1) {
            val w = walls[0]
            // A null processorsNeededAlone counts as 1, and the maxOf floor keeps a zero or
            // negative value at 1.
            return maxOf(1, w.processorsNeededAlone ?: 1)
        }
        // Multi-wall: group count
        val group = ProcessorGroup(groupID = walls[0].processorGroupID, walls = walls)
        return maxOf(1, group.processorsNeeded)
    }

    /** Base (non-redundant) processor count — same as [baseProcessorCount]. */
    fun sx40BaseCount(walls: List<ScreenWall>): Int = baseProcessorCount(walls)

    /** Base (non-redundant) processor count for any processor type. */
    fun baseProcessorCount(walls: List<ScreenWall>): Int {
        if (walls.isEmpty()) return 1
        if (walls.size == 1) {
            val w = walls[0]
            // Unlike the other branches this one has no maxOf floor, so the result is
            // baseProcessorCount (1 when null) plus extraProcessors as they stand. For example, 2
            // + 1 gives 3.
            return (w.baseProcessorCount ?: 1) + w.extraProcessors
        }
        val group = ProcessorGroup(groupID = walls[0].processorGroupID, walls = walls)
        return maxOf(1, group.baseProcessorCount)
    }

    // ── Zone range ────────────────────────────────────────────────────────────

    /**
     * Physical column extent of each processor zone, sorted by its left edge.
     * Uses the first wall's signal wiring when any of its chains carries panels,
     * otherwise a positional column split. Returns an empty list for a single
     * active wall or a single processor.
     */
    fun processorZonesPhysical(walls: List<ScreenWall>): List<ProcessorZonePhysical> {
        val active = walls.filter { !it.isEmpty }
        // Zones only mean something across several walls, so one non-empty wall or none yields no
        // zones.
        if (active.size <= 1) return emptyList()
        val wallById = active.associateBy { it.id }

        // Prefer the wall's signal wiring when its chains carry panels.
        val wiring = active.firstOrNull()?.signalWiring
        if (wiring != null && wiring.assignments.any { it.panelChain.isNotEmpty() }) {
            val byProc = HashMap<Int, IntArray>() // [0] = minCol, [1] = maxCol
            for (a in wiring.assignments) {
                for (coord in a.panelChain) {
                    // Panels whose wall is empty or unknown are skipped and do not widen any zone.
                    val wall = wallById[coord.wallID] ?: continue
                    val (l, r) = processorZonesPhysicalEdgesFor(wall, coord.col)
                    val e = byProc.getOrPut(a.portID.processorIndex) {
                        // The MAX/MIN sentinels are replaced by the first panel's edges. A
                        // processor only gets an entry once it has a panel, so no sentinel
                        // survives into the result.
                        intArrayOf(Int.MAX_VALUE, Int.MIN_VALUE)
                    }
                    if (l < e[0]) e[0] = l
                    if (r > e[1]) e[1] = r
                }
            }
            // Zone indices come from the processor index on each port, so a processor without
            // panels is absent rather than an empty zone.
            return byProc.entries
                .map { ProcessorZonePhysical(it.key, it.value[0], it.value[1]) }
                .sortedBy { it.minX }
        }

        // Fallback: positional column split.
        val procCount = baseProcessorCount(active)
        // The positional split is skipped for one processor, matching the single-processor case in
        // the doc.
        if (procCount <= 1) return emptyList()
        val mode  = active.first().wiringRoutingMode
        val cols  = panelsByColumn(active, mode)
        if (cols.isEmpty()) return emptyList()
        val zones = procZoneRanges(active, cols.size, procCount, mode)
        // Each zone spans the outermost edges of its columns. A zone where no column resolves to
        // edges is dropped, which can leave gaps in the zone indices.
        return zones.mapIndexedNotNull { idx, r ->
            val e = r.mapNotNull { colIdx -> processorZonesPhysicalColEdges(cols, wallById, colIdx) }
            if (e.isEmpty()) null
            else ProcessorZonePhysical(idx, e.minOf { it.first }, e.maxOf { it.second })
        }.sortedBy { it.minX }
    }

    // ── Signal port helpers ───────────────────────────────────────────────────

    /** Hands one zone's columns to [assigner], collecting into [assignments]. */
    private fun assignZone(
        assigner: (zoneColumns: List<List<PanelCoord>>, procIdx: Int, columnMajor: Boolean, into: MutableList<SignalPortAssignment>) -> Unit,
        assignments: MutableList<SignalPortAssignment>,
        zoneColumns: List<List<PanelCoord>>,
        procIdx: Int,
        columnMajor: Boolean,
    ) {
        assigner(zoneColumns, procIdx, columnMajor, assignments)
    }

    /** Builds the function that packs one zone's columns into chains and assigns signal ports to them. */
    private fun zoneAssigner(
        primary: ScreenWall,
        walls: List<ScreenWall>,
        ignoreBudget: Boolean,
        isFullRedundant: Boolean,
        procType: ProcessorType,
        isRedundant: Boolean,
        isABOnly: Boolean,
        isCDOnly: Boolean,
    ): (List<List<PanelCoord>>, Int, Boolean, MutableList<SignalPortAssignment>) -> Unit {
        // An empty zone adds nothing. The first matching branch of the when decides the port
        // scheme, so the order of its conditions matters.
        return { zoneColumns, procIdx, columnMajorRaw, assignments ->
            if (zoneColumns.isNotEmpty()) {
                // ULL walls always use column-major port order; packing still follows the requested order.
                val columnMajor = if (primary.ullActive) true else columnMajorRaw
                val packed = packZoneChains(walls, zoneColumns, columnMajorRaw, ignoreBudget)
                val pChains = packed.chains
                val pPerZone = packed.portsPerZone

                when {
                    // Full redundancy pairs each primary port with its redundant port, which
                    // drives the same chain reversed so every panel is fed from both ends. Chains
                    // past the end of the port sequence get no port.
                    isFullRedundant && procType.usesXDBoxes -> {
                        val pSeq = if (columnMajor) makeBalancedRedundantPrimarySequence(pChains.size)
                                   else makeRowMajorPrimaryPortSequence(pPerZone, 1, if (walls.size > 1) pChains.size else Int.MAX_VALUE)
                        for (idx in pChains.indices) {
                            if (idx >= pSeq.size) break
                            val pID = XDPortID(procIdx, pSeq[idx].xdSection, pSeq[idx].portNumber)
                            assignments.add(SignalPortAssignment(pID, pChains[idx]))
                            assignments.add(SignalPortAssignment(redundantPortID(pID), pChains[idx].reversed()))
                        }
                    }

                    // These redundant branches are reached only when full redundancy is off or the
                    // processor type does not use XD boxes.
                    isRedundant && procType.usesHeliosSwitches -> {
                        appendHeliosRedundantAssignments(
                            pChains, procIdx, primary.heliosRedundancyMode,
                            primary.heliosPortsPerSwitch, assignments,
                        )
                    }

                    isRedundant && procType.usesQDSBoxes -> {
                        assignments.addAll(
                            sq200RedundantAssignments(
                                pChains, procIdx,
                                primary.effectiveProcessorPorts,
                                primary.xdPortsPerBox,
                            )
                        )
                    }

                    isRedundant && !procType.usesXDBoxes -> {
                        assignments.addAll(
                            nonXdRedundantAssignments(
                                pChains, procIdx, procType,
                                primary.effectiveProcessorPorts,
                                primary.mxRedundancyMode,
                                primary.validCustomBackups,
                                primary.mxUnavailablePorts,
                            )
                        )
                    }

                    // In A/B-only mode only chains placed on section A get a section B backup on
                    // the same port number, driven in reverse. Chains on other sections stay
                    // single-fed.
                    isABOnly && procType.usesXDBoxes -> {
                        val pSeq = makeABOnlyPrimarySequence(pChains.size)
                        for (idx in pChains.indices) {
                            if (idx >= pSeq.size) break
                            val pID = XDPortID(procIdx, pSeq[idx].xdSection, pSeq[idx].portNumber)
                            assignments.add(SignalPortAssignment(pID, pChains[idx]))
                            if (pSeq[idx].xdSection == XDSection.A) {
                                assignments.add(
                                    SignalPortAssignment(
                                        XDPortID(procIdx, XDSection.B, pSeq[idx].portNumber),
                                        pChains[idx].reversed(),
                                    )
                                )
                            }
                        }
                    }

                    // This mirrors the A/B case. Only chains placed on section C get a reversed
                    // backup on section D at the same port number.
                    isCDOnly && procType.usesXDBoxes -> {
                        val pSeq = makeCDOnlyPrimarySequence(pChains.size)
                        for (idx in pChains.indices) {
                            if (idx >= pSeq.size) break
                            val pID = XDPortID(procIdx, pSeq[idx].xdSection, pSeq[idx].portNumber)
                            assignments.add(SignalPortAssignment(pID, pChains[idx]))
                            if (pSeq[idx].xdSection == XDSection.C) {
                                assignments.add(
                                    SignalPortAssignment(
                                        XDPortID(procIdx, XDSection.D, pSeq[idx].portNumber),
                                        pChains[idx].reversed(),
                                    )
                                )
                            }
                        }
                    }

                    // This is the plain non-redundant XD case: each chain gets one port, in
                    // balanced order for column-major or row-major order otherwise.
                    procType.usesXDBoxes -> {
                        val pSeq = if (columnMajor) makeBalancedNonRedundantSequence(pChains.size)
                                   else makeRowMajorPortSequence(pPerZone, procType, 1)
                        for (idx in pChains.indices) {
                            if (idx >= pSeq.size) break
                            assignments.add(
                                SignalPortAssignment(
                                    XDPortID(procIdx, pSeq[idx].xdSection, pSeq[idx].portNumber),
                                    pChains[idx],
                                )
                            )
                        }
                    }

                    procType.usesHeliosSwitches -> {
                        // The Helios port sequence does not depend on the zone's chain count, so
                        // any chains beyond its length get no port.
                        val pSeq = makeHeliosPortSequence(portsPerSwitch = primary.heliosPortsPerSwitch)
                        for (idx in pChains.indices) {
                            if (idx >= pSeq.size) break
                            assignments.add(HeliosPortID(procIdx, pSeq[idx].switchNum, pSeq[idx].portNumber).makeAssignment(pChains[idx]))
                        }
                    }

                    else -> {
                        // In column-major order, ports listed in mxUnavailablePorts are skipped
                        // before chains are matched to ports. The row-major sequence is not
                        // filtered this way.
                        val pSeq = if (columnMajor) makeSignalPortSequence(procType, 1).filter { it.portNumber !in primary.mxUnavailablePorts }
                                   else makeRowMajorPortSequence(pPerZone, procType, 1)
                        for (idx in pChains.indices) {
                            if (idx >= pSeq.size) break
                            assignments.add(
                                SignalPortAssignment(
                                    XDPortID(procIdx, pSeq[idx].xdSection, pSeq[idx].portNumber),
                                    pChains[idx],
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    // ── Fill-first multi-zone ──────────────────────────────────────────────────

    /** Port count for Most efficient wiring without mutating wall state (fill-first probe). */
    private fun fillFirstZonesPrimaryPorts(
        proc: ProcessorType,
        assigner: (List<List<PanelCoord>>, Int, Boolean, MutableList<SignalPortAssignment>) -> Unit,
        mode: WiringRoutingMode,
        zoneColumns: List<List<PanelCoord>>,
        widthPx: Int,
        heightPx: Int,
    ): Int? {
        if (widthPx > proc.maxPixelWidth || heightPx > proc.maxPixelHeight) return null
        // Multiplied as Long so a large width times height cannot overflow Int before the compare.
        if (widthPx.toLong() * heightPx > proc.maxTotalPixels) return null
        val scratch = mutableListOf<SignalPortAssignment>()
        assigner(zoneColumns, 0, mode.isColumnMajor, scratch)
        val wired = scratch.flatMap { it.panelChain }.toHashSet()
        // Any panel left unwired means the zone cannot be served in one pass, which is treated the
        // same as exceeding the pixel limits.
        if (!zoneColumns.all { col -> col.all { it in wired } }) return null
        // Counts distinct panel sets, so two assignments carrying the same panels count as one
        // port.
        return scratch.map { it.panelChain.toSet() }.distinct().size
    }

    /** Contiguous zone slices along columns or rows. */
    private fun fillFirstZonesGreedy(
        units: Int,
        zonePorts: (Int, Int) -> Int?,
    ): Pair<List<Int>, List<Int>>? {
        val bounds = mutableListOf<Int>()
        val ports = mutableListOf<Int>()
        var a = 0
        while (a < units) {
            var b = a + 1
            // A single unit that fails the probe makes the whole split impossible, so the result
            // is null rather than a partial layout.
            var p = zonePorts(a, b) ?: return null
            // Widens the zone one unit at a time while it still fits; the first failing width
            // stops growth, so zones are greedy, not balanced.
            while (b < units) {
                val next = zonePorts(a, b + 1) ?: break
                b++
                p = next
            }
            // Bounds hold only interior cut points: with units 5 split as [0,3) and [3,5), bounds
            // is [3] and ports has two entries.
            if (b < units) bounds.add(b)
            ports.add(p)
            a = b
        }
        return bounds to ports
    }

    private fun fillFirstZonesBandPorts(
        wall: ScreenWall,
        columnGroups: List<List<PanelCoord>>,
        proc: ProcessorType,
        assigner: (List<List<PanelCoord>>, Int, Boolean, MutableList<SignalPortAssignment>) -> Unit,
        mode: WiringRoutingMode,
        r0: Int,
        r1: Int,
    ): Int? {
        val band = columnGroups.map { col ->
            col.filter { it.row >= r0 && (r1 >= wall.heightRows || it.row < r1) }
        }.filter { it.isNotEmpty() }
        return fillFirstZonesPrimaryPorts(proc, assigner, mode, band,
            wall.pixelWidth, wall.rowSpanPx(r0, r1))
    }

    private fun fillFirstZonesColumnPorts(
        columnGroups: List<List<PanelCoord>>,
        wall: ScreenWall,
        proc: ProcessorType,
        assigner: (List<List<PanelCoord>>, Int, Boolean, MutableList<SignalPortAssignment>) -> Unit,
        mode: WiringRoutingMode,
        c0: Int,
        c1: Int,
    ): Int? =
        fillFirstZonesPrimaryPorts(proc, assigner, mode, columnGroups.subList(c0, c1),
            (c1 - c0) * wall.pixelsWide, wall.pixelHeight)

    // ── Shared helpers ─────────────────────────────────────────────────────────

    /**
     * Returns per-port panel chains (pixel-budget packing) for the given wall.
     * With ULL active, uses heliosUllChains.
     * When [useMostEff] is true, uses greedyPanelPackPixels (column-major) or
     * greedyPanelPackPixelsRowMajor (row-major) to minimise the number of ports.
     * When [useMostEff] is false, uses the simple pack (alternating direction).
     */
    private fun autoRouteSignalMirrorBuildChains(
        mode: WiringRoutingMode, primary: ScreenWall, pixelBudget: Int,
        useMostEff: Boolean, wall: ScreenWall,
    ): List<List<PanelCoord>> {
        val wm = mapOf(wall.id.toString() to wall)
        val cols = panelsByColumn(listOf(wall), mode)
        return when {
            // ULL takes precedence over the useMostEff choice whenever the primary wall has it
            // active.
            primary.ullActive ->
                heliosUllChains(
                    cols,
                    wm,
                    pixelBudget,
                    interleaved = primary.ullEffectiveCabling == UllCabling.INTERLEAVED,
                )
            useMostEff && mode.isColumnMajor ->
                greedyPanelPackPixels(cols, wm, pixelBudget)
            useMostEff ->
                greedyPanelPackPixelsRowMajor(cols, wm, pixelBudget)
            mode.isColumnMajor ->
                greedyColumnGroupsPixels(cols, wm, pixelBudget).map { pc ->
                    pc.toMutableList().also { c -> for (i in c.indices) if (i % 2 == 1) c[i] = c[i].reversed() }.flatten()
                }
            else ->
                rowMajorPortGroups(cols, wm, pixelBudget).groups.map { pc ->
                    pc.toMutableList().also { c -> for (i in c.indices) if (i % 2 == 1) c[i] = c[i].reversed() }.flatten()
                }
        }
    }

    private fun autoRoutePowerPlaceChunk(
        circuitIdx: kotlin.jvm.internal.Ref.IntRef,
        socIdx: kotlin.jvm.internal.Ref.IntRef,
        distroIdx: kotlin.jvm.internal.Ref.IntRef,
        distros: MutableList<PowerDistro>,
        branches: List<List<PanelCoord>>,
    ) {
        // Each socapex output holds 6 circuits; the seventh chunk rolls over to circuit 0 of the
        // next socapex.
        if (circuitIdx.element >= 6) { circuitIdx.element = 0; socIdx.element++ }
        // Each distro holds 8 socapex outputs; past that a new distro is appended and indexed, so
        // the list grows on demand and never wraps back to an earlier distro.
        if (socIdx.element >= 8) { socIdx.element = 0; distroIdx.element++; distros.add(PowerDistro.make(distroIdx.element)) }
        val soc = distros[distroIdx.element].socapexOutputs[socIdx.element]
        // A chunk with several branches keeps them separately (Y-cable legs); a single-branch
        // chunk stores null so plain circuits carry only the flat chain.
        val circuit = soc.circuits[circuitIdx.element].copy(
            panelChain = branches.flatten(),
            yCableBranches = if (branches.size > 1) branches else null,
        )
        distros[distroIdx.element] = distros[distroIdx.element].copy(
            socapexOutputs = distros[distroIdx.element].socapexOutputs.toMutableList().also {
                // The distro, socapex list and circuit list are all rebuilt as copies; only the
                // list entry in distros is replaced.
                it[socIdx.element] = soc.copy(circuits = soc.circuits.toMutableList().also { c -> c[circuitIdx.element] = circuit })
            }
        )
        // The indices are left pointing at the next free slot, so rollover happens lazily on the
        // following call rather than right after the last slot fills.
        circuitIdx.element++
    }

    private fun autoRoutePowerRouteChunks(
        primary: ScreenWall,
        yCableLegs: Int,
        wattBudget: Double,
        brightnessMultiplier: Double,
        circuitIdx: kotlin.jvm.internal.Ref.IntRef,
        socIdx: kotlin.jvm.internal.Ref.IntRef,
        distroIdx: kotlin.jvm.internal.Ref.IntRef,
        distros: MutableList<PowerDistro>,
        columnGroups: List<List<PanelCoord>>,
        wallMap: Map<String, ScreenWall>,
    ) {
        // Each entry holds the branches of one circuit.
        val chunks: List<List<List<PanelCoord>>> = when {
            // More than two legs always uses whole-column chunks, regardless of the port formula.
            primary.powerYCableEnabled && yCableLegs > 2 ->
                wholeColumnYCableChunks(columnGroups, yCableLegs).map { it.branches }
            primary.powerYCableEnabled -> when (primary.powerPortFormula) {
                PortFormula.MOST_EFFICIENT ->
                    yCableMostEfficientChunks(columnGroups, wallMap, wattBudget, brightnessMultiplier)
                        .map { it.branches }
                PortFormula.SIMPLEST ->
                    simpleYCableChunks(columnGroups, wallMap, wattBudget, brightnessMultiplier)
                        .map { it.branches }
            }
            else -> when (primary.powerPortFormula) {
                PortFormula.MOST_EFFICIENT ->
                    greedyPanelPackWatts(columnGroups, wallMap, wattBudget, brightnessMultiplier)
                        .map { listOf(it) }
                PortFormula.SIMPLEST ->
                    simpleColumnChunksWatts(columnGroups, wallMap, wattBudget, brightnessMultiplier)
                        .map { listOf(it) }
            }
        }
        // Chunks are placed in order, so circuit numbering follows the chunking order.
        for (c in chunks) {
            autoRoutePowerPlaceChunk(circuitIdx, socIdx, distroIdx, distros, c)
        }
    }

    // ── Sort key helpers ───────────────────────────────────────────────────────

    private fun routedPanelsColumnKey(mode: WiringRoutingMode, a: RoutedPanelsAbsPanel): Comparable<*> =
        if (mode.startLeft) a.absCol else -a.absCol

    private fun routedPanelsRowKey(mode: WiringRoutingMode, a: RoutedPanelsAbsPanel): Comparable<*> =
        if (mode.startTop) a.absRow else -a.absRow

    private fun routedPanelsRowKeyAlt(mode: WiringRoutingMode, a: RoutedPanelsAbsPanel): Comparable<*> =
        if (mode.startTop) a.absRow else -a.absRow

    private fun routedPanelsColumnKeyAlt(mode: WiringRoutingMode, a: RoutedPanelsAbsPanel): Comparable<*> =
        if (mode.startLeft) a.absCol else -a.absCol

    private fun panelsByColumnColumnKey(mode: WiringRoutingMode, a: PanelsByColumnAbsPanel): Comparable<*> =
        if (mode.startLeft) a.absCol else -a.absCol

    private fun panelsByColumnRowKey(mode: WiringRoutingMode, a: PanelsByColumnAbsPanel): Comparable<*> =
        if (mode.startTop) a.absRow else -a.absRow

    private fun panelsByRowRowKey(mode: WiringRoutingMode, a: PanelsByRowAbsPanel): Comparable<*> =
        if (mode.startTop) a.absRow else -a.absRow

    private fun panelsByRowColumnKey(mode: WiringRoutingMode, a: PanelsByRowAbsPanel): Comparable<*> =
        if (mode.startLeft) a.absCol else -a.absCol

    private fun greedyColumnGroupsPixelsPanelPx(
        wallMap: Map<String, ScreenWall>,
        fullRasterSlots: Boolean,
        c: PanelCoord,
    ): Int {
        val w = wallMap[c.wallID.toString()] ?: return 0
        // Full raster slots charge the whole panel area instead of the per-coordinate port cost;
        // an unknown wall costs 0.
        return if (fullRasterSlots) w.pixelsWide * w.pixelsTall else portCostPx(w, c)
    }

    private fun greedyColumnGroupsColumnPixels(
        wallMap: Map<String, ScreenWall>,
        fullRasterSlots: Boolean,
        col: List<PanelCoord>,
    ): Int = col.sumOf { c -> greedyColumnGroupsPixelsPanelPx(wallMap, fullRasterSlots, c) }

    private fun heliosUllChainsPanelPx(wallMap: Map<String, ScreenWall>, c: PanelCoord): Int {
        val w = wallMap[c.wallID.toString()] ?: return 0
        return portCostPx(w, c)
    }

    private fun rowSlicesHeightKey(wallMap: Map<String, ScreenWall>, p: PanelCoord): Int {
        // Heights are in half-panel units: a full row counts 2 and a half-height or companion row
        // counts 1; an unknown wall assumes full rows.
        val w = wallMap[p.wallID.toString()] ?: return p.row * 2
        var y = 0
        for (r in 0 until p.row) {
            val half =
                if (w.isCompanionRow(r, p.col)) true
                else w.isHalfHeightPanel(w.logicalRow(r, p.col) ?: r, p.col)
            y += if (half) 1 else 2
        }
        // The editor row offset is doubled so it shares the same half-unit scale.
        return w.editorPanelRow * 2 + y
    }

    private fun greedyPackOrderedPixelsPanelPx(wallMap: Map<String, ScreenWall>, coord: PanelCoord): Int {
        val wall = wallMap[coord.wallID.toString()] ?: return 0
        return portCostPx(wall, coord)
    }

    internal fun rowMajorPortGroupsPanelPx(
        wallMap: Map<String, ScreenWall>,
        fullRasterSlots: Boolean,
        c: PanelCoord,
    ): Int {
        val w = wallMap[c.wallID.toString()] ?: return 0
        return if (fullRasterSlots) w.pixelsWide * w.pixelsTall else portCostPx(w, c)
    }

    /** Moves the pending group into [result] and resets the running pixel count. */
    private fun rowByRowPortGroupsFlush(
        current: kotlin.jvm.internal.Ref.ObjectRef<List<List<PanelCoord>>>,
        result: MutableList<List<List<PanelCoord>>>,
        curPx: kotlin.jvm.internal.Ref.IntRef,
    ) {
        // An empty group is never added, so repeated flushes do not create empty ports.
        if (current.element.isNotEmpty()) {
            // A copy is stored before current is replaced, so later appends cannot change the
            // saved group.
            result.add(current.element.toList())
            current.element = mutableListOf()
            curPx.element = 0
        }
    }

    private fun splitBalancedBranchesPanelW(
        wallMap: Map<String, ScreenWall>,
        multiplier: Double,
        c: PanelCoord,
    ) = panelWattsOf(c, wallMap) * multiplier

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
