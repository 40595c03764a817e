/*
 * Checks TileEdit.applyTo on a 4 × 3 Black Onyx wall. Switching tiles off lowers the panel count
 * and trims the manual canvas, resetTilesEdit undoes both, and a canvas width set by hand survives
 * an edit.
 */
package com.lorlanix.models

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TileEditTest {
    private val wall = ScreenWall(widthPanels = 4, heightRows = 3, product = ProductType.BLACK_ONYX)
    private val rightColumnOff = TileEdit(
        disabledTiles = setOf(TileCell(3, 0), TileCell(3, 1), TileCell(3, 2)),
        hangGapMode = null, rigging = null, placedFixtures = null,
    )

    @Test
    fun switchingOffAColumnDropsItsPanelsAndTrimsTheCanvas() {
        val edited = rightColumnOff.applyTo(wall)
        assertEquals(9, edited.totalPanelCount)
        // Three live columns × 144 px give 432 px wide and three rows × 144 px give 432 px tall;
        // 12 tiles less 3 leaves 9 panels.
        assertEquals(432, edited.manualCanvasWidth)
        assertEquals(432, edited.manualCanvasHeight)
        assertEquals(3, edited.canvasWidthPanels)
    }

    @Test
    fun resetEditRestoresEveryTileAndClearsTheTrim() {
        val reset = resetTilesEdit.applyTo(rightColumnOff.applyTo(wall))
        assertEquals(12, reset.totalPanelCount)
        assertNull(reset.manualCanvasWidth)
        assertNull(reset.manualCanvasHeight)
    }

    @Test
    fun canvasSetByHandIsKept() {
        val byHand = wall.copy(manualCanvasWidth = 300)
        assertEquals(300, rightColumnOff.applyTo(byHand).manualCanvasWidth)
    }
}
