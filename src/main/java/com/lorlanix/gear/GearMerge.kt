package com.lorlanix.gear

import com.lorlanix.models.GearItem

fun mergeGearByName(items: List<GearItem>): List<GearItem> {
    // Lists of 0 or 1 are returned as the same list with no copies made.
    if (items.size < 2) return items // fast path
    // Insertion order keeps the first occurrence's position for each name/category pair.
    val buckets = LinkedHashMap<Pair<Any?, Any?>, GearItem>()

    for (item in items) {
        val key = Pair(item.name, item.category)
        val existing = buckets[key]
        if (existing != null) {
            existing.calculated += item.calculated
            existing.spare += item.spare
            existing.casesNeeded += item.casesNeeded
            // If all summed components share the SAME manualAdditionID, preserve it.
            if (existing.manualAdditionID != item.manualAdditionID) {
                // Once IDs differ the bucket stays null, because null never equals a later
                // non-null ID.
                existing.manualAdditionID = null
            }
        } else {
            buckets[key] = item.copy() // don't mutate the caller's GearItems
        }
    }
    return buckets.values.toList()
}
