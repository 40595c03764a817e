/*
 * Sets a gear item's count in the shared picks map to one above the count captured at
 * construction.
 */
package com.lorlanix.mobile

import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Increments a picked gear item's count. */
internal class GearPickIncrement(
    private val picks: SnapshotStateMap<String, Int>,
    private val name: String,
    private val picked: Int,
) : () -> Unit {
    override fun invoke() {
        // The stored `picked` is used, not the map's current value, so calling it twice with
        // `picked` 2 writes 3 both times.
        picks[name] = picked + 1
    }
}
