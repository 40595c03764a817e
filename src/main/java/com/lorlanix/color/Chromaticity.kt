package com.lorlanix.color

/** A point on the CIE chromaticity diagram. */
data class Chromaticity(val x: Double, val y: Double) {
    /** z is derived, never independent. */
    val z: Double get() = 1.0 - x - y
}
