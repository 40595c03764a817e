package com.lorlanix.routing

import com.lorlanix.models.PortFormula
import com.lorlanix.models.ProcessorSplitAxis
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalPortAssignment
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.WiringRoutingMode
import com.lorlanix.models.XDPortID
import com.lorlanix.models.XDSection

object WiringAutoRouter {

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
     * whole cache is dropped once it holds 64 entries.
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
        if (fillFirstCache.size >= 64) fillFirstCache = emptyMap()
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
            val (breaks, primary) = computeFillFirstZonesGreedy(totalRows) { s, e ->
                // Ports used when rows s until e form one zone, or null when they overflow a unit.
                val band = columnGroups
                    .map { column -> column.subList(minOf(s, column.size), minOf(e, column.size)) }
                    .filter { it.isNotEmpty() }
                val out = mutableListOf<SignalPortAssignment>()
                tmpAssigner(band, 0, false, out)
                // A band that runs past the wall's row count, or that needs more ports than one
                // unit holds, yields null so the greedy split must break earlier.
                out.size.takeIf { e <= wall.heightRows && it <= proc.portsPerUnit }
            } ?: return null
            return FillFirstZones(breaks, primary)
        } else {
            val totalCols = columnGroups.size
            val (colBreaks, primary) = computeFillFirstZonesGreedy(totalCols) { s, e ->
                // Ports used when columns s until e, counted from the start side, form one zone.
                val band = (s until e).map { c ->
                    columnGroups[if (mode.startLeft) c else columnGroups.size - 1 - c]
                }
                val out = mutableListOf<SignalPortAssignment>()
                tmpAssigner(band, 0, false, out)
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

    class FillFirstZones(val bounds: List<Int>, val primaryPorts: List<Int>)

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

}
