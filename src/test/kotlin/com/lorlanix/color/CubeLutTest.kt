/*
 * Tests the .cube 3D LUT text writer: its header, lattice size, line order and size limit, plus a
 * preview LUT built from a measured wall.
 */
package com.lorlanix.color

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class CubeLutTest {
    private val identity = Mat3(listOf(listOf(1.0, 0.0, 0.0), listOf(0.0, 1.0, 0.0), listOf(0.0, 0.0, 1.0)))

    @Test
    fun `build writes the header and size cubed lattice lines, red fastest`() {
        // Blank lines are dropped, so the indices count only header and data lines; the title's
        // double quotes come back as single quotes.
        val lines = CubeLut.build(identity, 2.2, 2.2, size = 2, title = "A \"B\"").lines().filter { it.isNotEmpty() }
        assertEquals("TITLE \"A 'B'\"", lines[2])
        assertEquals("LUT_3D_SIZE 2", lines[3])
        // Six header lines come before the data, and size 2 gives 2³ = 8 data lines; index 1
        // changing red and index 4 changing blue show that red runs fastest.
        val data = lines.drop(6)
        assertEquals(8, data.size)
        assertEquals("0.000000 0.000000 0.000000", data[0])
        assertEquals("1.000000 0.000000 0.000000", data[1])
        assertEquals("0.000000 0.000000 1.000000", data[4])
        assertEquals(33 * 33 * 33 + 6, CubeLut.build(identity, 2.4, 2.4).lines().count { it.isNotEmpty() })
        assertFailsWith<IllegalArgumentException> { CubeLut.build(identity, 2.4, 2.4, size = 1) }
    }

    @Test
    fun `preview of a Rec709 wall is a near identity and needs a valid wall`() {
        fun wall(redY: Double) = WallMeasurement(
            "w", "Wall A", "P", CorrectionTier.LUT,
            XyYData(0.64, redY, 212.6), XyYData(0.30, 0.60, 715.2), XyYData(0.15, 0.06, 72.2), XyYData(0.3127, 0.3290, 1000.0),
        )
        val text = assertNotNull(CubeLut.buildPreview(wall(0.33), size = 3))
        val lines = text.lines().filter { it.isNotEmpty() && !it.startsWith("#") }
        assertEquals("TITLE \"Wall A preview\"", lines[0])
        // With comments removed, four lines come before the data, starting with the title, and a
        // size-3 lattice gives 27 data lines.
        assertEquals(27, lines.size - 4)
        // Lattice point (1, 0, 0) comes back as itself, to truncation.
        val (r, g, b) = lines[4 + 2].split(' ').map { it.toDouble() }
        assertEquals(1.0, r, 2e-6); assertEquals(0.0, g, 2e-6); assertEquals(0.0, b, 2e-6)
        // A wall whose red has y = 0 yields no preview.
        assertNull(CubeLut.buildPreview(wall(0.0)))
    }
}
