package com.lorlanix.gear.rules

import com.lorlanix.models.ClientInventory

/**
 * Input bundle for the gear rules: a [ClientInventory] plus an optional [InventoryProfile].
 */
data class GearRulesInput(
    val inventory: ClientInventory?,
    val profile: InventoryProfile?,
) {
    /**
     * Factory returns null rather than an input with no inventory when nothing is embedded.
     */
    companion object {
        /** Builds an input from an embedded inventory, or null when there is none. */
        fun of(e: EmbeddedInventory?): GearRulesInput? =
            e?.let { GearRulesInput(it.toInventory(), it.profile) }
    }
}
