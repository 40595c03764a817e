package com.lorlanix.color

/** One panel's slice of the colour volume, given by its corner points. */
data class CeilingQuad(val corners: List<CeilingPoint>) {
    /** Centroid of the corners; the colour is taken from the first corner. */
    val centre: CeilingPoint
        get() {
            // The divisor is at least 1. Four corners at 100, 200, 300 and 400 nits give a centre
            // of 250 nits.
            val n = corners.size.coerceAtLeast(1)
            return CeilingPoint(
                x = corners.sumOf { it.x } / n,
                y = corners.sumOf { it.y } / n,
                nits = corners.sumOf { it.nits } / n,
                rgb = corners.first().rgb,
            )
        }
}
