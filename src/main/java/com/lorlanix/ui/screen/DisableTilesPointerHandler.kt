/*
 * Turns taps and drags on the tile panel into edits of the wall layout held in shared Compose
 * state. Each gesture first snapshots every edited state. It then either does one fixture or
 * half-tile toggle at the touched cell, or disables or enables the cells a drag crosses. Finally
 * it passes that snapshot to afterEdit and commit. Panel size, wall and preview are fixed per
 * handler, while layout, prompt, problem and undo/redo state are shared with the screen.
 */
package com.lorlanix.ui.screen

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.lorlanix.models.BigTrianglePosition
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.HalfTile
import com.lorlanix.models.HangGapMode
import com.lorlanix.models.PlacedFixture
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.TileCell
import com.lorlanix.models.TrianglePosition
import com.lorlanix.models.canDisableTile

/** Pointer loop for editing tiles.
 *
 *  Tile-paint tools run a full gesture loop, so a stroke dragged across the panel
 *  keeps painting every tile it passes. Fixture and half-tile tools act once on the
 *  down, consume it and end the gesture. Either way the edit is checked and
 *  committed to the undo history when the gesture ends.
 */
internal class DisableTilesPointerHandler(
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
    private val tool: MutableState<TileTool>,
    private val panelW: Float,
    private val wall: ScreenWall,
    private val panelH: Float,
    private val preview: ScreenWall,
    private val problem: MutableState<String?>,
    private val askHang: MutableState<Boolean>,
    private val askFloor: MutableState<Boolean>,
    private val undo: SnapshotStateList<TileSnap>,
    private val redo: SnapshotStateList<TileSnap>,
    private val hover: MutableState<Offset?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = awaitEachGesture {
        val down = awaitFirstDown()
        // Captured before any change, so afterEdit and commit receive the layout as it stood at
        // the down.
        val before = snap(tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves)
        if (!readTool(tool).paints) {
            // A down outside every cell leaves cell null, yet this branch still consumes the down,
            // runs afterEdit and commits.
            val cell = cellAt(panelW, wall, panelH, preview, down.position)
            if (cell != null) {
                val fxKind = readTool(tool).fixture
                // A tool with a fixture kind places or removes that fixture; any other
                // non-painting tool toggles the half tile on the top or bottom side picked by the
                // touched corner.
                if (fxKind != null) toggleFixture(
                    wall, problem, tiles, mode, rigging, placed, corners, triangles, bigTriangles,
                    firstHalf, lastHalf, halves, cell, fxKind, cornerAt(panelW, panelH, preview, cell, down.position),
                )
                else toggleHalfTile(
                    problem, halves, wall, tiles, mode, rigging, placed, corners, triangles,
                    bigTriangles, firstHalf, lastHalf, cell,
                    cornerAt(panelW, panelH, preview, cell, down.position).isTop,
                )
            }
            down.consume()
            afterEdit(
                wall, tiles, mode, rigging, placed, corners, triangles, bigTriangles,
                firstHalf, lastHalf, halves, askHang, askFloor, before,
            )
            commit(undo, redo, tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves, before)
            return@awaitEachGesture
        }
        // DISABLE adds cells to the tiles set and every other painting tool removes them, so the
        // set holds the disabled cells.
        val off = readTool(tool) == TileTool.DISABLE
        var lastCell: TileCell? = null
        fun hit(p: Offset) {
            val cell = cellAt(panelW, wall, panelH, preview, p) ?: return
            // Skips repeat events inside the same cell; leaving and returning repaints it, which
            // is harmless because adding or removing a set member twice gives the same set.
            if (cell == lastCell) return
            lastCell = cell
            // Cells the wall forbids disabling are skipped in both directions, though lastCell has
            // already been updated.
            if (!wall.canDisableTile(cell.col, cell.row)) return
            problem.value = null
            tiles.value = if (off) tiles.value + cell else tiles.value - cell
            if (off) {
                clearFixturesOn(wall, placed, corners, triangles, bigTriangles, cell)
                // a disabled tile keeps no half-tile marks
                halves.value = halves.value.filterTo(mutableSetOf()) { it.col != cell.col || it.row != cell.row }
            }
        }
        hit(down.position)
        down.consume()
        // Every pointer still pressed paints, so two fingers paint two paths; hover follows only
        // drag moves, not the first down.
        do {
            val ev = awaitPointerEvent()
            val dragging = ev.changes.filter { it.pressed }
            // No pressed change means all pointers lifted, so afterEdit and commit run once for
            // the whole drag rather than once per cell.
            if (dragging.isEmpty()) break
            for (ch in dragging) {
                setHover(hover, ch.position)
                hit(ch.position)
                ch.consume()
            }
        } while (true)
        afterEdit(wall, tiles, mode, rigging, placed, corners, triangles, bigTriangles,
            firstHalf, lastHalf, halves, askHang, askFloor, before)
        commit(undo, redo, tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves, before)
    }
}
