package com.lorlanix.color

/** A CIE 1931 tristimulus value. */
data class XYZ(val X: Double, val Y: Double, val Z: Double) {
    fun toXyY(): XyY {
        val s = X + Y + Z
        // A zero or negative sum has no chromaticity, so black stands in rather than dividing by
        // zero.
        if (s <= 0.0) return XyY(0.0, 0.0, 0.0)
        return XyY(X / s, Y / s, Y)
    }

    operator fun times(k: Double): XYZ = XYZ(X * k, Y * k, Z * k)
}
