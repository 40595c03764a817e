package com.lorlanix.routing

import androidx.compose.runtime.internal.StabilityInferred
import com.lorlanix.models.HeliosPortID
import com.lorlanix.models.HeliosRedundancyMode
import com.lorlanix.models.MXBackupPair
import com.lorlanix.models.MXRedundancyMode
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalPortAssignment
import com.lorlanix.models.XDPortID
import com.lorlanix.models.XDSection
import kotlin.math.roundToInt

// This file is an excerpt showing one part of the WiringAutoRouter class. This part builds
// port sequences and port assignments for signal processors, Helios switches and SQ200 units.
// Members used here that are declared in other parts of the class:
//   fun makeHeliosPortSequence(offset: Int, count: Int, reversed: Boolean): List<HeliosPortID>
//   fun makeSignalPortSequence(processorType: ProcessorType, processorCount: Int): List<XDPortID>
//   private fun nonXdRedundantAssignmentsAdd(portsPerUnit: Int, unavailablePorts: Set<Int>, out: MutableList<SignalPortAssignment>, procIdx: Int, port: Int, chain: List<PanelCoord>)
@StabilityInferred(parameters = 0)
class WiringAutoRouter {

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
}
