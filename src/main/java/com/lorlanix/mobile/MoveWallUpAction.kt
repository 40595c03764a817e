/*
 * Callback that asks the store to reorder this wall against the previous entry in the active list.
 */
package com.lorlanix.mobile

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall

internal class MoveWallUpAction(
    private val store: ProjectStore,
    private val wall: ScreenWall,
    private val active: List<ScreenWall>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // Requires index of at least 1, so index 0 would throw.
        store.reorderWalls(wall.id.toString(), active[index - 1].id.toString())
    }
}
