/*
 * Reroutes signal and power wiring for only the selected panels, keeping every other connection as
 * it was. Both route methods first strip the selected panels out of existing chains. They then ask
 * WiringAutoRouter for fresh routing of just the selection and place the results into free slots:
 * unused primary ports for signal, empty circuits for power. backupPort pairs each signal port
 * with its redundant partner, and portSequence gives the ordered candidate ports that free-port
 * selection walks.
 */
package com.lorlanix.routing

import com.lorlanix.models.HeliosPortID
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PowerDistro
import com.lorlanix.models.PowerWiringData
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.WiringRoutingMode
import com.lorlanix.models.XDPortID
import com.lorlanix.models.XDSection

/**
 * Incrementally reroutes wiring for a panel [selection], leaving every other
 * panel's connections untouched.
 */
object SelectionRouter {

    /**
     * Returns null when the wall is not signal-redundant; otherwise the partner rule depends on
     * processor type. Helios and QDS ports come from WiringAutoRouter, XD boxes swap sections A↔B
     * and C↔D, and any other processor pairs neighbouring numbers.
     */
    fun backupPort(portID: XDPortID, wall: ScreenWall): XDPortID? {
        if (!wall.signalRedundant) return null
        if (wall.processorType.usesHeliosSwitches) {
            val helios = HeliosPortID.from(portID) ?: return null
            return WiringAutoRouter.heliosBackupPortID(helios, wall)?.toXDPortID()
        } else if (wall.processorType.usesQDSBoxes) {
            val backupPort = WiringAutoRouter.sq200BackupPort(portID.portNumber, wall.xdPortsPerBox)
            // A computed QDS backup outside the processor's port range means the port has no
            // backup.
            if (backupPort !in 1..wall.effectiveProcessorPorts) return null
            return XDPortID(portID.processorIndex, portID.xdSection, backupPort)
        } else if (wall.processorType.usesXDBoxes) {
            return when (portID.xdSection) {
                XDSection.A -> XDPortID(portID.processorIndex, XDSection.B, portID.portNumber)
                XDSection.B -> XDPortID(portID.processorIndex, XDSection.A, portID.portNumber)
                XDSection.C -> XDPortID(portID.processorIndex, XDSection.D, portID.portNumber)
                XDSection.D -> XDPortID(portID.processorIndex, XDSection.C, portID.portNumber)
                else -> null
            }
        } else {
            // Port 3 pairs with 4 and port 4 pairs with 3, so each odd/even pair backs itself up.
            if (portID.portNumber % 2 == 1) {
                return XDPortID(portID.processorIndex, portID.xdSection, portID.portNumber + 1)
            } else if (portID.portNumber % 2 == 0) {
                return XDPortID(portID.processorIndex, portID.xdSection, portID.portNumber - 1)
            }
            // Reached only for negative odd port numbers, since Kotlin's % then yields -1.
            return null
        }
    }

    /**
     * The fallback lists section A ports 1..effectiveProcessorPorts for each processor, so 2
     * processors with 4 ports give 8 ports, processor 0 first.
     */
    private fun portSequence(wall: ScreenWall, processors: Int): List<XDPortID> = when {
        wall.processorType.usesHeliosSwitches -> WiringAutoRouter.makeHeliosPortSequence(processors, wall.heliosPortsPerSwitch).map { it.toXDPortID() }
        wall.processorType.usesXDBoxes -> WiringAutoRouter.makeSignalPortSequence(wall.processorType, processors)
        else -> (0 until processors).flatMap { p -> (1..wall.effectiveProcessorPorts).map { XDPortID(p, XDSection.A, it) } }
    }

    /**
     * Returns a new signal data where [selection]'s panels are rerouted and
     * every previously-unselected connection is unchanged.
     */
    fun routeSignal(
        groupWalls: List<ScreenWall>,
        primary: ScreenWall,
        wiring: SignalWiringData?,
        selection: Set<PanelCoord>,
        mode: WiringRoutingMode
    ): SignalWiringData {
        val existing = wiring?.assignments ?: emptyList()
        // Selected panels are removed from every existing chain.
        val kept = existing.map { a ->
            if (a.panelChain.any { it in selection }) {
                a.copy(panelChain = a.panelChain.filter { it !in selection })
            } else a
        }
        // Assignments left with no panels are dropped, which frees their ports.
        var data = SignalWiringData(kept.filter { it.panelChain.isNotEmpty() })
        if (selection.isEmpty()) return data

        val active = groupWalls.filter { !it.isEmpty && !it.isProjector }
        // Walls route separately when there are several active walls and the group is not unified,
        // or is mirrored.
        val separate = active.size > 1 && (!primary.groupUnifiedMode || primary.groupMirrorMode)
        val walls = if (separate) active.map { listOf(it) } else listOf(active)

        val newChains = walls.flatMap { WiringAutoRouter.selectionChains(it, mode, selection) }
            .filter { it.isNotEmpty() }
        if (newChains.isEmpty()) return data

        val used = data.assignments.map { it.portID }.toMutableSet()
        // One past the highest processor index in use, e.g. a highest index of 1 gives 2.
        val usedProcs = (data.assignments.maxOfOrNull { it.portID.processorIndex } ?: -1) + 1
        // Adding a processor per new chain plus one leaves headroom for ports beyond those already
        // used.
        val seq = portSequence(primary, usedProcs + newChains.size + 1)
        val order = seq.withIndex().associate { it.value to it.index }
        // Free primary ports only: a port with a backup qualifies when its backup comes later and is unused.
        val free = seq.filter { p ->
            if (p in used) return@filter false
            val b = backupPort(p, primary)
            if (b != null) {
                // A backup missing from the sequence counts as later, so the primary still
                // qualifies. A primary missing from the sequence counts as position 0.
                val bi = order[b] ?: Int.MAX_VALUE
                val pi = order[p] ?: 0
                if (bi <= pi || b in used) return@filter false
            }
            true
        }
        var sel = 0
        for (chain in newChains) {
            // Chains left over once free ports run out stay unassigned.
            if (sel >= free.size) break
            val port = free[sel]; sel++
            data = data.setChain(chain, port)
            // The backup port carries the same chain reversed, feeding the panels from the other
            // end.
            backupPort(port, primary)?.let { data = data.setChain(chain.reversed(), it) }
        }
        return data
    }

    /**
     * Returns a new power data where [selection]'s panels are rerouted and
     * every previously-unselected circuit assignment is unchanged.
     */
    fun routePower(
        groupWalls: List<ScreenWall>,
        power: PowerWiringData?,
        selection: Set<PanelCoord>,
        mode: WiringRoutingMode,
        brightnessMultiplier: Double,
        circuitWatts: Double
    ): PowerWiringData {
        val existing = power ?: PowerWiringData()
        // Selected panels are removed from circuit chains and from each Y-cable branch. Circuits
        // without selected panels are reused as they are.
        val stripped = existing.distros.map { d ->
            d.copy(
                socapexOutputs = d.socapexOutputs.map { s ->
                    s.copy(circuits = s.circuits.map { c ->
                        if (c.panelChain.none { it in selection }) c
                        else c.copy(
                            panelChain = c.panelChain.filter { it !in selection },
                            yCableBranches = c.yCableBranches?.map { b -> b.filter { it !in selection } }
                        )
                    })
                }
            )
        }
        var data = existing.copy(distros = stripped)
        if (selection.isEmpty()) return data

        // The autorouter runs inside routingOnly with the selection, and only its non-empty
        // circuits are merged below.
        val routedData = WiringAutoRouter.routingOnly(selection) {
            WiringAutoRouter.autoRoutePower(groupWalls, brightnessMultiplier, circuitWatts = circuitWatts, mode = mode)
        }
        val routedCircuits = routedData.distros.flatMap { it.socapexOutputs }.flatMap { it.circuits }
            .filter { it.panelChain.isNotEmpty() }
        if (routedCircuits.isEmpty()) return data

        val distros = data.distros.toMutableList()
        // A flat circuit index across all distros, so each routed circuit lands in the first empty
        // circuit after the previous placement.
        var next = 0
        for (rc in routedCircuits) {
            while (true) {
                var placed = false
                var seen = 0
                outer@ for ((di, d) in distros.withIndex()) {
                    for ((si, s) in d.socapexOutputs.withIndex()) {
                        for ((ci, c) in s.circuits.withIndex()) {
                            // seen is post-incremented, so a match found when seen was 5 sets next
                            // to 6, skipping the filled slot next time.
                            if (seen++ < next || c.panelChain.isNotEmpty()) continue
                            val newCircuits = s.circuits.toMutableList()
                            newCircuits[ci] = c.copy(panelChain = rc.panelChain, yCableBranches = rc.yCableBranches)
                            val newSoc = d.socapexOutputs.toMutableList()
                            newSoc[si] = s.copy(circuits = newCircuits)
                            distros[di] = d.copy(socapexOutputs = newSoc)
                            next = seen
                            placed = true
                            break@outer
                        }
                    }
                }
                if (placed) break
                // With no empty circuit at or after next, a new distro is appended and the scan
                // restarts. The restarted scan still skips the first next circuits.
                distros.add(PowerDistro.make(distros.size))
            }
        }
        data = data.copy(distros = distros)
        return data
    }
}
