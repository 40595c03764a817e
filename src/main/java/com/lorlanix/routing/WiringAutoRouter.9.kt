package com.lorlanix.routing

import com.lorlanix.models.HeliosPortID
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalPortAssignment
import com.lorlanix.models.XDPortID
import com.lorlanix.models.XDSection

object WiringAutoRouter {

    // ── Result types ──────────────────────────────────────────────────────────

    /** Packed result of [packZoneChains]. */
    class PackedZone(val chains: List<List<PanelCoord>>, val portsPerZone: Int)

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
                    val (l, r) = edgesFor(wall, coord.col)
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
                .sortedBy { it.minSigCol }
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
            val e = r.mapNotNull { colIdx -> colEdges(cols, wallById, colIdx) }
            if (e.isEmpty()) null
            else ProcessorZonePhysical(idx, e.minOf { it.first }, e.maxOf { it.second })
        }.sortedBy { it.minSigCol }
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
                            assignments.add(SignalPortAssignment(pID.redundantPortID(), pChains[idx].reversed()))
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
}
