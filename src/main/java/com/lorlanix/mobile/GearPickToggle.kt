package com.lorlanix.mobile

import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Toggles a gear item between unpicked (null) and picked with a count of 1. */
internal class GearPickToggle(
    private val picked: Int?,
    private val picks: SnapshotStateMap<String, Int>,
    private val name: String,
) : () -> Unit {
    /**
     * The count is captured when the handler is built, so toggling acts on that snapshot rather
     * than rereading the map.
     */
    override fun invoke() {
        if (picked == null) picks[name] = 1 else picks.remove(name)
    }
}
