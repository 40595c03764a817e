/*
 * Holds an XYZ value that converts to xyY and scales all three components by a factor.
 */
package com.lorlanix.color

/** A CIE 1931 tristimulus value. */
data class XYZ(val x: Double, val y: Double, val z: Double) {
    fun toXyY(): XyY {
        val s = x + y + z
        // A zero or negative sum would divide badly, so such input becomes all-zero xyY.
        if (s <= 0.0) return XyY(0.0, 0.0, 0.0)
        return XyY(x / s, y / s, y)
    }

    operator fun times(k: Double): XYZ = XYZ(x * k, y * k, z * k)
}
