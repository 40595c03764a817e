package com.lorlanix.mobile

import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Switch handler: on picks the item with a count of 1, off removes the pick. */
internal class GearPickSwitch(
    private val picks: SnapshotStateMap<String, Int>,
    private val name: String,
) : (Boolean) -> Unit {
    /**
     * Switching on always resets the count to 1, discarding any higher count already picked.
     */
    override fun invoke(on: Boolean) {
        if (on) picks[name] = 1 else picks.remove(name)
    }
}
