/*
 * Checks that EmbeddedInventory.toInventory maps CSV columns by their header names and keys
 * entries by item name. The CSV mixes CRLF and LF line ends, includes a blank row, and uses quoted
 * cells holding a comma or doubled quotes. An empty In Stock cell becomes 0 with stockKnown false,
 * so countedStock returns null for that item.
 */
package com.lorlanix.gear

import com.lorlanix.gear.rules.EmbeddedInventory
import com.lorlanix.models.InventoryEntry
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class InventoryCsvParserTest {
    @Test
    fun embeddedCsvBecomesAnInventoryKeyedByItemName() {
        // The blank row yields no entry, the quoted "Black, taped" stays one cell, and the doubled
        // quotes in "24"" Level" unescape to a single quote mark.
        val csv = "Category,Name,In Stock,Cases,Notes,Weight (lbs)\r\n" +
            "Signal,33' Ethercon Cable (UNSHIELDED),40,2,\"Black, taped\",3.5\r\n" +
            "\r\n" +
            "Accessories,\"24\"\" Level\",,0,,\n"
        val inv = EmbeddedInventory(id = "shop", csv = csv).toInventory()
        assertEquals(
            mapOf(
                "33' Ethercon Cable (UNSHIELDED)" to InventoryEntry(40, "Signal", "Black, taped", 2, weightLbs = 3.5),
                "24\" Level" to InventoryEntry(0, "Accessories", "", 0, stockKnown = false),
            ),
            inv.items,
        )
        // Only the cable has a recorded count.
        assertEquals(40, inv.countedStock("33' Ethercon Cable (UNSHIELDED)"))
        // An item without a recorded count gives null rather than its stored 0.
        assertEquals(null, inv.countedStock("24\" Level"))
    }
}
