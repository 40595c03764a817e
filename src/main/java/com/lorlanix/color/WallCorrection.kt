package com.lorlanix.color

/**
 * The correction result for one wall: the optional [matrix], the [tier], whether the target
 * was [reachable], the optional gain/γ diagnostics, the brightness given up, and the prose
 * [notes].
 */
data class WallCorrection(
    val wallId: String,
    val wallName: String,
    val tier: CorrectionTier,
    val matrix: Mat3?,
    val reachable: Boolean,
    val channelGain: Triple<Double, Double, Double>?,
    val gammaAdjustment: Double?,
    val brightnessGivenUpPercent: Int,
    val notes: List<String>,
)
