package com.lorlanix.mobile

import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Decrements a picked gear item's count, flooring at 1. */
internal class GearPickDecrement(
    private val picks: SnapshotStateMap<String, Int>,
    private val name: String,
    private val picked: Int,
) : () -> Unit {
    /**
     * Builds from the captured count, so a count of 1 stays 1; e.g. 3 becomes 2.
     */
    override fun invoke() {
        picks[name] = (picked - 1).coerceAtLeast(1)
    }
}
