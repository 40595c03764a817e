package com.lorlanix.routing

/** Geometry of a solved curve. */
data class CurveGeometry(
    val sweepDeg: Double,
    /** Developed length = total panel widths. */
    val developedWidthMM: Double,
    /** Chord: start→end straight distance. */
    val chordMM: Double,
    /** Max perpendicular distance of points from the chord (bulge height). */
    val depthMM: Double,
    /** Nominal bend radius (null when the mean seam angle is ~0). */
    val radiusMM: Double?,
)
