package com.lorlanix.color

/** Where a processor sits on the color tiers, and what it offers there. */
data class ProcessorColorCapability(
    val tier: CorrectionTier,
    /** LUT sizes the controller will accept, smallest first. Empty = no LUT path. */
    val lutSizes: List<Int> = emptyList(),
    /** The screen-side handles available, if any. */
    val handles: List<String> = emptyList(),
    /** Plain-language description of what the processor can do. */
    val summary: String,
    val unverified: Boolean = false,
) {
    /**
     * Depends only on lutSizes, not on tier.
     */
    val acceptsLut: Boolean get() = lutSizes.isNotEmpty()

    /** The last listed LUT size, or 33 when none is listed. */
    val bestLutSize: Int get() = lutSizes.lastOrNull() ?: 33
}
