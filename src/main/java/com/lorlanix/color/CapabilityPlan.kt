package com.lorlanix.color

/**
 * The whole install read out at once, with a headline naming the weakest wall and whether
 * it can be corrected at all. A group is only as capable as its weakest wall, so the plan
 * names that wall rather than an average.
 */
data class CapabilityPlan(
    val rows: List<CapabilityRow>,
    val allCorrectable: Boolean,
    val anyGamutLocked: Boolean,
    val weakestWall: String?,
) {
    /**
     * One-sentence summary of the plan.
     *
     * When a gamut is locked, the binding wall is named instead of reporting a typical one.
     */
    val headline: String get() = when {
        // Checked first so an empty plan never reports "All 0 walls can be corrected".
        rows.isEmpty() -> "No walls selected."
        // A locked gamut with no named weakest wall falls through to the all-correctable message.
        anyGamutLocked && weakestWall != null -> {
            // Fully correctable means neither PARAMETRIC nor UPSTREAM_ONLY; five rows with one
            // PARAMETRIC give "4 of 5".
            val full = rows.count {
                it.capability.tier != CorrectionTier.PARAMETRIC &&
                    it.capability.tier != CorrectionTier.UPSTREAM_ONLY
            }
            "$full of ${rows.size} walls can be fully corrected. $weakestWall can only be " +
                "white-balanced, its gamut will stay where it is, and that sets the ceiling " +
                "for the whole group."
        }
        else ->
            "All ${rows.size} walls can be corrected on the processor. The only limit will " +
                "be the narrowest panel in the set."
    }
}
