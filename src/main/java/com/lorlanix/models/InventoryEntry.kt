package com.lorlanix.models

/**
 * Inventory information: stock level, category, notes, cases and weight.
 */
data class InventoryEntry(
    val inStock: Int,
    val category: String,
    val notes: String,
    val cases: Int,
    val stockKnown: Boolean = true,
    /** Unit weight in pounds, or null if not recorded. */
    val weightLbs: Double? = null,
)
