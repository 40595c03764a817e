/*
 * Checks how fixtures placed on a ScreenWall feed its fixture list, power draw, panel weight and
 * the fixture keys it disables. The shared one-row, two-tile Graphite wall with a top-left round
 * corner is the base that later cases copy and vary.
 */
package com.lorlanix.models

import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals

class FixturesTest {
    private val oneRow = ScreenWall(widthPanels = 2, heightRows = 1, product = ProductType.GRAPHITE,
        cornerTiles = setOf(CornerPosition.TL))

    @Test
    fun roundCornersChangePowerAndWeight() {
        val w = ScreenWall(widthPanels = 2, heightRows = 2, product = ProductType.GRAPHITE,
            cornerTiles = setOf(CornerPosition.TL, CornerPosition.BR), processorGroupID = UUID.randomUUID())
        // Two corner positions give two round-corner fixtures; four 320 W tiles make 1280 W, less
        // 2 × 60 W for the corners, which is the 1160 W checked next.
        assertEquals(2, w.activeFixtures.count { it.kind == FixtureKind.ROUND_CORNER })
        // Each full-row corner draws 260 W in place of a 320 W tile.
        assertEquals(1160.0, w.powerWatts)
        // Each corner (7.2 kg) plus a half tile replaces a full tile.
        assertEquals(4 * 19.84 + 2 * (7.2 * 2.2046 + 11.44 - 19.84), w.panelWeightLbs, 1e-9)
    }

    @Test
    fun singleRowCornerBlocksTheFixtureBelowItUnlessTheTileHoldsTwo() {
        assertEquals(setOf("bl"), oneRow.fixtureDisabledKeys(halfTileGroup = false))
        assertEquals(emptySet(), oneRow.fixtureDisabledKeys(halfTileGroup = true))
    }

    @Test
    fun bigTriangleOwnsTheWholeTile() {
        val w = oneRow.copy(cornerTiles = emptySet(), bigTriangleTiles = setOf(BigTrianglePosition.TL))
        // A big triangle disables bl even in a half-tile group, where the round corner disabled
        // nothing.
        assertEquals(setOf("bl"), w.fixtureDisabledKeys(halfTileGroup = true))
    }
}
