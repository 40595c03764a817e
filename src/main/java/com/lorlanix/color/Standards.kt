package com.lorlanix.color

/**
 * Reference whites and the standard color spaces built on them.
 */
object Standards {

    /**
     * Both reference whites are given as x,y chromaticity only; luminance is supplied where they
     * are turned into XYZ.
     */
    val D65 = Chromaticity(0.3127, 0.3290)
    val D93 = Chromaticity(0.2831, 0.2971)

    /** Y is conventionally normalised to 1.0 for reference whites. */
    val D65_XYZ: XYZ = XyY(D65.x, D65.y, 1.0).toXYZ()

    /**
     * All three standard spaces share the D65 object, so a white point check by equality treats
     * them as one white.
     */
    val REC709 = ColorSpaceRef(
        name = "Rec.709",
        red = Chromaticity(0.64, 0.33),
        green = Chromaticity(0.30, 0.60),
        blue = Chromaticity(0.15, 0.06),
        white = D65,
    )

    val DCI_P3_D65 = ColorSpaceRef(
        name = "DCI-P3 (D65)",
        red = Chromaticity(0.680, 0.320),
        green = Chromaticity(0.265, 0.690),
        blue = Chromaticity(0.150, 0.060),
        white = D65,
    )

    /**
     * This must stay first in the list below, since that list is kept widest first.
     */
    val REC2020 = ColorSpaceRef(
        name = "Rec.2020",
        red = Chromaticity(0.708, 0.292),
        green = Chromaticity(0.170, 0.797),
        blue = Chromaticity(0.131, 0.046),
        white = D65,
    )

    /** The standard spaces, widest first. */
    val all: List<ColorSpaceRef> = listOf(REC2020, DCI_P3_D65, REC709)
}
