package com.lorlanix.color

/**
 * Result of a colour-coherence check for one processor.
 */
data class CoherenceResult(
    val processorKey: String,
    val processorLabel: String,
    val verdict: Coherence,
    val worstColorDeltaE: Double,
    val whiteDeltaE: Double,
    /** Luminance spread, in percent. */
    val luminanceSpreadPercent: Int,
    /** The two patches that disagree most, by label. */
    val worstPair: Pair<String, String>?,
    /** The channel most out of line, if any. */
    val worstChannel: String?,
    /** Patch labels grouped together. */
    val clusters: List<List<String>>,
    val options: List<ResolutionOption>,
    /** Plain-language summary of the result. */
    val plainSummary: String,
) {
    /** True unless the verdict is coherent. */
    val needsDecision: Boolean get() = verdict != Coherence.COHERENT
}
