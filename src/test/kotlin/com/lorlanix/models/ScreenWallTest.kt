package com.lorlanix.models

import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.serialization.json.Json

class ScreenWallTest {
    // A processor group keeps the walls off the router's fill-first path, so the counts below
    // follow the wall's own formulas.
    private val blackOnyx = ScreenWall(
        name = "Main", widthPanels = 10, heightRows = 5, product = ProductType.BLACK_ONYX,
        processorGroupID = UUID.randomUUID(),
    )
    private val graphite = ScreenWall(
        name = "Side", widthPanels = 8, heightRows = 3, lastRowHalf = true, product = ProductType.GRAPHITE,
        redundancy = false, cdRedundancy = false, processorGroupID = UUID.randomUUID(),
    )

    @Test
    fun wallRoundTripsThroughItsSerializerWithoutTheCanvasCrop() {
        val wall = blackOnyx.copy(disabledTiles = setOf(TileCell(2, 1)), groupCanvasCrop = CanvasCrop(0, 0, 10, 10))
        val json = Json.encodeToString(ScreenWall.serializer(), wall)
        val back = Json.decodeFromString(ScreenWall.serializer(), json)
        assertEquals(wall.copy(groupCanvasCrop = null), back)
        assertNull(back.groupCanvasCrop)
    }

    @Test
    fun blackOnyxWallFigures() {
        val w = blackOnyx
        assertEquals("1440×720", w.resolution)
        assertEquals(50, w.totalPanelCount)
        // 144 × 720 px per column, 4 columns per 420 000 px port: 3 ports, doubled for A/B + C/D.
        assertEquals(3, w.basePrimaryPorts)
        assertEquals(6.0, w.portsNeeded)
        assertEquals(8500.0, w.powerWatts)
        // 50 × 20.61 lbs of panels + 2 XD boxes + 3 cables twice.
        assertEquals(1064.46, w.weightLbs!!, 1e-9)
    }

    @Test
    fun graphiteWallWithHalfRowFigures() {
        val w = graphite
        assertEquals("1536×960", w.resolution)
        assertEquals(16, w.fullTileCount)
        assertEquals(8, w.halfTileCount)
        assertEquals(4.0, w.portsNeeded)
        assertEquals(1, w.processorsNeededAlone)
        // 16 × 320 W + 8 half tiles × 160 W.
        assertEquals(6400.0, w.powerWatts)
        // 16 × 19.84 + 8 × 11.44 lbs, 1 XD box, 2 cables and the per-tile Graphite cable and tile weight.
        assertEquals(436.96, w.weightLbs!!, 1e-9)
    }

    @Test
    fun columnSplitCanvasIsAsTallAsItsTallestPiece() {
        // 11 rows over 3 pieces give 3, 3 and 5 rows.
        val wall = blackOnyx.copy(heightRows = 11, canvasSplitCols = 3)
        assertEquals(5 * wall.pixelsTall, listOf(wall).canvasRemapPixelHeight)
    }
}
