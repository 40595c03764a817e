/*
 * Drawing and state helpers for a canvas that lays out screen walls. Wall pixel values become
 * canvas units through one scale, value / refPixelsWide * pw, applied to both axes. The draw
 * helpers are layered: the grid goes first, then the size-override outline, then the gap lines.
 * Separate drawing helpers cover zones, coordinates and guide axes. The SMPTE and logo overlays
 * each keep a committed offset and scale plus a live drag delta; graphics-layer helpers move them,
 * and reset helpers put them back to the origin at scale 1 and notify the callbacks. Label helpers
 * choose between a group label and a screen name, depending on the layout mode.
 */
package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.groupLabel
import com.lorlanix.ui.screenDisplayName

// Dashed outline for a manual canvas size override; a missing dimension runs to the canvas edge.
private fun DrawScope.drawOverrideAndOverlays(
    pw: Float,
    overrideW: Int?,
    overrideH: Int?,
    primaryWall: ScreenWall,
    refPixelsWide: Int,
    showGapSpacing: Boolean,
    activeForOverlay: List<ScreenWall>
) {
    // The grid is drawn first so that the dashed outline and the gap lines paint over it.
    drawBackgroundGrid(pw)
    if (overrideW != null || overrideH != null) {
        // Both axes are divided by refPixelsWide, so the aspect ratio is kept. For example, an
        // offset of 960 with refPixelsWide 1920 and pw 400 lands at 200. refPixelsWide must be
        // positive.
        val bX = primaryWall.manualCanvasOffsetX.toFloat() / refPixelsWide * pw
        val bY = primaryWall.manualCanvasOffsetY.toFloat() / refPixelsWide * pw
        // With no width override, the rectangle runs from bX to the right edge of the canvas. A
        // missing height works the same way against the bottom edge.
        val bW = if (overrideW != null) overrideW.toFloat() / refPixelsWide * pw else (size.width - bX)
        val bH = if (overrideH != null) overrideH.toFloat() / refPixelsWide * pw else (size.height - bY)
        drawRect(
            color = Color.White.copy(alpha = 0.55f),
            topLeft = Offset(bX, bY),
            size = Size(bW, bH),
            style = Stroke(width = 1.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 4f)))
        )
    }
    // Horizontal dead-space lines lie between walls, so they need at least two walls. Vertical gap
    // lines need only one.
    if (showGapSpacing && activeForOverlay.size > 1) {
        drawHorizontalDeadSpaceLines(activeForOverlay, refPixelsWide, pw)
    }
    if (showGapSpacing && activeForOverlay.isNotEmpty()) {
        drawVerticalGapLines(activeForOverlay, refPixelsWide, pw)
    }
}

private fun DrawScope.drawZonesLayer(
    active: List<ScreenWall>,
    refPixelsWide: Int,
    pw: Float,
    textMeasurer: TextMeasurer,
    zoneAccent: Color
) {
    // Pass-through that draws the processor zones, with labels from textMeasurer tinted by
    // zoneAccent.
    drawGroupProcessorZones(active, refPixelsWide, pw, textMeasurer, zoneAccent)
}

/**
 * Guide layer: both diagonals plus a circle of radius half the shorter side, drawn at 20% white so
 * they meet at the canvas centre.
 */
private fun DrawScope.drawCanvasBottomAxes() {
    val gc = Color.White.copy(alpha = 0.2f)
    drawLine(gc, Offset.Zero, Offset(size.width, size.height), strokeWidth = 0.9f)
    drawLine(gc, Offset(0f, size.height), Offset(size.width, 0f), strokeWidth = 0.9f)
    drawCircle(gc, radius = minOf(size.width, size.height) / 2f,
        center = Offset(size.width / 2f, size.height / 2f), style = Stroke(0.9f))
}

/**
 * Only the translation is set; other layer properties are left as they are.
 */
private fun GraphicsLayerScope.applySmpteOffset(smpteOX: Float, smpteOY: Float) {
    translationX = smpteOX
    translationY = smpteOY
}

/**
 * The live scale is passed together with groupOverlayModule.
 */
private fun DrawScope.drawSmpteScaled(smpteScaleLive: Float, groupOverlayModule: Float) =
    drawGroupSmpte(smpteScaleLive, groupOverlayModule)

/**
 * Local state is cleared first: offsets and deltas go to zero, the committed scale to 1.0 and the
 * scale delta to 0. Only then are the callbacks told.
 */
private fun resetSmpteState(
    onSmpteRef: State<((Double, Double) -> Unit)?>,
    onSmpteScaleRef: State<((Double) -> Unit)?>,
    smpteCommittedFX: MutableState<Double>,
    smpteCommittedFY: MutableState<Double>,
    smpteDeltaX: MutableState<Float>,
    smpteDeltaY: MutableState<Float>,
    smpteCommittedScale: MutableState<Double>,
    smpteScaleDelta: MutableState<Float>,
) {
    smpteCommittedFX.value = 0.0; smpteCommittedFY.value = 0.0
    smpteDeltaX.value = 0f; smpteDeltaY.value = 0f
    smpteCommittedScale.value = 1.0; smpteScaleDelta.value = 0f
    // Each callback is read from State at call time, so the latest lambda runs. A null callback is
    // skipped.
    onSmpteRef.value?.invoke(0.0, 0.0)
    onSmpteScaleRef.value?.invoke(1.0)
}

private fun GraphicsLayerScope.applyLogoOffset(logoOX: Float, logoOY: Float) {
    translationX = logoOX
    translationY = logoOY
}

/**
 * Same order as the SMPTE reset: local logo state is cleared first, then the current callbacks
 * receive (0, 0) and scale 1.0.
 */
private fun resetLogoState(
    onLogoRef: State<((Double, Double) -> Unit)?>,
    onLogoScaleRef: State<((Double) -> Unit)?>,
    logoCommittedFX: MutableState<Double>,
    logoCommittedFY: MutableState<Double>,
    logoDeltaX: MutableState<Float>,
    logoDeltaY: MutableState<Float>,
    logoCommittedScale: MutableState<Double>,
    logoScaleDelta: MutableState<Float>,
) {
    logoCommittedFX.value = 0.0; logoCommittedFY.value = 0.0
    logoDeltaX.value = 0f; logoDeltaY.value = 0f
    logoCommittedScale.value = 1.0; logoScaleDelta.value = 0f
    onLogoRef.value?.invoke(0.0, 0.0)
    onLogoScaleRef.value?.invoke(1.0)
}

/**
 * Pass-through that draws each active wall's coordinates, scaled by pw / refPixelsWide.
 */
private fun DrawScope.drawScreenCoordsLayer(
    active: List<ScreenWall>,
    refPixelsWide: Int,
    pw: Float,
    textMeasurer: TextMeasurer
) = drawScreenCoords(active, refPixelsWide, pw, textMeasurer)

/**
 * The name is resolved against the whole wall list, not only the active walls.
 */
private fun screenLabelOf(allWalls: State<List<ScreenWall>>, wall: ScreenWall): CharSequence =
    screenDisplayName(wall, allWalls.value)

/**
 * In producer mode, a wall with a processorGroupID is labelled with its group, built from every
 * wall that shares that ID. Otherwise, or when the wall has no group, its own display name is
 * used.
 */
private fun tileLabelFor(producerMode: Boolean, allWalls: State<List<ScreenWall>>, w: ScreenWall): String =
    if (!producerMode) screenDisplayName(w, allWalls.value)
    else w.processorGroupID?.let { gid ->
        groupLabel(allWalls.value.filter { it.processorGroupID == gid }, allWalls.value)
    } ?: screenDisplayName(w, allWalls.value)

/** Effective panel column for this layout mode. */
private fun effCol(producerMode: Boolean, w: ScreenWall) =
    if (producerMode && w.producerPositionInitialized) w.producerPanelCol else w.groupPanelCol

/** Effective panel row for this layout mode. */
private fun effRow(producerMode: Boolean, w: ScreenWall) =
    if (producerMode && w.producerPositionInitialized) w.producerPanelRow else w.groupPanelRow

/** Copy with effective position set to (col, row) in the active layout mode. */
private fun withEffPos(producerMode: Boolean, w: ScreenWall, col: Int, row: Int) =
    if (producerMode) w.copy(producerPanelCol = col, producerPanelRow = row, producerPositionInitialized = true)
    else w.copy(groupPanelCol = col, groupPanelRow = row)

/** Layout unit this wall belongs to in the active mode (processor group in group mode,
 *  subgroup-else-group in producer mode), or null if ungrouped. */
private fun unitKey(producerMode: Boolean, w: ScreenWall): String? =
    if (producerMode) (w.subgroupID?.let { "s:$it" } ?: w.processorGroupID?.let { "g:$it" })
    else w.processorGroupID?.toString()
