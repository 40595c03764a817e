package com.lorlanix.color

/**
 * A CIE 1931 chromaticity ([x], [y]) plus a [luminance].
 */
data class XyY(val x: Double, val y: Double, val luminance: Double) {
    val chromaticity: Chromaticity get() = Chromaticity(x, y)

    /**
     * A non-positive y would divide by zero, so it collapses to black; e.g. xyY(0.3127, 0.329, 1)
     * gives X≈0.950, Z≈1.089.
     */
    fun toXYZ(): XYZ {
        if (y <= 0.0) return XYZ(0.0, 0.0, 0.0)
        val k = luminance / y
        return XYZ(k * x, luminance, k * (1.0 - x - y))
    }
}
