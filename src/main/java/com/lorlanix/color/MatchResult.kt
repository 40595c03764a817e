package com.lorlanix.color

/**
 * Full result of matching a set of walls to a common target: the per-wall
 * [corrections], the [warnings], the [coverage] and the limiting walls.
 */
data class MatchResult(
    val target: MatchTarget,
    val corrections: List<WallCorrection>,
    /** The shared region every wall can hit. */
    val commonGamut: GamutPolygon,
    /** Per wall: coverage of the published standard. */
    val coverage: Map<String, Double>,
    /** Wall whose gamut is the binding constraint, or null. */
    val gamutLimitedBy: String?,
    /** Wall whose peak brightness is the binding constraint, or null. */
    val brightnessLimitedBy: String?,
    /** "R","G" or "B" of the most-limited primary on [gamutLimitedBy], or null. */
    val limitingPrimary: String?,
    /** Human-readable lines for the viewer and the file label. */
    val warnings: List<String>,
    /** True if any wall needs per-wall LUT calibration. */
    val anyWallNeedsLut: Boolean,
)
