package com.lorlanix.livemonitor

/** Orders entries by integer key ascending; non-numeric keys count as 99. */
internal class IntKeyEntryFallback99 : Comparator<Map.Entry<String, *>> {
    /**
     * Non-numeric keys sort as 99, so a numeric key above 99 lands after them.
     */
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int =
        compareValues(a.key.toIntOrNull() ?: 99, b.key.toIntOrNull() ?: 99)
}
