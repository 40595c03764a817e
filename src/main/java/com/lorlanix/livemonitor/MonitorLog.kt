package com.lorlanix.livemonitor

import com.lorlanix.util.csvCell

/**
 * Build the CSV body for an alarm history. Rows are ordered by time so
 * fault and clear events read in the order they happened.
 */
fun monitorLogCsv(entries: List<MonitorLogEntry>, formatTime: (Long) -> String): String = buildString {
    append(listOf("Time", "Processor", "IP", "Severity", "Event", "Message").joinToString(",") { csvCell(it) })
    // CRLF terminates every row, header included, so the body stays consistent for readers that
    // expect CSV line endings.
    append("\r\n")
    // sortedBy is stable, so entries sharing an epochMs keep their input order, such as a fault
    // and its clear.
    for (e in entries.sortedBy { it.epochMs }) {
        // The when is exhaustive over AlarmLevel, so adding a level will not compile until it gets
        // a label here.
        val severity = when (e.level) {
            AlarmLevel.CRITICAL -> "Critical"
            AlarmLevel.WARNING -> "Warning"
            AlarmLevel.INFO -> "Info"
        }
        append(
            listOf(
                formatTime(e.epochMs),
                e.name,
                e.ip,
                severity,
                if (e.cleared) "Cleared" else "Fault",
                e.message,
            ).joinToString(",") { csvCell(it) },
        )
        append("\r\n")
    }
}
