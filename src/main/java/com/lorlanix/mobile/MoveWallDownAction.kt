/*
 * Callback that asks the store to reorder this wall against the next entry in the active list.
 */
package com.lorlanix.mobile

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall

internal class MoveWallDownAction(
    private val store: ProjectStore,
    private val wall: ScreenWall,
    private val active: List<ScreenWall>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // Requires index + 1 to be within active, so the last index would throw.
        store.reorderWalls(wall.id.toString(), active[index + 1].id.toString())
    }
}
