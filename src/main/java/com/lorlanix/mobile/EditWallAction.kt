/*
 * Zero-argument callback that, when invoked, passes its wall and editing state to setEditingWall.
 */
package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import com.lorlanix.models.ScreenWall

internal class EditWallAction(
    private val wall: ScreenWall,
    private val editing: MutableState<ScreenWall?>,
) : () -> Unit {
    override fun invoke() {
        setEditingWall(editing, wall)
    }
}
