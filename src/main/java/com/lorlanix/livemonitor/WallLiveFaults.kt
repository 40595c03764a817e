package com.lorlanix.livemonitor

import com.lorlanix.models.ScreenWall
import com.lorlanix.models.XDPortID
import com.lorlanix.models.XDSection
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.defaultProcessorIps
import com.lorlanix.models.deriveProcessorUnits
import com.lorlanix.models.resolvedProcessorIp

/**
 * The physical processors colouring [wall]: the processors derived for the layout whose screens
 * include the wall. Backup processors and ghost screens are excluded, as are processors without
 * a dotted IPv4 address; each processor index appears once.
 */
fun wallProcessors(
    wall: ScreenWall,
    allWalls: List<ScreenWall>,
    configs: List<ProcessorConfig>,
): List<WallProcessor> {
    val units = deriveProcessorUnits(allWalls, configs)
    val defaults = defaultProcessorIps(units)
    return units
        .filter { u ->
            !u.isBackup && u.screens.any { !it.isGhost && it.wallID == wall.id }
        }
        .map { u -> WallProcessor(u.localIndex, u.number, resolvedProcessorIp(u, configs, defaults)) }
        .filter { it.ip.count { c -> c == '.' } == 3 }
        .distinctBy { it.processorIndex }
}

/**
 * Ports on the failed links of both cable loops of [snap]; each port also adds its partner
 * port in the same group (A↔B, C↔D).
 */
fun brokenRunPorts(processorIndex: Int, snap: ProcessorSnapshot): Set<XDPortID> {
    // A set, so a port named by several failed links, or by both loops, is counted once.
    val out = mutableSetOf<XDPortID>()
    for (state in listOf(snap.loop1State, snap.loop2State)) {
        for (link in parseCableLoop(state)) {
            if (link.ok) continue
            for (label in listOf(link.from, link.to)) {
                // A label's first character picks the section without regard to case; a label with
                // an unknown section or a non-numeric rest is skipped.
                val section = XDSection.entries.find { it.rawValue.equals(label.take(1), true) } ?: continue
                val num = label.drop(1).toIntOrNull() ?: continue
                out += XDPortID(processorIndex, section, num)
                // Sections other than A to D have no partner, so only the port itself is added.
                val pair = when (section) {
                    XDSection.A -> XDSection.B
                    XDSection.B -> XDSection.A
                    XDSection.C -> XDSection.D
                    XDSection.D -> XDSection.C
                    else -> null
                } ?: continue
                out += XDPortID(processorIndex, pair, num)
            }
        }
    }
    return out
}
