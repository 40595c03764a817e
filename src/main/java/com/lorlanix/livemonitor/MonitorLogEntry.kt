package com.lorlanix.livemonitor

import kotlinx.serialization.Serializable

/**
 * One immutable entry in the monitor alarm history — a fault raised or a
 * fault cleared, with a sortable timestamp.
 *
 * @param epochMs event time, used for sorting and the CSV "Time" column.
 * @param ip the processor the event belongs to.
 * @param name friendly name of the processor.
 * @param level alarm severity, independent of `cleared`.
 * @param message fault text.
 * @param cleared false for the entry that recorded the fault, true for the
 * entry recording that the fault resolved.
 */
@Serializable
data class MonitorLogEntry(
    val epochMs: Long,
    val ip: String,
    val name: String,
    val level: AlarmLevel,
    val message: String,
    val cleared: Boolean,
)
