package com.lorlanix.ui.screen

import com.lorlanix.models.ScreenWall
import kotlin.test.Test
import kotlin.test.assertEquals

/** Dropping a dragged wall on the group canvas. */
class WallSnapTest {
    // Two Graphite walls (192 px per panel); at a 40 px panel the snap reaches 10 / 40 × 192 = 48 px.
    private val a = ScreenWall(widthPanels = 2, heightRows = 1)
    private val b = ScreenWall(widthPanels = 1, heightRows = 1)
    private fun drop(x: Int, y: Int) = snapped(listOf(a, b), null, null, 192, a, x, y, b, 40f)

    @Test
    fun `a wall dropped near another's edge snaps to it and one dropped far away stays`() {
        assertEquals(a.pixelWidth to 0, drop(a.pixelWidth + 5, 3))
        assertEquals(a.pixelWidth + 200 to a.pixelHeight / 2, drop(a.pixelWidth + 200, a.pixelHeight / 2))
    }

    @Test
    fun `a snap never puts a wall left of or above the canvas`() {
        // The nearest candidate, a's left edge minus b's width, lies at -192.
        assertEquals(0 to 0, drop(-190, -2))
    }
}
