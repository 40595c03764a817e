/*
 * Turns a press-and-drag on one wall into a change of its grid position, or of the position of
 * every wall that shares its unit key. Screen-pixel movement is turned into reference-pixel
 * offsets using the canvas scale frozen at drag start. The offsets are published through the
 * caller's mutable states while the drag runs. On release, the candidate position goes through
 * `snapped` against the other non-empty walls, and the store is updated once. Every drag-state
 * field is cleared after each drag that passed touch slop, whether the drag completed or was
 * cancelled.
 */
package com.lorlanix.ui.screen

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Pointer drag gesture for a wall on the group layout canvas.
 * Drags with less than 20 px of pointer travel count as taps; otherwise the snapped wall
 * position (or the whole dragged group's offset) is written back to the ProjectStore.
 */
suspend fun PointerInputScope.wallGestures(
    pwRef: State<Float>, cWRef: State<Float>, cHRef: State<Float>,
    draggedWall: ScreenWall, refPixelsWide: Int, pw: Float,
    onWallClick: ((UUID) -> Unit)?, store: ProjectStore,
    producerMode: Boolean, overrideW: Int?, overrideH: Int?,
    active: List<ScreenWall>,
    dragCanvasDX: MutableState<Float>, dragCanvasDY: MutableState<Float>,
    dragRawDX: MutableState<Float>, dragRawDY: MutableState<Float>,
    dragScreenDist: MutableState<Float>, frozenPw: MutableState<Float?>,
    frozenCW: MutableState<Float?>, frozenCH: MutableState<Float?>,
    draggingId: MutableState<UUID?>, draggingGroupIdStr: MutableState<String?>,
    primaryWall: ScreenWall
) {
    awaitEachGesture {
        // `requireUnconsumed = false` lets the gesture start even when another pointer handler has
        // already consumed the down event.
        val down = awaitFirstDown(requireUnconsumed = false)
        // Group moves are allowed only without Meta or Ctrl. With either key held, just the
        // pressed wall moves, even if it has a unit key.
        val plainPress = !currentEvent.keyboardModifiers.isMetaPressed && !currentEvent.keyboardModifiers.isCtrlPressed
        var overSlop = Offset.Zero
        // `overSlop` holds only the travel past the touch-slop threshold; the slop distance itself
        // never enters the offsets or `dragScreenDist`.
        val firstDrag = awaitTouchSlopOrCancellation(down.id) { change, over -> change.consume(); overSlop = over }
        // A press released or cancelled before passing slop returns null here. It touches no state
        // and does not call `onWallClick`.
        if (firstDrag != null) {
            dragCanvasDX.value = 0f; dragCanvasDY.value = 0f; dragRawDX.value = 0f
            dragRawDY.value = 0f; dragScreenDist.value = 0f
            // The scale and canvas size are captured once, so a canvas resize mid-drag does not
            // change how pixels convert to grid units.
            frozenPw.value = pwRef.value; frozenCW.value = cWRef.value; frozenCH.value = cHRef.value
            draggingId.value = draggedWall.id
            val uk = unitKey(producerMode, draggedWall)
            if (uk != null && plainPress) draggingGroupIdStr.value = uk
            val fpwInit = frozenPw.value ?: 1f
            // Screen pixels become reference pixels by dividing by the frozen width and scaling by
            // `refPixelsWide`. With a width of 500 and `refPixelsWide` 1920, 50 px of travel gives
            // 192.
            dragRawDX.value += overSlop.x / fpwInit * refPixelsWide
            dragRawDY.value += overSlop.y / fpwInit * refPixelsWide
            // This is path length, not net displacement. Wiggling out and back to the start can
            // still pass the 20 px tap limit.
            dragScreenDist.value += Math.hypot(overSlop.x.toDouble(), overSlop.y.toDouble()).toFloat()
            if (currentEvent.keyboardModifiers.isShiftPressed) {
                // The axis lock compares the accumulated raw totals, not the latest delta, and a
                // tie keeps X. For example, raw (30, -40) gives a canvas offset of (0, -40).
                if (Math.abs(dragRawDX.value) >= Math.abs(dragRawDY.value)) { dragCanvasDX.value = dragRawDX.value; dragCanvasDY.value = 0f }
                else { dragCanvasDX.value = 0f; dragCanvasDY.value = dragRawDY.value }
            } else { dragCanvasDX.value = dragRawDX.value; dragCanvasDY.value = dragRawDY.value }
            // `drag` returns false if the pointer is cancelled. Each change is consumed so other
            // handlers do not act on it.
            val completed = drag(firstDrag.id) { change ->
                val fpw = frozenPw.value ?: 1f
                val delta = change.position - change.previousPosition
                dragRawDX.value += delta.x / fpw * refPixelsWide
                dragRawDY.value += delta.y / fpw * refPixelsWide
                dragScreenDist.value += Math.hypot(delta.x.toDouble(), delta.y.toDouble()).toFloat()
                if (currentEvent.keyboardModifiers.isShiftPressed) {
                    if (Math.abs(dragRawDX.value) >= Math.abs(dragRawDY.value)) { dragCanvasDX.value = dragRawDX.value; dragCanvasDY.value = 0f }
                    else { dragCanvasDX.value = 0f; dragCanvasDY.value = dragRawDY.value }
                } else { dragCanvasDX.value = dragRawDX.value; dragCanvasDY.value = dragRawDY.value }
                change.consume()
            }
            if (completed) {
                // This fallback matters only if the frozen scale was cleared; it is set non-null
                // at drag start.
                val fpw = frozenPw.value ?: pw
                if (dragScreenDist.value < 20f) {
                    onWallClick?.invoke(draggedWall.id)
                } else {
                    val gidStr = draggingGroupIdStr.value
                    if (gidStr != null) {
                        // The wall is looked up again in the store. If it has been removed,
                        // nothing is written and no click fires.
                        val curWall = store.walls.value.firstOrNull { it.id == draggedWall.id }
                        if (curWall != null) {
                            // The raw target is clamped at 0 before snapping. The dragged wall
                            // cannot start a negative column or row.
                            val rawX = maxOf(0, effCol(producerMode, curWall) + dragCanvasDX.value.roundToInt()); val rawY = maxOf(0, effRow(producerMode, curWall) + dragCanvasDY.value.roundToInt())
                            // Snap candidates leave out empty walls and every wall in the dragged
                            // unit, so the group never snaps to its own members. Each copy carries
                            // its effective position in `groupPanelCol`/`groupPanelRow`.
                            val (snappedX, snappedY) = snapped(active, overrideW, overrideH, refPixelsWide, primaryWall, rawX, rawY, curWall.copy(groupPanelCol = effCol(producerMode, curWall), groupPanelRow = effRow(producerMode, curWall)), fpw, store.walls.value.filter { !it.isEmpty }.map { it.copy(groupPanelCol = effCol(producerMode, it), groupPanelRow = effRow(producerMode, it)) }.filter { unitKey(producerMode, it) != gidStr })
                            val dx = snappedX - effCol(producerMode, curWall); val dy = snappedY - effRow(producerMode, curWall)
                            val dragGroupWalls = store.walls.value.filter { unitKey(producerMode, it) == gidStr }
                            val minCol = dragGroupWalls.minOfOrNull { effCol(producerMode, it) } ?: 0
                            val minRow = dragGroupWalls.minOfOrNull { effRow(producerMode, it) } ?: 0
                            // The shift is clamped so the leftmost group member stops at column 0.
                            // With `minCol` 3 and `dx` -5, the group moves by -3.
                            val effectiveDx = if (dx < 0) maxOf(dx, -minCol) else dx
                            val effectiveDy = if (dy < 0) maxOf(dy, -minRow) else dy
                            // The whole unit moves by the same offset, which keeps the spacing
                            // between its walls.
                            val updatedWalls = store.walls.value.map { sw -> if (unitKey(producerMode, sw) == gidStr) withEffPos(producerMode, sw, effCol(producerMode, sw) + effectiveDx, effRow(producerMode, sw) + effectiveDy) else sw }
                            store.updateWalls(updatedWalls)
                            // A real move also reports the wall through `onWallClick`, just as a
                            // tap does.
                            onWallClick?.invoke(draggedWall.id)
                        }
                    } else {
                        val curWall = store.walls.value.firstOrNull { it.id == draggedWall.id }
                        if (curWall != null) {
                            val rawX = maxOf(0, effCol(producerMode, curWall) + dragCanvasDX.value.roundToInt()); val rawY = maxOf(0, effRow(producerMode, curWall) + dragCanvasDY.value.roundToInt())
                            // Unlike the group path, the candidate list here keeps the dragged
                            // wall itself.
                            val currentWalls = store.walls.value.filter { !it.isEmpty }.map { it.copy(groupPanelCol = effCol(producerMode, it), groupPanelRow = effRow(producerMode, it)) }
                            val curWallEff = curWall.copy(groupPanelCol = effCol(producerMode, curWall), groupPanelRow = effRow(producerMode, curWall))
                            val (newX, newY) = snapped(active, overrideW, overrideH, refPixelsWide, primaryWall, rawX, rawY, curWallEff, fpw, currentWalls)
                            val baseWalls = store.walls.value.map { sw -> if (sw.id == draggedWall.id) withEffPos(producerMode, sw, newX, newY) else sw }
                            // Normalize the group so its leftmost wall sits at column 0
                            // and its topmost wall at row 0.
                            val finalWalls = if (!producerMode && overrideW == null && overrideH == null) {
                                // The walls to normalise are those listed in `active`, matched by
                                // id string. This step runs only outside producer mode and only
                                // when no width or height override is given.
                                val groupIds = active.map { it.id.toString() }.toSet()
                                val groupUpdated = baseWalls.filter { it.id.toString() in groupIds }
                                val minC = groupUpdated.minOfOrNull { it.groupPanelCol } ?: 0
                                val minR = groupUpdated.minOfOrNull { it.groupPanelRow } ?: 0
                                // The walls are left unchanged when the group already touches
                                // column 0 and row 0. For example, if `minC` is 2, every group
                                // wall moves two columns left.
                                if (minC > 0 || minR > 0) baseWalls.map { sw ->
                                    if (sw.id.toString() in groupIds)
                                        sw.copy(groupPanelCol = maxOf(0, sw.groupPanelCol - minC), groupPanelRow = maxOf(0, sw.groupPanelRow - minR))
                                    else sw
                                } else baseWalls
                            } else baseWalls
                            // The store is written once with the full list, so the move shows up
                            // as a single update.
                            store.updateWalls(finalWalls)
                            onWallClick?.invoke(draggedWall.id)
                        }
                    }
                }
            }
            // This reset runs after a completed or cancelled drag, so the shared states show no
            // drag in progress and the frozen values are gone before the next gesture.
            dragCanvasDX.value = 0f; dragCanvasDY.value = 0f; dragRawDX.value = 0f
            dragRawDY.value = 0f; dragScreenDist.value = 0f; draggingId.value = null
            draggingGroupIdStr.value = null; frozenPw.value = null; frozenCW.value = null; frozenCH.value = null
        }
    }
}
