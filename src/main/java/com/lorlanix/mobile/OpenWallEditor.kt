/*
 * Opens the editor for a wall, chosen by its membership: a subgroup id opens that subgroup, a
 * processor group id opens that group, and otherwise the wall itself is edited.
 */
package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import com.lorlanix.models.ScreenWall
import java.util.UUID

internal class OpenWallEditor(
    private val wall: ScreenWall,
    private val editingParent: MutableState<UUID?>,
    private val editingGroup: MutableState<UUID?>,
    private val editing: MutableState<ScreenWall?>,
) : () -> Unit {

    override fun invoke() {
        // The subgroup id wins when both ids are set, and each call sets only one of the three
        // states.
        when {
            wall.subgroupID != null -> editingParent.value = wall.subgroupID
            wall.processorGroupID != null -> editingGroup.value = wall.processorGroupID
            else -> editing.value = wall
        }
    }
}
