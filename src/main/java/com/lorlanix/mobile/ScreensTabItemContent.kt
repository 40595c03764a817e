package com.lorlanix.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall

/** [ScreensTabItemContent] — per-item content of the Screens tab's `itemsIndexed` list.
 *  Shows one [ScreenCard] with an edit action and, where the screen can move, move-up and
 *  move-down actions. */
class ScreensTabItemContent(
    private val screens: List<ScreenWall>,
    private val store: ProjectStore,
    private val movable: List<ScreenWall>,
    private val walls: State<List<ScreenWall>>,
    private val editingParent: MutableState<Long?>,
    private val editingGroup: MutableState<String?>,
    private val editing: MutableState<ScreenWall?>,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    /**
     * Runs once per list index, so index must be within screens; move-down is bounded by movable's
     * size, not by screens' size.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val screen = screens[index]
        val allWalls = walls.value
        // Keyed on screen alone, so the edit action is rebuilt only when the item's screen
        // changes, not on every recomposition.
        val onEdit = remember(screen) {
            ScreensTabEditAction(screen, editingParent, editingGroup, editing)
        }
        ScreenCard(
            screen, allWalls, store, onEdit = onEdit,
            onMoveUp = if (index > 0)
                remember(store, screen, movable, index) {
                    ScreensTabMoveUpAction(store, screen, movable, index)
                }
            else null,
            onMoveDown = if (index < movable.size - 1)
                remember(store, movable, index, screen) {
                    ScreensTabMoveDownAction(store, movable, index, screen)
                }
            else null
        )
    }
}
