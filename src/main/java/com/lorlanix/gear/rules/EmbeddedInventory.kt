package com.lorlanix.gear.rules

import com.lorlanix.inventory.InventoryCsvParser
import com.lorlanix.models.ClientInventory
import kotlinx.serialization.Serializable

/**
 * An inventory stored inside the preset as CSV text, so the set travels with the file.
 * The CSV is parsed again each time [toInventory] is called.
 *
 * [profile] is optional and stored once per inventory alongside the CSV.
 */
@Serializable
data class EmbeddedInventory(
    val id: String,
    val displayName: String = id,
    val csv: String,
    val profile: InventoryProfile? = null,
) {
    /**
     * Builds a fresh ClientInventory on every call, reparsing the CSV, so callers holding the
     * result keep a snapshot.
     */
    fun toInventory(): ClientInventory =
        ClientInventory(id, displayName, InventoryCsvParser.parseCSV(csv))
}
