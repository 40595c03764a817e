/*
 * Turns key events into history steps for the tile editor: the handler is called with each
 * KeyEvent and returns true when it consumed one. On a matching key-down it hands both snapshot
 * stacks and all the editor's state holders to undoStep or redoStep, which read and write that
 * shared state. The two stacks go in swapped order between the calls: undo first for undoStep,
 * redo first for redoStep. Every other event returns false, so it passes on to other handlers.
 */
package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.lorlanix.models.BigTrianglePosition
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.HalfTile
import com.lorlanix.models.HangGapMode
import com.lorlanix.models.PlacedFixture
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.TileCell
import com.lorlanix.models.TrianglePosition

/**
 * Cmd/Ctrl-Z undoes and Cmd/Ctrl-Shift-Z or Cmd/Ctrl-Y redoes one step. Only
 * key-down events with Cmd or Ctrl held are handled.
 */
internal class UndoRedoKeyHandler(
    private val redo: SnapshotStateList<TileSnap>,
    private val undo: SnapshotStateList<TileSnap>,
    private val tiles: MutableState<Set<TileCell>>,
    private val placed: MutableState<List<PlacedFixture>>,
    private val corners: MutableState<Set<CornerPosition>>,
    private val triangles: MutableState<Set<TrianglePosition>>,
    private val bigTriangles: MutableState<Set<BigTrianglePosition>>,
    private val mode: MutableState<HangGapMode>,
    private val rigging: MutableState<RiggingMethod>,
    private val firstHalf: MutableState<Boolean>,
    private val lastHalf: MutableState<Boolean>,
    private val halves: MutableState<Set<HalfTile>>,
    private val problem: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up events and keys pressed without Meta or Ctrl are left to other handlers; Meta and
        // Ctrl are treated alike.
        if (e.type != KeyEventType.KeyDown || !(e.isMetaPressed || e.isCtrlPressed)) {
            return false
        }

        return when {
            // This is checked before the plain Z branch, which would otherwise also match Shift-Z
            // and undo instead of redo.
            e.key == Key.Z && e.isShiftPressed -> {
                redoStep(redo, undo, tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves, problem)
                true
            }

            e.key == Key.Z -> {
                undoStep(undo, redo, tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves, problem)
                true
            }

            // Shift is not checked here, so Ctrl-Shift-Y also redoes.
            e.key == Key.Y -> {
                redoStep(redo, undo, tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves, problem)
                true
            }

            else -> false
        }
    }
}
