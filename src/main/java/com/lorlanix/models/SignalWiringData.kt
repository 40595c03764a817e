package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class SignalWiringData(
    var assignments: List<SignalPortAssignment> = emptyList(),
) {
    /** Assignments with a non-empty chain. */
    val livePanelAssignments: List<SignalPortAssignment>
        get() = assignments.filter { it.panelChain.isNotEmpty() }

    /**
     * Set of processor indices used by the live assignments.
     */
    val liveProcessorIndices: Set<Int>
        get() = livePanelAssignments.map { it.portID.processorIndex }.toSet()

    /**
     * Count of primary ports used. Without redundancy every distinct port counts.
     * With redundancy, primary = section A or C when XD boxes are used, odd port numbers otherwise.
     */
    fun primaryPortCount(usesXDBoxes: Boolean, redundancy: Boolean): Int {
        val live = livePanelAssignments
        if (live.isEmpty()) return 0
        val primaryPortIDs: Set<XDPortID> = when {
            !redundancy -> live.map { it.portID }.toSet()
            usesXDBoxes -> live
                .filter { it.portID.xdSection == XDSection.A || it.portID.xdSection == XDSection.C }
                .map { it.portID }.toSet()
            else -> live
                .filter { it.portID.portNumber % 2 == 1 }
                .map { it.portID }.toSet()
        }
        return primaryPortIDs.size
    }

    /** Same as [primaryPortCount] but scoped to assignments whose chain routes through [forWallID]. */
    fun primaryPortCount(forWallID: UUID, usesXDBoxes: Boolean, redundancy: Boolean): Int {
        // Unlike the overload above, this does not filter out empty chains first, but an empty
        // chain cannot match any wall ID, so the result is the same.
        val live = assignments.filter { asg ->
            asg.panelChain.any { it.wallID == forWallID }
        }
        if (live.isEmpty()) return 0
        val primaryPortIDs: Set<XDPortID> = when {
            !redundancy -> live.map { it.portID }.toSet()
            usesXDBoxes -> live
                .filter { it.portID.xdSection == XDSection.A || it.portID.xdSection == XDSection.C }
                .map { it.portID }.toSet()
            else -> live
                .filter { it.portID.portNumber % 2 == 1 }
                .map { it.portID }.toSet()
        }
        return primaryPortIDs.size
    }

    /**
     * Helios mirror of [primaryPortCount].
     *
     * - `.SEAMLESS_SWITCH`: odd switches are primary.
     * - `.TILE_LINK`: ports up to half of [portsPerSwitch] (at least 1) are primary.
     * - `.NONE` / `.DUAL_HELIOS`: every port is primary.
     */
    fun heliosPrimaryPortCount(
        mode: HeliosRedundancyMode,
        portsPerSwitch: Int,
    ): Int {
        val live = livePanelAssignments
        if (live.isEmpty()) return 0
        // Ports that HeliosPortID.from cannot map are dropped, and duplicates collapse in the set,
        // so several assignments on one port count once.
        val mapped = live.mapNotNull { HeliosPortID.from(it.portID) }.toSet()
        return when (mode) {
            HeliosRedundancyMode.SEAMLESS_SWITCH -> mapped.count { it.switchNum % 2 == 1 }
            HeliosRedundancyMode.TILE_LINK -> {
                // Integer division rounds down: 5 ports per switch gives half = 2, and 0 or 1
                // still gives 1.
                val half = maxOf(1, portsPerSwitch / 2)
                mapped.count { it.portNumber <= half }
            }
            HeliosRedundancyMode.NONE, HeliosRedundancyMode.DUAL_HELIOS -> mapped.size
        }
    }

    /**
     * When a port appears more than once, only the first assignment's chain is returned.
     */
    fun chain(forPortID: XDPortID): List<PanelCoord> =
        assignments.firstOrNull { it.portID == forPortID }?.panelChain ?: emptyList()

    /** Helios-flavor convenience overload of [chain]. */
    fun heliosChain(forPortID: HeliosPortID): List<PanelCoord> =
        chain(forPortID.toXDPortID())

    fun setChain(chain: List<PanelCoord>, forPortID: XDPortID): SignalWiringData {
        val mutable = assignments.toMutableList()
        val idx = mutable.indexOfFirst { it.portID == forPortID }
        return when {
            // Setting an empty chain removes the assignment, so no empty-chain entries are left
            // behind by this path.
            idx >= 0 && chain.isEmpty() -> {
                mutable.removeAt(idx)
                copy(assignments = mutable)
            }
            idx >= 0 -> {
                val existing = mutable[idx]
                mutable[idx] = existing.copy(panelChain = chain)
                copy(assignments = mutable)
            }
            chain.isNotEmpty() -> {
                mutable.add(SignalPortAssignment(portID = forPortID, panelChain = chain))
                copy(assignments = mutable)
            }
            else -> this
        }
    }

    fun removePanel(coord: PanelCoord): SignalWiringData {
        val updated = assignments.map { asg ->
            asg.copy(panelChain = asg.panelChain.filterNot { it == coord })
        }.filter { it.panelChain.isNotEmpty() }
        return copy(assignments = updated)
    }

    fun portID(forCoord: PanelCoord): XDPortID? =
        assignments.firstOrNull { forCoord in it.panelChain }?.portID

    /** Distinct output ports used. */
    fun distinctPortCount(): Int = assignments.map { it.portID }.toSet().size

    /**
     * Port count shown for the sibling processor.
     *
     * • XD boxes present  → primary port count.
     * • No XD boxes       → distinct port count.
     */
    fun siblingPortCount(usesXDBoxes: Boolean, redundancy: Boolean): Int =
        if (usesXDBoxes) primaryPortCount(usesXDBoxes, redundancy)
        else distinctPortCount()
    /**
     * Returns a shallowly-mapped clone where every [XDPortID.portNumber] is incremented
     * by [portOffset].
     *
     * When [usesXDBoxes] is `true`, the assignment moves to the next section (A→B→C→D) if the
     * port number overflows the section boundary (> 10), clamped to the last section.
     */
    fun withSiblingPortOffset(portOffset: Int, usesXDBoxes: Boolean): SignalWiringData {
        // A zero offset returns the same instance rather than a copy.
        if (portOffset == 0) return this
        val sections = listOf(XDSection.A, XDSection.B, XDSection.C, XDSection.D)
        val portsPerSection = 10
        val updated = assignments.map { asg ->
            val newPortID: XDPortID = if (usesXDBoxes) {
                // An unrecognised section counts as A rather than yielding -1 and a negative
                // index.
                val sectionIdx = sections.indexOf(asg.portID.xdSection).coerceAtLeast(0)
                // Treats sections A–D as one run of 40 ports (1-based numbers become 0-based
                // here), so B3 with offset 9 gives linear 1*10+2+9 = 21, which is C2.
                val linear = sectionIdx * portsPerSection + (asg.portID.portNumber - 1) + portOffset
                // Past D the section index stays at D while the port number keeps counting, so
                // D10 plus 1 lands on D11, not a fifth section; a negative linear value also stays
                // in A.
                val newSectionIdx = (linear / portsPerSection).coerceIn(0, sections.lastIndex)
                // With a negative linear value the port number can drop to zero or below.
                val newPortNum = linear - newSectionIdx * portsPerSection + 1
                asg.portID.copy(xdSection = sections[newSectionIdx], portNumber = newPortNum)
            } else {
                // Without XD boxes the number is shifted with no bound, so it can exceed any
                // physical port count.
                asg.portID.copy(portNumber = asg.portID.portNumber + portOffset)
            }
            asg.copy(portID = newPortID)
        }
        return copy(assignments = updated)
    }
}
