/*
 * Serializable xyY triple that converts to XyY and, through it, to XYZ.
 */
package com.lorlanix.color

import kotlinx.serialization.Serializable

@Serializable
data class XyYData(
    val x: Double,
    val y: Double,
    val luminance: Double,
) {
    fun toXyY(): XyY = XyY(x, y, luminance)

    fun toXYZ(): XYZ = toXyY().toXYZ()
}
