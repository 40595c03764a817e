/*
 * Moves a wall one place up by asking the store to reorder it with the previous active wall.
 */
package com.lorlanix.mobile

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall

internal class MoveWallUp(
    private val store: ProjectStore,
    private val wall: ScreenWall,
    private val active: List<ScreenWall>,
    private val idx: Int,
) : () -> Unit {

    override fun invoke() {
        // Needs idx of at least 1, or active[idx - 1] throws.
        store.reorderWalls(wall.id.toString(), active[idx - 1].id.toString())
    }
}
