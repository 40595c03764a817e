package com.lorlanix.gear

import com.lorlanix.models.GearItem
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProductType
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.builtInGearTemplates
import com.lorlanix.models.screenUnitKey
import com.lorlanix.ui.gearListSections
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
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

    // Stage Left 8×4 Graphite and Stage Right 6×3 Black Onyx 2 (in one processor group or not),
    // Side Screen 4×2 Black Pearl 2 V2 alone, SX40; the built-in templates, as a loaded project has.
    private fun stageProject(grouped: Boolean): ProjectStore {
        val group = if (grouped) UUID.randomUUID() else null
        val store = ProjectStore()
        store.setGearTemplates(builtInGearTemplates)
        store.updateWalls(listOf(
            ScreenWall(name = "Stage Left", widthPanels = 8, heightRows = 4, product = ProductType.GRAPHITE, processorGroupID = group),
            ScreenWall(name = "Stage Right", widthPanels = 6, heightRows = 3, product = ProductType.ROE_BO2, processorGroupID = group),
            ScreenWall(name = "Side Screen", widthPanels = 4, heightRows = 2, product = ProductType.ROE_BLACK_PEARL2_V2),
        ))
        return store
    }

    private fun counts(items: List<GearItem>) = items.map { Triple(it.name, it.calculated, it.spare) }

    /** The desktop Gear List tab's sections, with their unit keys. */
    private fun tab(store: ProjectStore) = gearListSections(store, store.walls.value)

    @Test
    fun gearTabShowsThePdfListAndAnOverrideSetOnItReachesThePdf() {
        val store = stageProject(grouped = true)
        // The summary PDF's project gear page: the non-empty LED walls, no stock lookup.
        fun pdf() = counts(GearExportLists.project(store, store.walls.value.filter { !it.isEmpty && !it.isProjector }, null))
        val distro = tab(store).single().first.items.single { it.name == "Distro 48ch 400A LED" }
        // What the tab's Set does on a project line.
        store.setGearOverride(distro.key, calculated = 3)
        val (section, unitKey) = tab(store).single()
        assertNull(unitKey)
        assertEquals(pdf(), counts(section.items))
        assertTrue(Triple("Distro 48ch 400A LED", 3, 0) in pdf())
    }

    @Test
    fun clearBringsTheCalculatedCountsBack() {
        val store = stageProject(grouped = true)
        val calculated = counts(tab(store).single().first.items)
        val distro = tab(store).single().first.items.single { it.name == "Distro 48ch 400A LED" }
        store.setGearOverride(distro.key, calculated = 3, spare = 1)
        // A per-screen override on the Side Screen's tiles switches the tab to one list per unit.
        val side = screenUnitKey(store.walls.value.last())
        store.setPerScreenOverride(side, "ROE Black Pearl 2 V2 LED Tile", calculated = 12)
        assertEquals(side, tab(store).single { (s, _) -> s.items.any { it.calculated == 12 } }.second)
        // What the tab's Clear does on each line.
        store.clearPerScreenOverride(side, "ROE Black Pearl 2 V2 LED Tile")
        store.clearGearOverride(distro.key)
        assertEquals(calculated, counts(tab(store).single().first.items))
    }

    @Test
    fun groupingTheStageWallsLeavesThePowerLinesOfTheTabList() {
        // Expected "PowerCON TRUE1 Cable (6m)": no line on the list the tabs now show. Only the
        // gear templates (store.gearList) have it, where grouping counted Stage Right's chain on
        // Stage Left's wiring and again as an unwired wall (17 against 12), Black Onyx 2 included.
        // The tabs' list powers BO2 with one 1' TRUE1 jumper per tile (6 × 3 = 18) whatever the
        // grouping.
        fun power(store: ProjectStore) = counts(tab(store).single().first.items.filter { it.category == GearItem.GearCategory.POWER })
        val grouped = power(stageProject(grouped = true))
        assertEquals(power(stageProject(grouped = false)), grouped)
        assertTrue(grouped.none { it.first.startsWith("PowerCON") })
        assertTrue(Triple("1' TRUE1 Jumper (BO)", 18, 0) in grouped)
    }
}
