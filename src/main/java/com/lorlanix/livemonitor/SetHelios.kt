package com.lorlanix.livemonitor

import kotlin.math.abs
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** Write a Helios value, record a short failure notice on the store, then refresh it. */
internal suspend fun sendHelios(
    ip: String, path: List<String>, value: JsonElement,
    store: MobileLiveMonitorStore, label: String,
) {
    // A null result means the processor gave no reply; any other value is what it reports after
    // the write.
    val applied: JsonElement? = HeliosNetClient.apply(ip, path, value)
    // Non-primitive values such as objects or arrays give null here, so they never count as
    // accepted.
    val want = (value as? JsonPrimitive)?.content
    val got = (applied as? JsonPrimitive)?.content
    // Numeric values count as accepted when they differ only by rounding
    val same = want != null && got != null &&
        (want == got || (want.toDoubleOrNull() != null && got.toDoubleOrNull() != null &&
            abs(want.toDouble() - got.toDouble()) < 1e-6))
    // A null notice clears any earlier message, so a successful write hides a previous failure.
    store._controlNotice.value = when {
        applied == null -> "$label: no reply from $ip"
        !same -> "$label: processor didn't accept $want${got?.let { " (kept $it)" } ?: ""}"
        else -> null
    }
    // Refresh runs even after a failure, so the store shows the value the processor kept.
    store.refreshOne(ip)
}
