package com.lorlanix.livemonitor

/**
 * The links of one cable-loop state, such as "A3-B3 loop-found, A4-B5 incorrect-loop-found":
 * entries are split at commas or semicolons and each names its ports by section letter and port
 * number ("A3"); an entry with a single port links it to itself. An entry whose state
 * [BromptonApi.parseLoopBroken] counts as broken is a failed link (ok = false). A null state, or
 * entries naming no port, give no links.
 */
fun parseCableLoop(state: String?): List<CableLink> {
    if (state == null) return emptyList()
    val port = Regex("(?<![A-Za-z0-9])[A-Za-z][0-9]+(?![0-9])")
    return state.split(',', ';').mapNotNull { entry ->
        val ports = port.findAll(entry).map { it.value }.toList()
        if (ports.isEmpty()) return@mapNotNull null
        CableLink(ports.first(), ports.getOrElse(1) { ports.first() }, !BromptonApi.parseLoopBroken(entry))
    }
}
