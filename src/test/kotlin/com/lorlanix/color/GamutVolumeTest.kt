/*
 * Tests the gamut geometry helpers: chromaticity triangles with their area, coverage and
 * containment, the spectral locus, the CIELAB solid of an RGB cube, and the xyY ceiling of a
 * gamut. Every matrix comes from rgbToXyz with D65 white.
 */
package com.lorlanix.color

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class GamutVolumeTest {
    /**
     * The !! makes a failed matrix build throw when the test class is constructed.
     */
    private fun matrixOf(s: ColorSpaceRef) = rgbToXyz(s.red, s.green, s.blue, Standards.D65_XYZ)!!
    private val m709 = matrixOf(Standards.REC709)

    @Test
    fun `chromaticity polygons, coverage and the locus`() {
        val rec709 = GamutPolygon.of(Standards.REC709)
        val rec2020 = GamutPolygon.of(Standards.REC2020)
        // Shoelace by hand: 0.5 * |0.64*0.54 + 0.30*(-0.27) + 0.15*(-0.27)| = 0.11205.
        assertEquals(0.11205, rec709.area, 1e-9)
        // In these two cases coverageOf(a, b) is the share of a's area inside b: Rec.709 lies
        // wholly inside Rec.2020, and the reverse gives the area ratio.
        assertEquals(1.0, coverageOf(rec709, rec2020), 1e-9)
        assertEquals(rec709.area / rec2020.area, coverageOf(rec2020, rec709), 1e-9)
        assertEquals(Standards.REC709, largestFullyCovered(rec709))
        assertEquals(Standards.REC2020, largestFullyCovered(rec2020))
        assertTrue(SPECTRAL_LOCUS_POLYGON.contains(Standards.D65))
        assertFalse(rec709.contains(Chromaticity(0.70, 0.29)))
        assertEquals(169, smoothSpectralLocus().size)
        // The D65 white point maps to pure white, 0xFFFFFF.
        assertEquals(0xFFFFFF, chromaticitySrgb(0.3127, 0.3290))
        // log10 10 = 1 lies two thirds of the way from log10 0.1 = -1 to log10 100 = 2.
        assertEquals(2.0 / 3.0, logLuminancePosition(10.0, 0.1, 100.0), 1e-12)
    }

    @Test
    fun `Lab volume of the RGB cube`() {
        val corners = ColorVolume.cornersOf(m709, Standards.D65_XYZ)
        assertEquals(100.0, corners.getValue("White").l, 1e-9)
        assertEquals(0.0, corners.getValue("Black").l, 1e-9)
        assertEquals(53.24, corners.getValue("Red").l, 0.01)
        assertEquals(384, ColorVolume.surfaceOf(m709, Standards.D65_XYZ).size)
        assertEquals(144, ColorVolume.edgesOf(m709, Standards.D65_XYZ).size)
        // sRGB fills about 820 000 cubic CIELAB units (fine tetrahedral sum). The corner
        // parallelepipeds overshoot near black and close in as the grid grows; Rec.2020 is over twice sRGB.
        val v709 = ColorVolume.volumeOf(m709, Standards.D65_XYZ, 16)
        assertTrue(v709 in 820_000.0..820_000.0 * 1.15)
        // The call with no grid argument comes out larger than the grid-16 volume.
        assertTrue(v709 < ColorVolume.volumeOf(m709, Standards.D65_XYZ))
        assertTrue(ColorVolume.volumeOf(matrixOf(Standards.REC2020), Standards.D65_XYZ, 16) > 2 * v709)
    }

    @Test
    fun `xyY ceiling peaks at each primary's luminance`() {
        val peaks = XyYGamutVolume.primaryPeaks(Standards.REC709, m709)
        // Each primary peaks at its middle-row matrix entry, which is the Y of full red, green or
        // blue with white at 1.
        assertEquals(0.2126, peaks.getValue("Red").nits, 1e-4)
        assertEquals(0.7152, peaks.getValue("Green").nits, 1e-4)
        assertEquals(0.0722, peaks.getValue("Blue").nits, 1e-4)
        assertEquals(1.0, peaks.getValue("White").nits, 1e-9)
        val quads = XyYGamutVolume.ceiling(Standards.REC709, m709)
        assertEquals(36, quads.size)
        assertEquals(8, quads.count { it.corners.size == 3 })
        assertEquals(3 * 8, XyYGamutVolume.walls(Standards.REC709, m709, floorNits = 0.0).size)
    }
}
