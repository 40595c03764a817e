package com.lorlanix.routing

import com.lorlanix.models.PortFormula
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalPortAssignment
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.UllCabling
import com.lorlanix.models.WiringRoutingMode
import com.lorlanix.models.XDPortID
import com.lorlanix.models.XDSection

object WiringAutoRouter {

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
            val procChainsList = Array(2) { mutableListOf<List<ScreenWall>>() }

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
        val globalPortChains = mutableListOf<List<ScreenWall>>()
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
            Math.ceil(globalPortChains.size.toDouble() / procCount).toInt()
        else globalPortChains.size
        // A single processor takes the whole list as one chunk, even when it is empty.
        val procChunks: List<List<List<ScreenWall>>> = if (procCount > 1)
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
                isRedundant && !procType.usesXDBoxes -> { result.addAll(nonXdRedundantAssignments(portChains, procIdx, procType, primary.effectiveProcessorPorts, primary.mxRedundancyMode, primary.validCustomBackups)) }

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

}
