package com.lorlanix.models

/**
 * Lookups match only the exact canonical key, so callers must normalise names before asking.
 */
data class ClientInventory(
    val id: String,
    val displayName: String,
    val items: Map<String, InventoryEntry>   // keyed by canonical name
) {
    /**
     * Null when the name has no entry; an entry whose stock isn't known still returns its inStock
     * figure here, unlike countedStock.
     */
    fun qty(canonicalName: String): Int? = items[canonicalName]?.inStock
    fun entry(canonicalName: String): InventoryEntry? = items[canonicalName]

    /** Whether this list tracks real stock — i.e. it carries at least one item with a
     *  recorded, positive on-hand count. */
    val tracksStock: Boolean get() = items.values.any { it.stockKnown && it.inStock > 0 }

    /** On-hand for an item on a list that tracks stock — null when this list doesn't measure
     *  stock at all, or records no figure for this item. It never invents a zero for an item
     *  that is merely unrecorded. */
    fun countedStock(name: String): Int? = if (!tracksStock) null else items[name]?.takeIf { it.stockKnown }?.inStock
}
