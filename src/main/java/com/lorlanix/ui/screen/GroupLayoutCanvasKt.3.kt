/*
 * Works out the dp geometry of a group layout canvas: how wide one reference panel is drawn, how
 * large the scrollable canvas is, where each wall sits while a drag is in progress, and how far
 * snapping reaches. computedPanelW turns wall or tile pixel extents into a panel width `pw`. The
 * other functions then scale raster pixels by `pw / refPixelsWide`. The sizing functions share one
 * order of modes: virtual canvas, then physical override, then canvas remap, then auto. The drag
 * offsets come from `MutableState` values, so results change as those states change.
 */
package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.getOutputRect
import java.util.UUID
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Finds the dp width of one reference panel, so N raster pixels span `pw * N / refPixelsWide` dp.
 * Each mode fits the content extent to the container, multiplies by `zoomLevel`, and floors the
 * result at 2. For example, a virtual width of 3840, `refPixelsWide` 128 and a 1200 dp container
 * with no usable height give byW = 1200*128/3840 = 40, so `pw` = 40 at zoom 1.
 */
private fun computedPanelW(
    virtualCanvasW: Int?,
    virtualCanvasH: Int?,
    containerWidth: Float,
    refPixelsWide: Int,
    containerHeight: Float,
    zoomLevel: Float,
    active: List<ScreenWall>,
    overrideW: Int?,
    overrideRasterRight: Int,
    overrideRasterBottom: Int,
    canvasRemapActive: Boolean,
    canvasTiles: List<CanvasTile>,
): Float {
    val hasVW = virtualCanvasW != null && virtualCanvasW > 0
    val hasVH = virtualCanvasH != null && virtualCanvasH > 0
    if (hasVW || hasVH) {
        val byW = if (hasVW) containerWidth * refPixelsWide / virtualCanvasW!! else Float.MAX_VALUE
        // A zero container height means no height is known, so only the width constrains the fit.
        val byH = if (hasVH && containerHeight > 0f) containerHeight * refPixelsWide / virtualCanvasH!! else Float.MAX_VALUE
        var raw = maxOf(2f, minOf(byW, byH) * zoomLevel)
        // Per-wall clamp: keep each wall's extent within 100000 dp.
        val maxPxW = active.maxOfOrNull { it.pixelWidth.toFloat() }?.coerceAtLeast(1f) ?: refPixelsWide.toFloat()
        val maxPxH = active.maxOfOrNull { it.pixelHeight.toFloat() }?.coerceAtLeast(1f) ?: refPixelsWide.toFloat()
        val maxPxYPerWall = active.maxOfOrNull { (it.groupPanelRow + it.pixelHeight).toFloat() }?.coerceAtLeast(1f) ?: refPixelsWide.toFloat()
        val safeByW = 100_000f * refPixelsWide / maxPxW
        val safeByH = 100_000f * refPixelsWide / maxPxH
        val safeByY = 100_000f * refPixelsWide / maxPxYPerWall
        // The outer floor of 2 still wins over the 100000 dp clamp when walls are extremely large.
        raw = minOf(raw, maxOf(2f, minOf(safeByW, safeByH, safeByY)))
        return raw
    }
    // Pure physical-override path. When the raster canvas is wider than the
    // container at panelW=refPixelsWide, we must scale DOWN (panelW < refPixelsWide)
    // so the whole raster fits.
    if (overrideW != null && overrideW > 0) {
        // Fits the raster's right and bottom edges. This path only tests `overrideW`.
        val byW = containerWidth * refPixelsWide / overrideRasterRight
        val byH = if (containerHeight > 0f) containerHeight * refPixelsWide / overrideRasterBottom else Float.MAX_VALUE
        return maxOf(2f, minOf(byW, byH) * zoomLevel)
    }
    // Auto + canvas remap: bounding box = max(canvasX + colsCover*pixelsWide)
    // across walls. With uniform panel density this gives the raster width.
    if (canvasRemapActive) {
        // A tile's right edge in pixels is `canvasX` plus its displayed panel count times the
        // source wall's panel width. With no tiles it falls back to one reference panel.
        val maxPixX = canvasTiles.maxOfOrNull { it.canvasX + it.displayPanels * it.sourceWall.pixelsWide }
            ?: refPixelsWide
        // Track target vertical extent too so the canvas keeps a reasonable height.
        if (containerHeight > 0f) {
            val maxPixY = canvasTiles.maxOfOrNull { it.canvasY + it.displayRows * it.sourceWall.pixelsTall } ?: 1
            // Same as containerHeight*ref/maxPixY: a height of 800, ref 128 and maxPixY 512 give
            // 200.
            val byH = containerHeight / (maxPixY.toFloat() / refPixelsWide)
            val byW = if (maxPixX > 0) containerWidth / (maxPixX.toFloat() / refPixelsWide) else byH
            return maxOf(2f, minOf(byH, byW) * zoomLevel)
        }
        // When no height is known, it fits by whole reference columns using ceiling division:
        // maxPixX 300 and ref 128 give (300+127)/128 = 3, so byW = containerWidth/3.
        val colsCover = ((maxPixX + refPixelsWide - 1) / refPixelsWide).coerceAtLeast(1)
        val byW = containerWidth / colsCover
        return maxOf(2f, byW * zoomLevel)
    }
    // Auto: panelW = min(byH, byW) so neither axis can overflow: byH rides on the
    // window height, byW rides on the bbox width.
    if (containerHeight > 0f) {
        // Uses each wall's own row or column plus its pixel size, so the largest single far edge
        // sets the extent.
        val maxPixY = active.maxOfOrNull { it.groupPanelRow + it.pixelHeight } ?: 1
        val maxPixX = active.maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: refPixelsWide
        val byH = containerHeight / (maxPixY.toFloat() / refPixelsWide)
        val byW = if (maxPixX > 0) containerWidth / (maxPixX.toFloat() / refPixelsWide) else byH
        return maxOf(2f, minOf(byH, byW) * zoomLevel)
    }
    val maxPixX = active.maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: refPixelsWide
    val colsCover = ((maxPixX + refPixelsWide - 1) / refPixelsWide).coerceAtLeast(1)
    val byW = containerWidth / colsCover
    return maxOf(2f, byW * zoomLevel)
}

/**
 * Converts the horizontal content extent to dp using the `pw` already chosen, and checks the modes
 * in the same order as computedPanelW. Non-virtual modes are at least 1 dp wide.
 */
private fun canvasWidthDp(
    virtualCanvasW: Int?,
    containerWidth: Float,
    refPixelsWide: Int,
    overrideW: Int?,
    overrideRasterRight: Int,
    canvasRemapActive: Boolean,
    canvasTiles: List<CanvasTile>,
    active: List<ScreenWall>,
    pw: Float,
): Float {
    if (virtualCanvasW != null && virtualCanvasW > 0) {
        // Virtual mode: bbox = virtual width, but never narrower than the
        // container — keeps Fit readable.
        return maxOf(containerWidth, pw * virtualCanvasW / refPixelsWide)
    }
    if (overrideW != null && overrideW > 0) {
        // Physical mode: bbox = raster extent. No container-minimum here: when
        // the raster is narrower than the container the canvas is not padded wider.
        return maxOf(1f, pw * overrideRasterRight / refPixelsWide)
    }
    if (canvasRemapActive) {
        val maxPixX = canvasTiles.maxOfOrNull { it.canvasX + it.displayPanels * it.sourceWall.pixelsWide } ?: refPixelsWide
        return maxOf(1f, pw * maxPixX / refPixelsWide)
    }
    val maxPixX = active.maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: refPixelsWide
    return maxOf(1f, pw * maxPixX / refPixelsWide)
}

/**
 * Vertical counterpart of canvasWidthDp. In the remap branch each tile's extent is its `canvasY`
 * plus its source wall's `pixelHeight`.
 */
private fun canvasHeightDp(
    virtualCanvasH: Int?,
    containerHeight: Float,
    refPixelsWide: Int,
    overrideH: Int?,
    overrideRasterBottom: Int,
    canvasRemapActive: Boolean,
    canvasTiles: List<CanvasTile>,
    active: List<ScreenWall>,
    pw: Float,
): Float {
    if (virtualCanvasH != null && virtualCanvasH > 0) {
        // Virtual mode: bbox = virtual height but never shorter than the
        // container so Fit fills available vertical space.
        return maxOf(containerHeight.coerceAtLeast(1f), pw * virtualCanvasH / refPixelsWide)
    }
    if (overrideH != null && overrideH > 0) {
        return maxOf(1f, pw * overrideRasterBottom / refPixelsWide)
    }
    if (canvasRemapActive) {
        val maxPixY = canvasTiles.maxOfOrNull { it.canvasY + it.sourceWall.pixelHeight } ?: 1
        return maxOf(1f, pw * maxPixY / refPixelsWide)
    }
    // Per-wall row extents (not max-of-running-total): two side-by-side walls
    // that each cover the same Y range should NOT add their heights together.
    val maxHcW = active.maxOfOrNull { (it.groupPanelRow + it.pixelHeight).toFloat() / refPixelsWide * pw } ?: pw
    // In auto mode the canvas is never shorter than 240 dp. With no walls the height starts from
    // one `pw`.
    return maxOf(240f, maxHcW)
}

/**
 * Finds the left edge in dp. The drag offset is in raster pixels and is added before scaling. It
 * applies to the dragged wall or to any wall whose `unitKey` matches the dragged group. Example:
 * col 256, dx 64, ref 128 and pw 40 give 320/128*40 = 100 dp.
 */
private fun tileX(
    refPixelsWide: Int,
    pw: Float,
    draggingIdState: MutableState<UUID?>,
    draggingGroupIdState: MutableState<String?>,
    producerMode: Boolean,
    dragCanvasDxState: MutableState<Float>,
    w: ScreenWall,
): Float {
    val draggingId = draggingIdState.value
    val draggingGroupId = draggingGroupIdState.value
    val inDraggedUnit = draggingId == w.id ||
        (draggingGroupId != null && unitKey(producerMode, w) == draggingGroupId)
    val dx = if (inDraggedUnit) dragCanvasDxState.value else 0f
    return (w.groupPanelCol + dx) / refPixelsWide * pw
}

/**
 * Finds the top edge in dp, following the same rules as tileX with `groupPanelRow` and the
 * vertical drag offset.
 */
private fun tileY(
    refPixelsWide: Int,
    pw: Float,
    draggingIdState: MutableState<UUID?>,
    draggingGroupIdState: MutableState<String?>,
    producerMode: Boolean,
    dragCanvasDyState: MutableState<Float>,
    w: ScreenWall,
): Float {
    val draggingId = draggingIdState.value
    val draggingGroupId = draggingGroupIdState.value
    val inDraggedUnit = draggingId == w.id ||
        (draggingGroupId != null && unitKey(producerMode, w) == draggingGroupId)
    val dy = if (inDraggedUnit) dragCanvasDyState.value else 0f
    return (w.groupPanelRow + dy) / refPixelsWide * pw
}

/**
 * Returns the box that is drawn as [x, y, width, height] in dp, including any live drag offset.
 */
private fun visibleBox(
    pw: Float,
    refPixelsWide: Int,
    producerMode: Boolean,
    draggingIdState: MutableState<UUID?>,
    draggingGroupIdState: MutableState<String?>,
    dragCanvasDxState: MutableState<Float>,
    dragCanvasDyState: MutableState<Float>,
    w: ScreenWall,
): FloatArray {
    // Scales by this wall's own panel pixel width, so walls with denser or wider panels draw
    // proportionally wider.
    val wallPanelW = pw * w.pixelsWide / refPixelsWide
    val fullW = wallPanelW * w.widthPanels * w.effectivePanelWidthRatio.toFloat()
    val fullH = wallPanelW * w.panelAspect.toFloat() * w.heightPanels.toFloat()
    // Outside producer mode, a cropped wall shows only its output rect. The rect's pixel
    // coordinates are mapped into the full tile's dp size through per-axis scales.
    // `coerceAtLeast(1)` keeps a zero pixel size from dividing by zero.
    if (!producerMode && w.groupCanvasCrop != null) {
        val r = w.getOutputRect()
        val scaleX = fullW / w.pixelWidth.coerceAtLeast(1)
        val scaleY = fullH / w.pixelHeight.coerceAtLeast(1)
        return floatArrayOf(
            tileX(refPixelsWide, pw, draggingIdState, draggingGroupIdState, producerMode, dragCanvasDxState, w) + r.x * scaleX,
            tileY(refPixelsWide, pw, draggingIdState, draggingGroupIdState, producerMode, dragCanvasDyState, w) + r.y * scaleY,
            r.w * scaleX,
            r.h * scaleY,
        )
    }
    return floatArrayOf(
        tileX(refPixelsWide, pw, draggingIdState, draggingGroupIdState, producerMode, dragCanvasDxState, w),
        tileY(refPixelsWide, pw, draggingIdState, draggingGroupIdState, producerMode, dragCanvasDyState, w),
        fullW,
        fullH,
    )
}

/**
 * Converts a 10 dp snap distance into raster pixels at the current panel width. For fpw 40 and ref
 * 128, 10/40*128 = 32 px. The result is never below 1.
 */
private fun snapThreshold(refPixelsWide: Int, fpw: Float): Int =
    (10f / fpw * refPixelsWide).roundToInt().coerceAtLeast(1)
