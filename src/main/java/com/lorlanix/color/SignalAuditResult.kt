/*
 * Holds the findings of a signal audit, how many paths were recorded and which are missing, and
 * derives from them the blocking subset, a clean flag and a one-line headline.
 */
package com.lorlanix.color

/**
 * Signal coherence audit over a set of per-screen signal paths.
 */
data class SignalAuditResult(
    val findings: List<SignalFinding>,
    val pathsRecorded: Int,
    val pathsMissing: List<String>,
) {
    val blockers: List<SignalFinding> get() = findings.filter { it.mustFixFirst }

    /**
     * Ignores pathsRecorded, so zero recorded paths with nothing missing still counts as clean.
     */
    val clean: Boolean get() = findings.isEmpty() && pathsMissing.isEmpty()

    /** One-line verdict for the audit. */
    val headline: String get() = when {
        // Checked first, so with no recorded paths the headline ignores any findings.
        pathsRecorded == 0 -> "No signal paths recorded yet. ColorLab can read these from a Brompton over the " +
            "network; for anything else, take them off the processor's input screen."
        // One blocker reads "1 problem", two read "2 problems".
        blockers.isNotEmpty() -> "${blockers.size} problem${if (blockers.size == 1) "" else "s"} in the signal paths " +
            "that no amount of color correction will fix. Sort these first, it costs nothing and it matters more " +
            "than the calibration."
        findings.isNotEmpty() -> "The walls are fed consistently enough to calibrate, but ${findings.size} " +
            "difference${if (findings.size == 1) "" else "s"} will still show. Worth a look."
        else -> "Every wall is being fed the same way. Nothing here will get in the way of matching them."
    }
}
