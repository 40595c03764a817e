package com.lorlanix.livemonitor

/** Comparator that orders Helios test-pattern types by their lowercased name in ascending order. */
internal class TestPatternNameOrder : Comparator<HeliosDevice.TestPatternType> {
    /**
     * Lowercasing makes the order ignore case, so names differing only in case compare equal.
     */
    override fun compare(a: HeliosDevice.TestPatternType, b: HeliosDevice.TestPatternType): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
