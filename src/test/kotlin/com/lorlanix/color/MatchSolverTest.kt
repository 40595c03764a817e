/*
 * Tests the solver that picks one shared colour target for several measured walls and the
 * correction each wall needs to reach it. The wall helper copies only chromaticities from a
 * reference space and sets only white luminance, so gamut shape and peak white alone drive the
 * result.
 */
package com.lorlanix.color

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MatchSolverTest {
    private fun wall(name: String, s: ColorSpaceRef, nits: Double) = WallMeasurement(
        name, name, "P", CorrectionTier.LUT,
        XyYData(s.red.x, s.red.y, 0.0), XyYData(s.green.x, s.green.y, 0.0), XyYData(s.blue.x, s.blue.y, 0.0),
        XyYData(s.white.x, s.white.y, nits),
    )

    @Test
    fun `a Rec709 wall and a P3 wall meet on Rec709 at the dimmer peak`() {
        val r = assertNotNull(MatchSolver.solve(listOf(wall("A", Standards.REC709, 1000.0), wall("B", Standards.DCI_P3_D65, 800.0))))
        assertEquals("Rec.709", r.target.basedOn)
        assertEquals(Standards.REC709.red, r.target.red)
        // 776 is 97 % of B's 800 nits, the dimmer peak.
        assertEquals(776.0, r.target.peakNits, 1e-9)
        assertEquals(2.4, r.target.gamma)
        assertEquals("B", r.brightnessLimitedBy)
        // Without A the common gamut grows to all of P3; A is shortest of B in green.
        assertEquals("A", r.gamutLimitedBy)
        assertEquals("green", r.limitingPrimary)
        assertEquals(1.0, r.coverage.getValue("Rec.709"), 1e-6)
        assertTrue(r.warnings.isEmpty())
        val a = r.corrections[0]
        assertTrue(a.reachable && r.corrections[1].reachable)
        // A gives up 1 − 776/1000 = 22.4 % of its brightness, reported as 22.
        assertEquals(22, a.brightnessGivenUpPercent)
        // Same primaries and white, so A's correction is just the 776/1000 dimming.
        a.matrix!!.rows.forEachIndexed { i, row -> row.forEachIndexed { j, v -> assertEquals(if (i == j) 0.776 else 0.0, v, 1e-9) } }
        val (gr, gg, gb) = a.channelGain!!
        assertEquals(1.0, gr, 1e-9); assertEquals(1.0, gg, 1e-9); assertEquals(1.0, gb, 1e-9)
        assertNull(MatchSolver.solve(emptyList()))
    }

    @Test
    fun `walls narrower than every standard get a custom target`() {
        // The narrow wall's primaries lie inside Rec.709's triangle, and the target comes back
        // Custom with the narrow red.
        val narrow = ColorSpaceRef("n", Chromaticity(0.60, 0.34), Chromaticity(0.32, 0.55), Chromaticity(0.17, 0.10), Standards.D65)
        val r = assertNotNull(MatchSolver.solve(listOf(wall("A", narrow, 500.0), wall("B", Standards.REC709, 600.0))))
        assertEquals("Custom", r.target.basedOn)
        assertEquals(narrow.red, r.target.red)
        assertTrue(r.corrections.all { it.reachable })
    }
}
