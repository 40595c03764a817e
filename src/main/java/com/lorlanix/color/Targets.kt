/*
 * Declares three more reference spaces and the two menus the operator picks from, destination
 * gamuts and white points, then joins one choice from each into a single ColorSpaceRef. The first
 * entry of each list is the default, so the order of the lists matters. resolve copies the chosen
 * gamut's primaries, names the result after the option label rather than the space, and swaps in
 * the chosen white. For example, P3-D65 with D50 gives DCI-P3 primaries named "P3-D65" with white
 * 0.3457, 0.3585. The "widest shared" option carries Rec.709 primaries and is marked only by
 * isNative, which resolve turns into the name "Widest shared".
 */
package com.lorlanix.color

/**
 * Named standards for the destination gamut and white point, and the choices on offer
 * to the operator.
 */
object Targets {

    /** DCI's own white point, which is *not* D65 and not a daylight illuminant. */
    val DCI_P3_THEATRICAL = ColorSpaceRef(
        name = "DCI-P3 (theatrical)",
        red = Chromaticity(0.680, 0.320),
        green = Chromaticity(0.265, 0.690),
        blue = Chromaticity(0.150, 0.060),
        white = Chromaticity(0.3140, 0.3510),
    )

    /** The ACES working space. */
    val ACESCG = ColorSpaceRef(
        name = "ACEScg (AP1)",
        red = Chromaticity(0.7130, 0.2930),
        green = Chromaticity(0.1650, 0.8300),
        blue = Chromaticity(0.1280, 0.0440),
        white = Chromaticity(0.32168, 0.33767),
    )

    /**
     * Adobe RGB has the same red, blue and D65 white as Rec.709. Only the green primary differs,
     * at 0.21, 0.71 instead of 0.30, 0.60.
     */
    val ADOBE_RGB = ColorSpaceRef(
        name = "Adobe RGB",
        red = Chromaticity(0.6400, 0.3300),
        green = Chromaticity(0.2100, 0.7100),
        blue = Chromaticity(0.1500, 0.0600),
        white = Standards.D65,
    )

    /**
     * The destination options offered to the operator.
     */
    val gamuts: List<GamutOption> = listOf(
        GamutOption(
            space = Standards.REC709,
            label = "Rec.709 / sRGB",
            description = "The safe default. Broadcast, corporate and almost all web content " +
                "is graded here, and nearly any LED wall can hold it.",
        ),
        GamutOption(
            space = Standards.DCI_P3_D65,
            label = "P3-D65",
            description = "A wider gamut on a normal video white point. What most modern " +
                "walls and cameras actually work in, the usual choice when the walls can " +
                "do better than Rec.709.",
        ),
        GamutOption(
            space = DCI_P3_THEATRICAL,
            label = "DCI-P3 (theatrical)",
            description = "True cinema P3, with its own warmer, greener white. Pick this only " +
                "when matching a projected theatrical deliverable, it will look wrong next " +
                "to a Rec.709 monitor.",
        ),
        GamutOption(
            space = Standards.REC2020,
            label = "Rec.2020",
            description = "The widest broadcast standard. Almost no LED wall can hold all of " +
                "it, so expect to be told you are falling back.",
        ),
        GamutOption(
            space = ACESCG,
            label = "ACEScg (AP1)",
            description = "Film and virtual production pipelines. Brompton's SX40 and S8 " +
                "accept it directly, which avoids a conversion in the source.",
        ),
        GamutOption(
            space = ADOBE_RGB,
            label = "Adobe RGB",
            description = "Print and design origin. Rare on a wall, but occasionally what the " +
                "artwork was built in.",
        ),
        GamutOption(
            space = Standards.REC709,
            label = "Widest the walls share",
            description = "Skip the standards and use everything these walls have in common. " +
                "The most saturated result, but no content is graded for it, so colors " +
                "will not land where the designer intended.",
            isNative = true,
        ),
    )

    /**
     * Several entries repeat chromaticities declared elsewhere. The D60/ACES entry matches the
     * ACESCG white, DCI white matches the white of DCI_P3_THEATRICAL, and D93 repeats the values
     * of Standards.D93 as a new literal. Changing one of these therefore does not change its twin.
     */
    val whitePoints: List<WhitePointOption> = listOf(
        WhitePointOption(
            chromaticity = Standards.D65,
            label = "D65 \u00b7 6504 K",
            description = "The video and broadcast standard, and the right answer unless " +
                "something specific says otherwise.",
        ),
        WhitePointOption(
            chromaticity = Chromaticity(0.32168, 0.33767),
            label = "D60 / ACES \u00b7 6000 K",
            description = "Film and ACES pipelines. Slightly warmer than D65.",
        ),
        WhitePointOption(
            chromaticity = Chromaticity(0.3324, 0.3474),
            label = "D55 \u00b7 5503 K",
            description = "Older film and some photographic work. Noticeably warmer.",
        ),
        WhitePointOption(
            chromaticity = Chromaticity(0.3457, 0.3585),
            label = "D50 \u00b7 5003 K",
            description = "Print and graphic arts viewing standard. Too warm for most video.",
        ),
        WhitePointOption(
            chromaticity = Chromaticity(0.3140, 0.3510),
            label = "DCI white \u00b7 ~6300 K",
            description = "Theatrical projection white. Greener than daylight, only for " +
                "cinema deliverables.",
        ),
        WhitePointOption(
            chromaticity = Chromaticity(0.2831, 0.2971),
            label = "D93 \u00b7 9305 K",
            description = "Cool white used in some Asian broadcast and older studio standards.",
        ),
    )

    /**
     * Every named reference space.
     */
    val referenceSpaces: List<ColorSpaceRef> = listOf(
        Standards.REC709, Standards.DCI_P3_D65, DCI_P3_THEATRICAL,
        Standards.REC2020, ACESCG, ADOBE_RGB,
    )

    /**
     * These getters read the list again on each access, so reordering gamuts changes the default.
     * It is currently the Rec.709 / sRGB option, whose space is the same Rec.709 reference used by
     * the native entry.
     */
    val defaultGamut: GamutOption get() = gamuts.first()
    /**
     * Likewise the first white point, currently D65, so the default pairing resolves to Rec.709
     * primaries on a D65 white named "Rec.709 / sRGB".
     */
    val defaultWhitePoint: WhitePointOption get() = whitePoints.first()

    /** Resolve a gamut + white point pair to the one reference space the resolver takes. */
    fun resolve(gamut: GamutOption, white: WhitePointOption): ColorSpaceRef =
        gamut.space.copy(
            name = if (gamut.isNative) "Widest shared" else gamut.label,
            white = white.chromaticity,
        )
}
