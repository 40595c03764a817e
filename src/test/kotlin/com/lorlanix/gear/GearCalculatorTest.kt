package com.lorlanix.gear

import com.lorlanix.models.GearItem
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProductType
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import java.util.UUID
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class GearCalculatorTest {
    // Two Black Onyx walls, each in its own processor group (which keeps them off the router's
    // fill-first path), SX40 without signal redundancy: one hung 4×3, one floor-stacked 3×2.
    private val hung = ScreenWall(
        name = "Upstage", widthPanels = 4, heightRows = 3, product = ProductType.BLACK_ONYX,
        processorGroupID = UUID.randomUUID(), redundancy = false, rigging = RiggingMethod.HANGING,
    )
    private val stacked = ScreenWall(
        name = "Floor", widthPanels = 3, heightRows = 2, product = ProductType.BLACK_ONYX,
        processorGroupID = UUID.randomUUID(), redundancy = false, rigging = RiggingMethod.FLOOR,
    )

    private fun List<GearItem>.line(name: String): GearItem = single { it.name == name }

    @Test
    fun twoWallProjectGivesItsGearLines() {
        val walls = listOf(hung, stacked)
        val groups = walls.map { ProcessorGroup(it.processorGroupID, listOf(it)) }
        val items = GearCalculator(walls, groups).calculate()

        // Tiles: 12 + 6 = 18, spare max(4, ceil(0.9)) = 4, cases ceil(22 / 8) = 3.
        val tiles = items.line("ROE BO3 3.47mm LED Tile")
        assertEquals(listOf(18, 4, 3), listOf(tiles.calculated, tiles.spare, tiles.casesNeeded))
        // Processors: one SX40 per single-wall group, one spare and one case each; one port per wall.
        val sx40 = items.line("Brompton Tessera SX40 Processor")
        assertEquals(listOf(2, 1, 2), listOf(sx40.calculated, sx40.spare, sx40.casesNeeded))
        assertEquals(2, items.line("6' HDMI Cable").calculated)
        // Cables: one 1GbE cable per signal port, one Ethercon jumper per BO tile.
        assertEquals(2, items.line("1GbE Ethernet Cable").calculated)
        assertEquals(18, items.line("1' Ethercon Jumper").calculated)
        // Power: 2fers are 4/2 + 3/2 = 3, one TRUE1 jumper per tile, one distro for 3060 W,
        // one Socapex breakout per group (ceil(cols / 6)).
        assertEquals(3, items.line("TRUE1 2fer (LED)").calculated)
        assertEquals(18, items.line("1' TRUE1 Jumper (BO)").calculated)
        assertEquals(1, items.line("Distro 48ch 400A LED").calculated)
        assertEquals(2, items.line("15' Socapex Breakout to NAC3FX-W TRUE1 (Female)").calculated)
        // Hanging: one run of 4 columns gives two 2W bars.
        assertEquals(2, items.line("ROE BO Hanging Bar (2W)").calculated)
        // Floor, 3 columns 1 m tall: one 2W and one 1W base bar, 2 base trusses (no stock of the
        // back truss, so universal), two systems with a 1 m rear truss and one bridge each.
        assertEquals(1, items.line("ROE BO Base Bar (2W)").calculated)
        assertEquals(1, items.line("ROE BO Base Bar (1W)").calculated)
        assertEquals(2, items.line("ROE Universal Base Truss").calculated)
        assertEquals(2, items.line("ROE 1M Rear Truss").calculated)
        assertEquals(2, items.line("ROE Rear Bridge").calculated)
        assertEquals(2, items.line("Square Wood Pad").calculated)
        // Ballast: back only (the front is covered by panel and structure weight),
        // 1.5 × 1.5 m × 0.0625 kNm/m × 1000 / 9.81 = 14.335 kg = 31.60 lb, over 2 trusses → 2 × 1 bag.
        val bags = items.line("50lb Black LED bag")
        assertEquals(2, bags.calculated)
        assertEquals(31.60, bags.ballastLbs, 0.01)
    }
}
