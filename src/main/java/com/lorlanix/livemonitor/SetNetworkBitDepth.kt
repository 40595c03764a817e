package com.lorlanix.livemonitor

/** Set the network bit depth. Read back and surface any reject. */
internal suspend fun sendNetworkBitDepth(ip: String, bits: Int, store: MobileLiveMonitorStore) {
    val sent = BromptonClient.setValue(ip, BromptonApi.Path.networkBitDepth, bits.toString())
    // Refresh must run before the lookup below, or the check compares against the stale snapshot.
    store.refreshOne(ip)                                    // read back the real value
    val now = store._processors.value.firstOrNull { it.ip == ip }
        ?.snapshot?.networkBitDepth
    // If no snapshot value is found after the refresh, no reject is reported.
    store._controlNotice.value = if (!sent) {
        "Network bit depth: no reply from $ip"
    } else if (now != null && now != bits) {
        "Network bit depth: processor kept ${now}-bit (didn't accept ${bits}-bit)"
    } else null
}
