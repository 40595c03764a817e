/*
 * Checks the colour maths against fixed reference numbers: the Rec.709 RGB-to-XYZ matrix with D65
 * white, its inverse, conversion to CIELAB, and the 1976 and 2000 colour-difference formulas. The
 * failure cases check that impossible primaries, singular matrices and NaN matrices give null.
 */
package com.lorlanix.color

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class ColorimetryTest {
    private val srgb = Standards.REC709

    /**
     * Compares each element against an absolute tolerance and labels any failure with its
     * [row][column].
     */
    private fun assertMat(expected: List<List<Double>>, m: Mat3, tol: Double) =
        expected.forEachIndexed { r, row -> row.forEachIndexed { c, v -> assertEquals(v, m.rows[r][c], tol, "[$r][$c]") } }

    @Test
    fun `sRGB primaries give the IEC matrix and its inverse`() {
        val m = assertNotNull(rgbToXyz(srgb.red, srgb.green, srgb.blue, Standards.D65_XYZ))
        assertMat(listOf(listOf(0.4124, 0.3576, 0.1805), listOf(0.2126, 0.7152, 0.0722), listOf(0.0193, 0.1192, 0.9505)), m, 1e-4)
        val inv = assertNotNull(m.inverse())
        assertMat(listOf(listOf(3.2410, -1.5374, -0.4986), listOf(-0.9692, 1.8760, 0.0416), listOf(0.0556, -0.2040, 1.0570)), inv, 1e-3)
        // The product with the original must be the identity to 1e-12, a much tighter check than
        // the rounded 1e-3 table above.
        assertMat(listOf(listOf(1.0, 0.0, 0.0), listOf(0.0, 1.0, 0.0), listOf(0.0, 0.0, 1.0)), inv * m, 1e-12)
    }

    @Test
    fun `degenerate primaries and singular matrices give null`() {
        // A red with y = 0 cannot be turned from xyY into XYZ, since that divides by y.
        assertNull(rgbToXyz(Chromaticity(0.64, 0.0), srgb.green, srgb.blue, Standards.D65_XYZ))
        // The second row is twice the first, so the determinant is zero.
        assertNull(Mat3(listOf(listOf(1.0, 2.0, 3.0), listOf(2.0, 4.0, 6.0), listOf(0.0, 1.0, 1.0))).inverse())
        assertNull(Mat3(listOf(listOf(Double.NaN, 0.0, 0.0), listOf(0.0, 1.0, 0.0), listOf(0.0, 0.0, 1.0))).inverse())
    }

    @Test
    fun `Lab of white and of sRGB red`() {
        val white = toLab(Standards.D65_XYZ, Standards.D65_XYZ)
        assertEquals(100.0, white.l, 1e-9); assertEquals(0.0, white.a, 1e-9); assertEquals(0.0, white.b, 1e-9)
        val (x, y, z) = rgbToXyz(srgb.red, srgb.green, srgb.blue, Standards.D65_XYZ)!!.apply(1.0, 0.0, 0.0)
        val red = XYZ(x, y, z).toLab(Standards.D65_XYZ)
        assertEquals(53.24, red.l, 0.01); assertEquals(80.09, red.a, 0.01); assertEquals(67.20, red.b, 0.01)
    }

    @Test
    fun `colour differences match hand and published values`() {
        // The two colours differ by 3 in L and 4 in a, so the distance is sqrt(9 + 16) = 5.
        assertEquals(5.0, deltaE76(Lab(50.0, 0.0, 0.0), Lab(53.0, 4.0, 0.0)), 1e-12)
        // Sharma, Wu and Dalal (2005) test data, pairs 1, 7 and 13 (the last crosses the hue wrap).
        assertEquals(2.0425, deltaE2000(Lab(50.0, 2.6772, -79.7751), Lab(50.0, 0.0, -82.7485)), 1e-4)
        assertEquals(2.3669, deltaE2000(Lab(50.0, 0.0, 0.0), Lab(50.0, -1.0, 2.0)), 1e-4)
        assertEquals(7.1792, deltaE2000(Lab(50.0, 2.4900, -0.0010), Lab(50.0, -2.4900, 0.0009)), 1e-4)
    }
}
