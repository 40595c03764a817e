/*
 * Renders one row of the screen-wall list by taking the wall at index, building its edit callback
 * and any move callbacks, and passing them to ScreenCard. Each callback is remembered with its
 * inputs as keys, so it is rebuilt only when those inputs change.
 */
package com.lorlanix.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import java.util.UUID

/** [ScreensTabItemContent] — per-item content of the Screens tab's `itemsIndexed` list.
 *  Shows one [ScreenCard] with an edit action and, where the screen can move, move-up and
 *  move-down actions. */
@Composable
fun LazyItemScope.ScreensTabItemContent(
    screens: List<ScreenWall>,
    store: ProjectStore,
    movable: List<ScreenWall>,
    walls: State<List<ScreenWall>>,
    editingParent: MutableState<UUID?>,
    editingGroup: MutableState<UUID?>,
    editing: MutableState<ScreenWall?>,
    index: Int,
) {
    val screen = screens[index]
    val allWalls = walls.value
    val onEdit = remember(screen) {
        OpenWallEditor(screen, editingParent, editingGroup, editing)
    }
    // Move-up is offered only when index > 0, and move-down only below the last index of movable;
    // with three movable walls, index 2 gets no move-down.
    ScreenCard(
        screen, allWalls, store, onEdit = onEdit,
        onMoveUp = if (index > 0)
            remember(store, screen, movable, index) {
                MoveWallUpAction(store, screen, movable, index)
            }
        else null,
        onMoveDown = if (index < movable.size - 1)
            remember(store, movable, index, screen) {
                MoveWallDown(store, movable, index, screen)
            }
        else null
    )
}
