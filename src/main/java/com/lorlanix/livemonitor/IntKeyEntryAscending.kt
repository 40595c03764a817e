package com.lorlanix.livemonitor

/** A comparator that compares entries by their integer key values in ascending order. */
internal class IntKeyEntryAscending : Comparator<Map.Entry<String, *>> {
    /**
     * Keys that are not integers map to Int.MAX_VALUE, so they sort after every numeric key.
     */
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int =
        compareValues(a.key.toIntOrNull() ?: Int.MAX_VALUE, b.key.toIntOrNull() ?: Int.MAX_VALUE)
}
