/*
 * Tests values derived from one fully measured Rec.709-like wall with a 1000-nit white and a
 * 0.5-nit black.
 */
package com.lorlanix.color

import kotlin.math.pow
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class WallMeasurementTest {
    private val wall = WallMeasurement(
        "w", "Wall", "P", CorrectionTier.LUT,
        XyYData(0.64, 0.33, 212.6), XyYData(0.30, 0.60, 715.2), XyYData(0.15, 0.06, 72.2), XyYData(0.3127, 0.3290, 1000.0),
        black = XyYData(0.3127, 0.3290, 0.5),
        grey = listOf(0, 10, 25, 50, 75, 100).map { GreyPoint(it, 1000.0 * (it / 100.0).pow(2.2)) },
        additiveWhiteCheck = XyYData(0.3127, 0.3290, 970.0),
    )

    @Test
    fun `contrast, additivity, gamma and native matrix`() {
        // 1000 / 0.5 = 2000.
        assertEquals(2000.0, wall.contrastRatio!!, 1e-9)
        // The primaries add to 212.6 + 715.2 + 72.2 = 1000 nits against the 970 measured, a 3 %
        // shortfall.
        assertEquals(0.03, wall.additivityError()!!, 1e-9)
        assertFalse(wall.matrixIsSufficient())
        assertTrue(wall.copy(additiveWhiteCheck = null).matrixIsSufficient())
        // The grey levels were built as 1000 × (level/100)^2.2, so 2.2 comes back.
        assertEquals(2.2, wall.estimatedGamma()!!, 1e-9)
        // Three grey points (0, 10 and 25) give no gamma estimate.
        assertNull(wall.copy(grey = wall.grey.take(3)).estimatedGamma())
        val (_, y, _) = wall.nativeMatrix()!!.apply(1.0, 0.0, 0.0)
        assertEquals(212.6, y, 0.05)
    }
}
