/*
 * Tests that a resolved target takes its primaries and name from the chosen gamut and its white
 * from the chosen white point.
 */
package com.lorlanix.color

import kotlin.test.Test
import kotlin.test.assertEquals

class TargetsTest {
    @Test
    fun `resolve takes the gamut's primaries and the chosen white`() {
        val p3 = Targets.gamuts.first { it.label == "P3-D65" }
        val d60 = Targets.whitePoints[1]
        val space = Targets.resolve(p3, d60)
        assertEquals("P3-D65", space.name)
        assertEquals(Chromaticity(0.680, 0.320), space.red)
        assertEquals(Chromaticity(0.32168, 0.33767), space.white)
        assertEquals("Widest shared", Targets.resolve(Targets.gamuts.last(), Targets.defaultWhitePoint).name)
        // The defaults equal Rec.709 once the name is reset.
        assertEquals(Standards.REC709, Targets.resolve(Targets.defaultGamut, Targets.defaultWhitePoint).copy(name = "Rec.709"))
    }
}
