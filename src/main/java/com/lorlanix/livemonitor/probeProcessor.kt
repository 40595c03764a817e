package com.lorlanix.livemonitor

// Tries the Brompton client first and falls back to HeliosNet when it yields nothing.
internal suspend fun probeProcessor(ip: String): Pair<String, ProcessorSnapshot?> {
    // Each client gets a 500 ms limit, so a silent IP can take about a second in all.
    val bromptonSnap = BromptonClient.fetch(ip, 500L)
    if (bromptonSnap != null) return ip to bromptonSnap
    return ip to HeliosNetClient.fetch(ip, 500L)
}
