/*
 * Checks GearResolver.resolve, which turns base gear lines, an InventoryProfile of ItemRules, an
 * optional ClientInventory and optional ProjectFacts into the final list of gear lines. The cases
 * cover four behaviours: a per-column rule replacing a base line and a follower deriving its count
 * from it; a fill split across items by counted stock, with shortfall and substitutes; ballast
 * refilled by weight; and GearResolver.unitWeightLbs reading a weight from the item name. The
 * helpers build base lines with no spare, cases or notes, so any such values in the output come
 * from the resolver.
 */
package com.lorlanix.gear

import com.lorlanix.gear.rules.GearResolver
import com.lorlanix.gear.rules.InventoryProfile
import com.lorlanix.gear.rules.ItemRule
import com.lorlanix.gear.rules.ProjectFacts
import com.lorlanix.gear.rules.RiggingFilter
import com.lorlanix.gear.rules.RuleSpec
import com.lorlanix.gear.rules.RuleTemplate
import com.lorlanix.gear.rules.SpareSpec
import com.lorlanix.gear.rules.WallFacts
import com.lorlanix.models.ClientInventory
import com.lorlanix.models.GearItem
import com.lorlanix.models.InventoryEntry
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class GearResolverTest {
    /**
     * Only name, quantity, category and ballast vary. Spare, cases and notes start at zero or
     * empty, so the spare and notes checked below must come from the rules.
     */
    private fun line(name: String, qty: Int, cat: GearItem.GearCategory, ballastLbs: Double = 0.0) =
        GearItem(name = name, category = cat, calculated = qty, spare = 0, casesNeeded = 0, notes = "", ballastLbs = ballastLbs)

    private fun inventory(vararg items: Pair<String, InventoryEntry>) = ClientInventory("shop", "Shop", mapOf(*items))

    @Test
    fun ruleItemsReplaceBaseLinesAndFollowersTakeTheirCount() {
        // All 10 columns hang and none are stacked, so a PER_COLUMN rule with the HANGING filter
        // counts 10 columns.
        val wall = WallFacts(
            wallId = "w1", name = "Upstage", productKey = "bo", productName = "BO", traits = emptySet(),
            isProjector = false, hanging = true, tilesFull = 30, tilesHalf = 0, columns = 10, rows = 3,
            hangingColumns = 10, stackedColumns = 0, widthM = 5.0, weightLbs = 600.0, watts = 5000.0,
        )
        val profile = InventoryProfile(items = listOf(
            ItemRule("Hang Bar 1M", rule = RuleSpec(RuleTemplate.PER_COLUMN, per = 2.0, rigging = RiggingFilter.HANGING),
                replaces = listOf("ROE BO Hanging Bar (2W)"), spare = SpareSpec(fixed = 1)),
            ItemRule("Safety 3'", rule = RuleSpec(RuleTemplate.FOLLOWS, target = "Hang Bar 1M", n = 2.0)),
        ))
        // The bar has no counted stock here (stockKnown = false), yet the test still expects its
        // full rule count of 5.
        val inv = inventory("Hang Bar 1M" to InventoryEntry(0, "Rigging", "", 0, stockKnown = false))
        val out = GearResolver.resolve(
            listOf(line("ROE BO Hanging Bar (2W)", 5, GearItem.GearCategory.RIGGING_HANGING)),
            inv, profile, ProjectFacts(listOf(wall), emptyMap()),
        )
        // 10 hanging columns / 2 = 5 bars plus 1 spare, filed as hanging rigging; the follower is 2 × 5.
        assertEquals(listOf("Hang Bar 1M", "Safety 3'"), out.map { it.name })
        // The follower is 2 × the calculated 5, not 2 × (5 + 1), so the spare does not feed the
        // follower.
        assertEquals(listOf(5, 1, 10), listOf(out[0].calculated, out[0].spare, out[1].calculated))
        // The new bar takes the category of the base line it replaces.
        assertEquals(GearItem.GearCategory.RIGGING_HANGING, out[0].category)
    }

    @Test
    fun fillSplitsByCountedStockAndMarksTheShortfallWithSubstitutes() {
        val jumper = "1' Ethercon Jumper"
        val profile = InventoryProfile(items = listOf(
            ItemRule("EtherCON 1'", fills = jumper),
            ItemRule("EtherCON 2'", fills = jumper, priority = 1),
        ))
        // EtherCON 3' has no rule in the profile, so it can only show up as a substitute.
        val inv = inventory(
            "EtherCON 1'" to InventoryEntry(10, "Signal", "", 0),
            "EtherCON 2'" to InventoryEntry(5, "Signal", "", 0),
            "EtherCON 3'" to InventoryEntry(4, "Signal", "", 0),
        )
        val out = GearResolver.resolve(listOf(line(jumper, 18, GearItem.GearCategory.SIGNAL)), inv, profile, null)
        // The first filler takes its 10 in stock, the last takes the other 8 and is 3 short;
        // the only alternate with free stock is the 3' of the same kind.
        assertEquals(listOf("EtherCON 1'" to 10, "EtherCON 2'" to 8), out.map { it.name to it.calculated })
        assertEquals(listOf(0, 3), out.map { it.shortBy })
        assertEquals(listOf("EtherCON 3' (4 free)"), out[1].substitutes)
    }

    @Test
    fun ballastIsFilledByWeight() {
        val profile = InventoryProfile(items = listOf(ItemRule("Sandbag 25 lb", fills = "50lb Black LED bag")))
        val out = GearResolver.resolve(
            listOf(line("50lb Black LED bag", 3, GearItem.GearCategory.RIGGING_FLOOR, ballastLbs = 120.0)),
            null, profile, null,
        ).single()
        // 120 lb in 25 lb bags (weight read from the name) rounds up to 5 bags, 125 lb.
        assertEquals("Sandbag 25 lb" to 5, out.name to out.calculated)
        assertEquals(125.0, out.ballastLbs)
        // The notes give the per-bag weight and the total ballast, joined by a middle dot.
        assertEquals("25 lb each · 125 lb ballast", out.notes)
    }

    @Test
    fun anUnrecordedInventoryWeightFallsBackToTheName() {
        val bag = ItemRule("Sandbag 25 lb")
        // A recorded weight of 0.0 counts as no weight, so the 25 is read from the name instead.
        assertEquals(25.0, GearResolver.unitWeightLbs(bag, inventory("Sandbag 25 lb" to InventoryEntry(4, "Rigging", "", 0, weightLbs = 0.0))))
    }
}
