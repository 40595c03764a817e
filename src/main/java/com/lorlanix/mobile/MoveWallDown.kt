/*
 * Moves a wall one place down by asking the store to reorder it with the next active wall.
 */
package com.lorlanix.mobile

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall

internal class MoveWallDown(
    private val store: ProjectStore,
    private val active: List<ScreenWall>,
    private val idx: Int,
    private val wall: ScreenWall,
) : () -> Unit {

    override fun invoke() {
        // Needs idx below the last index of active, or the lookup throws.
        store.reorderWalls(active[idx + 1].id.toString(), wall.id.toString())
    }
}
