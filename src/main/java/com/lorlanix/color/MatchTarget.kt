package com.lorlanix.color

import kotlinx.serialization.Serializable

/**
 * The composite colour space the room is matched to.
 */
@Serializable
data class MatchTarget(
    val redX: Double,
    val redY: Double,
    val greenX: Double,
    val greenY: Double,
    val blueX: Double,
    val blueY: Double,
    /** White point chromaticity (x,y). */
    val whiteX: Double,
    val whiteY: Double,
    /** Common peak brightness (nits). */
    val peakNits: Double,
    val gamma: Double,
    /** Why this point was chosen. */
    val basedOn: String,
) {
    val red get() = Chromaticity(redX, redY)
    val green get() = Chromaticity(greenX, greenY)
    val blue get() = Chromaticity(blueX, blueY)
    val white get() = Chromaticity(whiteX, whiteY)
    /**
     * The primaries are taken in red, green, blue order, so the returned polygon is a triangle
     * over exactly these three points.
     */
    val gamut get() = GamutPolygon.triangle(red, green, blue)
    /**
     * The white point is scaled to peakNits luminance, so the matrix maps RGB onto absolute XYZ;
     * null passes through whatever rgbToXyz returns.
     */
    fun matrix(): Mat3? = rgbToXyz(red, green, blue, XyY(whiteX, whiteY, peakNits).toXYZ())
}
