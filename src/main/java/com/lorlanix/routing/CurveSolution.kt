package com.lorlanix.routing

/**
 * Per-seam turn angles with the sweep they achieve and whether the target
 * sweep was reached.
 */
data class CurveSolution(
    val angles: List<Double>,
    val achievedSweepDeg: Double,
    val targetReached: Boolean,
)
