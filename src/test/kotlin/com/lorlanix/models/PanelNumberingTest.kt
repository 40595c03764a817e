/*
 * Checks that tile numbers and panel labels skip switched-off tiles on a 3 × 2 Black Onyx wall.
 * PanelNumbering holds the label style as shared state, so each case sets the style it needs and
 * the after-test hook puts ROW_COLUMN back.
 */
package com.lorlanix.models

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class PanelNumberingTest {
    private val wall = ScreenWall(widthPanels = 3, heightRows = 2, product = ProductType.BLACK_ONYX)

    @AfterTest
    fun restoreStyle() = PanelNumbering.setForTest(PanelNumberStyle.ROW_COLUMN)

    @Test
    fun tileNumbersSkipSwitchedOffTiles() {
        val w = wall.copy(disabledTiles = setOf(TileCell(1, 0)))
        // With the middle tile of the top row off, counting by row gives 1, off, 2, then 3, 4, 5,
        // and the switched-off tile reports 0. Counting by column gives 1, 2, off, 3, 4, 5.
        assertEquals(0, w.tileNumber(0, 1, byColumn = false))
        assertEquals(3, w.tileNumber(1, 0, byColumn = false))
        assertEquals(3, w.tileNumber(1, 1, byColumn = true))
        assertEquals(4, w.tileNumber(0, 2, byColumn = true))
    }

    @Test
    fun rowColumnLabelsCountFromTheFirstLiveTile() {
        PanelNumbering.setForTest(PanelNumberStyle.ROW_COLUMN)
        val w = wall.copy(disabledTiles = setOf(TileCell(0, 0)))
        assertEquals("", panelNumberLabel(w, 0, 0))
        assertEquals("1.1", panelNumberLabel(w, 1, 0))
        assertEquals("1.2", panelNumberLabel(w, 0, 1))
    }

    @Test
    fun tileStyleLabelsUseTheTileNumber() {
        PanelNumbering.setForTest(PanelNumberStyle.TILE_BY_ROW)
        val w = wall.copy(disabledTiles = setOf(TileCell(0, 0)))
        // With the top-left tile off, the top row holds 1 and 2, so the first tile of the second
        // row is 3.
        assertEquals("3", panelNumberLabel(w, 1, 0))
    }
}
