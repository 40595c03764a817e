package com.lorlanix.ui.exports

import com.lorlanix.models.ScreenWall
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class DeadSpacesTest {
    @Test
    fun gapsBetweenNeighboursAndAboveLowerModulesAreMeasured() {
        // Graphite tiles are 192 × 384 px on a 500 mm width: 500 / 192 mm a pixel.
        val a = ScreenWall(name = "A", widthPanels = 2, heightRows = 1)                                   // x 0..384, y 0..384
        val b = ScreenWall(name = "B", widthPanels = 1, heightRows = 1, groupPanelCol = 480)              // 96 px right of A
        val c = ScreenWall(name = "C", widthPanels = 2, heightRows = 1, groupPanelRow = 432)              // 48 px below A
        val gaps = groupDeadSpaces(listOf(b, a, c))
        val pitch = 500.0 / 192
        assertEquals(
            listOf(
                DeadSpaceGap(a.id.toString(), b.id.toString(), "A", "B", 96, pitch, true),
                DeadSpaceGap(a.id.toString(), c.id.toString(), "A", "C", 48, pitch, false),
                DeadSpaceGap("raster_top", c.id.toString(), "Raster Top", "C", 432, pitch, false),
            ),
            gaps,
        )
        // 96 px × 2.604 mm = 250 mm = 9.84 in.
        assertEquals(250.0, gaps[0].physMM, 1e-9)
        assertEquals(9.8425, gaps[0].physIn, 1e-4)
        // A lone module has nothing to measure against.
        assertEquals(emptyList(), groupDeadSpaces(listOf(c)))
    }
}
