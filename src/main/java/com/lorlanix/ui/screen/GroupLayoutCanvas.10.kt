/*
 * Lays out the walls of a screen group on a canvas: it computes snapped drop positions, wires tap
 * and drag input per wall, and draws markers over horizontal dead space between walls. Positions
 * are group pixels held in each wall's groupPanelCol and groupPanelRow; drawing scales them by pw
 * / refPixelsWide. wallGestures sends taps to the click callback and each drag to
 * wallGestureHandler, passing it the caller's MutableState holders for drag offsets and the
 * dragged id. snapped is a pure function of the walls it is given.
 */
package com.lorlanix.ui.screen

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall

/**
 * Snaps [wall]'s proposed top-left ([pixX],[pixY]) to the nearest candidate on each
 * axis: the canvas origin, the canvas-override bounds and the edges of every other
 * wall in [freshActive]. A candidate is used only when it lies closer than the snap
 * threshold. Returns the snapped (x, y) pair, clamped to be non-negative.
 */
internal fun snapped(
    active: List<ScreenWall>,
    overrideW: Int?,
    overrideH: Int?,
    refPixelsWide: Int,
    primaryWall: ScreenWall,
    pixX: Int,
    pixY: Int,
    wall: ScreenWall,
    fpw: Float,
    freshActive: List<ScreenWall> = active,
): Pair<Int, Int> {
    // Only candidates strictly closer than thr are used; snapThreshold derives thr from
    // refPixelsWide and fpw.
    val thr = snapThreshold(refPixelsWide, fpw)

    // Snap candidates: canvas origin, override bounds and the edges of the other walls.
    val xC = mutableListOf<Int>(0)
    // Both lists start with 0, so the canvas origin is always a candidate.
    val yC = mutableListOf<Int>(0)
    if (overrideW != null) {
        val origin = primaryWall.manualCanvasOffsetX
        // The wall's left edge can sit on the override origin, or its right edge on the override's
        // far edge: origin 100, overrideW 1920 and width 480 give 100 and 1540.
        xC += origin; xC += origin + overrideW - wall.pixelWidth
    }
    if (overrideH != null) {
        val origin = primaryWall.manualCanvasOffsetY
        yC += origin; yC += origin + overrideH - wall.pixelHeight
    }
    for (o in freshActive) {
        // Skipping the dragged wall keeps it from snapping to its own edges.
        if (o.id == wall.id) continue
        val oL = o.groupPanelCol; val oR = oL + o.pixelWidth
        val oT = o.groupPanelRow; val oB = oT + o.pixelHeight
        // Four candidates per axis: touching o's far edge, aligned near edges, touching o's near
        // edge, and aligned far edges. With oL 0, o width 500 and wall width 300 this gives 500,
        // 0, -300 and 200.
        xC += listOf(oR, oL, oL - wall.pixelWidth, oR - wall.pixelWidth)
        yC += listOf(oB, oT, oT - wall.pixelHeight, oB - wall.pixelHeight)
    }
    // minByOrNull keeps the first of equally near candidates. With pixX 493 and thr 10, candidate
    // 500 is 7 away and wins; with thr 5, 493 stays.
    val snapX = xC.minByOrNull { kotlin.math.abs(it - pixX) }
        ?.takeIf { kotlin.math.abs(it - pixX) < thr } ?: pixX
    val snapY = yC.minByOrNull { kotlin.math.abs(it - pixY) }
        ?.takeIf { kotlin.math.abs(it - pixY) < thr } ?: pixY
    // Candidates such as oL - wall.pixelWidth can be negative, so both axes are clamped to 0.
    return Pair(maxOf(0, snapX), maxOf(0, snapY))
}

/**
 * Attaches tap handling and drag gesture handling for wall [w].
 */
private fun Modifier.wallGestures(
    onWallClick: ((java.util.UUID) -> Unit)?,
    pwRef: State<Float>,
    cWRef: State<Float>,
    cHRef: State<Float>,
    refPixelsWide: Int,
    pw: Float,
    store: ProjectStore,
    producerMode: Boolean,
    overrideW: Int?,
    overrideH: Int?,
    active: List<ScreenWall>,
    dragCanvasDX: MutableState<Float>,
    dragCanvasDY: MutableState<Float>,
    dragRawDX: MutableState<Float>,
    dragRawDY: MutableState<Float>,
    dragScreenDist: MutableState<Float>,
    frozenPw: MutableState<Float>,
    frozenCW: MutableState<Float>,
    frozenCH: MutableState<Float>,
    draggingId: MutableState<java.util.UUID?>,
    draggingGroupIdStr: MutableState<String?>,
    primaryWall: ScreenWall,
    w: ScreenWall,
): Modifier = this
    .pointerInput(w.id.toString() + "_tap") {
        // The "_tap" suffix gives this block a key separate from the drag block, which is keyed on
        // the bare id.
        detectTapGestures {
            onWallClick?.invoke(w.id)
        }
    }
    .pointerInput(w.id.toString()) {
        // awaitEachGesture calls the handler once per gesture, from the first press until every
        // pointer lifts.
        awaitEachGesture {
            wallGestureHandler(
                pwRef = pwRef,
                cWRef = cWRef,
                cHRef = cHRef,
                w = w,
                refPixelsWide = refPixelsWide,
                pw = pw,
                onWallClick = onWallClick,
                store = store,
                producerMode = producerMode,
                overrideW = overrideW,
                overrideH = overrideH,
                active = active,
                dragCanvasDX = dragCanvasDX,
                dragCanvasDY = dragCanvasDY,
                dragRawDX = dragRawDX,
                dragRawDY = dragRawDY,
                dragScreenDist = dragScreenDist,
                frozenPw = frozenPw,
                frozenCW = frozenCW,
                frozenCH = frozenCH,
                draggingId = draggingId,
                draggingGroupIdStr = draggingGroupIdStr,
                primaryWall = primaryWall
            )
        }
    }

/** Draws a horizontal dead-space link for each gap, from the right edge of its
 *  from-wall to the left edge of its to-wall: a midline plus end caps. Gaps whose
 *  walls are not found, or that are narrower than 4 px on screen, are skipped.
 *  Coordinates are group-pixel; scaled by `pw / refPixelsWide`. */
private fun DrawScope.drawHorizontalDeadSpaceGaps(
    gaps: List<com.lorlanix.ui.exports.DeadSpaceGap>,
    pw: Float,
    refPixelsWide: Int,
    walls: List<ScreenWall>,
) {
    for (gap in gaps) {
        // The scale turns group pixels into screen pixels: pw 960 with refPixelsWide 3840 gives
        // 0.25.
        val scale = pw / refPixelsWide
        // Gaps name walls by string id, so an id with no matching wall skips the gap.
        val fromW = walls.firstOrNull { it.id.toString() == gap.fromId } ?: continue
        val toW = walls.firstOrNull { it.id.toString() == gap.toId } ?: continue
        val x1 = (fromW.groupPanelCol + fromW.pixelWidth) * scale
        val x2 = toW.groupPanelCol * scale
        // This also skips gaps where the to-wall starts left of the from-wall's right edge.
        if (x2 - x1 < 4f) continue
        val overlapTop = maxOf(fromW.groupPanelRow, toW.groupPanelRow)
        val overlapBottom = minOf(
            fromW.groupPanelRow + fromW.pixelHeight,
            toW.groupPanelRow + toW.pixelHeight,
        )
        // The line runs at the middle of the rows both walls share: rows 0–1080 and 540–1620
        // overlap over 540–1080, so the midline is at 810 before scaling.
        val midY = (overlapTop + overlapBottom) / 2f * scale
        // The cap half-height is 40% of the scaled overlap, at most 16: 540 × 0.25 × 0.4 = 54,
        // which is capped to 16.
        val tickH = minOf(16f, (overlapBottom - overlapTop) * scale * 0.4f)
        val stroke = Color.Yellow.copy(alpha = 0.6f)
        drawLine(stroke, Offset(x1, midY), Offset(x2, midY), strokeWidth = 1f)
        drawLine(stroke, Offset(x1, midY - tickH), Offset(x1, midY + tickH), strokeWidth = 1f)
        drawLine(stroke, Offset(x2, midY - tickH), Offset(x2, midY + tickH), strokeWidth = 1f)
    }
}
