package com.lorlanix.color

/**
 * A group of clips that share the same issue, explained once.
 * [walls] groups clip labels by the offending value
 * (e.g. transfer or color space -> clip labels).
 */
data class SignalFinding(
    val severity: AuditSeverity,
    val title: String,
    val explanation: String,
    val advice: String,
    val walls: Map<String, List<String>>,
) {
    /**
     * Only BLOCKING severity marks a finding as must-fix-first; every other severity leaves this
     * false.
     */
    val mustFixFirst: Boolean get() = severity == AuditSeverity.BLOCKING
}
