/*
 * Renders a scrollable preview of screen walls placed in one shared raw-pixel raster, and stacks
 * these layers in order: gap background, wall or split-canvas tiles, processor zones, gap
 * overlays, guide lines, SMPTE and logo overlays, name pills, and coordinate labels. Every raw
 * coordinate becomes screen pixels by dividing by the first wall's pixelsWide and multiplying by
 * pw. Wall drags go through wallGestures, which writes the remembered drag state;
 * the tiles and overlays then read that state to show the live offset, and frozen pw/cW/cH values
 * stop the canvas rescaling mid-drag. An overlay's position is a committed canvas fraction plus a
 * live pixel delta, and the fraction is reported through its callback when the gesture ends.
 */
package com.lorlanix.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalDensity
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.TileCell
import com.lorlanix.models.hasVisibleOutput
import com.lorlanix.models.outputRect
import com.lorlanix.models.toFixed
import com.lorlanix.ui.exports.DeadSpaceGap
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.lorlanix.models.PrevizOrientation
import com.lorlanix.ui.exports.groupDeadSpaces
import kotlin.math.max
import kotlin.math.min
import androidx.compose.runtime.setValue
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import com.lorlanix.models.canvasRemapTiles
import com.lorlanix.routing.WiringAutoRouter
import java.util.UUID
import kotlin.math.ceil
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import com.lorlanix.models.BigTrianglePosition
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.TrianglePosition
import com.lorlanix.ui.groupLabel
import com.lorlanix.ui.screenDisplayName
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import androidx.compose.ui.text.TextLayoutResult

/** Drops the manual canvas size and offset; returns the wall itself when none is set. */
private fun ScreenWall.withoutCanvasOverride(): ScreenWall =
    if (manualCanvasWidth == null && manualCanvasHeight == null && manualCanvasOffsetX == 0 && manualCanvasOffsetY == 0) this
    else copy(
        manualCanvasWidth = null,
        manualCanvasHeight = null,
        manualCanvasOffsetX = 0,
        manualCanvasOffsetY = 0
    )

/**
 * Draws every non-empty wall in walls on one black canvas of cW × cH screen pixels. The canvas
 * scrolls both ways when it is larger than its container. Offset and scale callbacks receive
 * fractions and scales only when a gesture ends, not on every move.
 */
@Composable
fun GroupLayoutCanvas(
    walls: List<ScreenWall>,
    store: ProjectStore,
    modifier: Modifier = Modifier,
    containerWidth: Float = 600f,
    containerHeight: Float = 0f,
    zoomLevel: Float = 1f,
    showCanvasRemap: Boolean = false,
    showTitles: Boolean = true,
    showProcessorZones: Boolean = true,
    showCoords: Boolean = true,
    showPanelLabels: Boolean = true,
    simplifiedPanels: Boolean = false,
    showGapSpacing: Boolean = true,
    showGuideLines: Boolean = false,
    showSmpte: Boolean = false,
    logoImageBitmap: ImageBitmap? = null,
    useMetric: Boolean = true,
    producerMode: Boolean = false,
    // When set, these fixed canvas-px dimensions are used instead of auto-fit from containerWidth.
    virtualCanvasW: Int? = null,
    virtualCanvasH: Int? = null,
    // Id of the selected wall; it and the walls of its processor group get a highlight border.
    selectedWallId: String? = null,
    // Called when a wall tile is clicked.
    onWallClick: ((java.util.UUID) -> Unit)? = null,
    // Called when an overlay drag ends, with the new offset fractions.
    // null = drag disabled.
    onLogoOffsetChange: ((Double, Double) -> Unit)? = null,
    onSmpteOffsetChange: ((Double, Double) -> Unit)? = null,
    onPillOffsetChange: ((Double, Double) -> Unit)? = null,
    onLogoScaleChange: ((Double) -> Unit)? = null,
    onSmpteScaleChange: ((Double) -> Unit)? = null,
    onPillScaleChange: ((Double) -> Unit)? = null,
    allowOverlayResize: Boolean = false,
    interactive: Boolean = true,
    // Center the whole canvas within the container instead of anchoring it top-left.
    centerContent: Boolean = false,
    // Reports the fitted pixel scale and the reference raster width (px).
    onCanvasMetrics: ((pw: Float, refPixelsWide: Int) -> Unit)? = null
) {
    // Empty walls are dropped before anything is measured. They still count toward
    // canvasRemapActive and buildCanvasTiles below, because those read the unfiltered walls list.
    val visibleWalls = walls.filter { !it.isEmpty }
    // From here on, every position reads groupPanelCol/groupPanelRow on these copies. Those values
    // come from the mode-dependent effective column and row, not from the stored fields.
    val active = visibleWalls.map { w ->
        w.copy(
            groupPanelCol = effCol(producerMode, w),
            groupPanelRow = effRow(producerMode, w)
        )
    }
    // With no non-empty walls, nothing is composed at all, not even the black background or the
    // scroll container.
    if (active.isEmpty()) return

    // Producer mode draws the walls in reverse order; design mode keeps the original order.
    val drawSeq = if (producerMode) active.asReversed() else active

    // customColors is passed to every grid view. allWalls is the store's full wall list, used for
    // display names and tile building, and may contain walls not passed in walls.
    val customColors by store.customColors.collectAsState()
    val allWalls by store.walls.collectAsState()
    val textMeasurer = rememberTextMeasurer()

    // Drag state — group-level
    val draggingId = remember { mutableStateOf<java.util.UUID?>(null) }
    // Unit key of the dragged group; when non-null, every active wall whose
    // unitKey equals it moves together with draggingId.
    val draggingGroupIdStr = remember { mutableStateOf<String?>(null) }
    // Live drag offset in raw raster pixels, the same units as tile.canvasX and groupPanelCol, so
    // it is added before scaling to screen pixels.
    val dragCanvasDX = remember { mutableStateOf(0f) }
    val dragCanvasDY = remember { mutableStateOf(0f) }
    val dragRawDX = remember { mutableStateOf(0f) }
    val dragRawDY = remember { mutableStateOf(0f) }
    val dragScreenDist = remember { mutableStateOf(0f) }
    // When non-null, pw is taken from here instead of being recomputed, so the scale stays fixed
    // for the whole drag even if the walls' extent changes.
    val frozenPw = remember { mutableStateOf<Float?>(null) }
    // Frozen canvas bounds used while a drag is in progress.
    val frozenCW = remember { mutableStateOf<Float?>(null) }
    val frozenCH = remember { mutableStateOf<Float?>(null) }

    val containerWidthRef by androidx.compose.runtime.rememberUpdatedState(containerWidth)
    val containerHeightRef by androidx.compose.runtime.rememberUpdatedState(containerHeight)
    val zoomLevelRef by androidx.compose.runtime.rememberUpdatedState(zoomLevel)

    // Every raw-to-screen conversion divides by this value, so it is clamped to at least 1; a
    // first wall with pixelsWide 0 gives 1 rather than a division by zero.
    val refPixelsWide = active[0].pixelsWide.coerceAtLeast(1)
    // The first active wall alone supplies the manual canvas overrides and the logo/SMPTE offsets
    // and scales for the whole canvas.
    val primaryWall = active[0]
    // Manual canvas overrides are ignored in producer mode.
    val overrideW = if (producerMode) null else primaryWall.manualCanvasWidth
    val overrideH = if (producerMode) null else primaryWall.manualCanvasHeight
    // Right edge of the raster in raw px: override width plus offset, but never less than the
    // rightmost wall edge. Example: width 1920 + offset 100 = 2020, while a wall at col 2000 with
    // pixelWidth 500 ends at 2500, so 2500 is used. With no override, the offset alone is the
    // starting value.
    val overrideRasterRight = (
        (overrideW ?: 0) + primaryWall.manualCanvasOffsetX
    ).coerceAtLeast(active.maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: 0).coerceAtLeast(1)
    // Same rule as the right edge, applied vertically: override height plus Y offset, raised to
    // the lowest wall bottom, minimum 1.
    val overrideRasterBottom = (
        (overrideH ?: 0) + primaryWall.manualCanvasOffsetY
    ).coerceAtLeast(active.maxOfOrNull { it.groupPanelRow + it.pixelHeight } ?: 0).coerceAtLeast(1)

    // Overlay drag state. The committed values reset when the wall's stored offsets or scales change.
    val logoCommittedFX = remember(primaryWall.logoOffsetFX) { mutableStateOf(primaryWall.logoOffsetFX) }
    // remember is keyed on the stored value, so when the wall's saved offset changes, the
    // committed state restarts from it and any local value is discarded.
    val logoCommittedFY = remember(primaryWall.logoOffsetFY) { mutableStateOf(primaryWall.logoOffsetFY) }
    // Deltas are uncommitted screen-pixel movement of the current drag; they return to 0 once the
    // drag ends or a double-click resets.
    val logoDeltaX = remember { mutableStateOf(0f) }; val logoDeltaY = remember { mutableStateOf(0f) }
    val smpteCommittedFX = remember(primaryWall.smpteOffsetFX) { mutableStateOf(primaryWall.smpteOffsetFX) }
    val smpteCommittedFY = remember(primaryWall.smpteOffsetFY) { mutableStateOf(primaryWall.smpteOffsetFY) }
    val smpteDeltaX = remember { mutableStateOf(0f) }; val smpteDeltaY = remember { mutableStateOf(0f) }
    val logoCommittedScale = remember(primaryWall.logoScale) { mutableStateOf(primaryWall.logoScale) }
    val smpteCommittedScale = remember(primaryWall.smpteScale) { mutableStateOf(primaryWall.smpteScale) }
    // Resize deltas are gesture distance divided by cW, so dragging one full canvas width adds 1.0
    // to the scale.
    val logoScaleDelta = remember { mutableStateOf(0f) }
    val smpteScaleDelta = remember { mutableStateOf(0f) }
    // Example: committed 1.0 plus delta 0.25 gives 1.25; a delta of 2.5 would give 3.5, clamped to
    // 3. The same 0.3–3 range is applied when the scale is committed.
    val logoScaleLive = (logoCommittedScale.value.toFloat() + logoScaleDelta.value).coerceIn(0.3f, 3f)
    val smpteScaleLive = (smpteCommittedScale.value.toFloat() + smpteScaleDelta.value).coerceIn(0.3f, 3f)
    // The overlay pointerInput blocks below restart only when their committed state changes, so
    // callbacks are read through these updated-state holders to always reach the latest lambdas.
    val onLogoRef = androidx.compose.runtime.rememberUpdatedState(onLogoOffsetChange)
    val onSmpteRef = androidx.compose.runtime.rememberUpdatedState(onSmpteOffsetChange)
    val onLogoScaleRef = androidx.compose.runtime.rememberUpdatedState(onLogoScaleChange)
    val onSmpteScaleRef = androidx.compose.runtime.rememberUpdatedState(onSmpteScaleChange)

    // Canvas remap: any explicitly placed/anchored wall means Auto is no longer sufficient.
    val canvasRemapActive = showCanvasRemap && walls.any {
        // Any wall with a non-zero canvas Y, a split column, or more than one split row or column
        // turns on the split-tile rendering, but only when showCanvasRemap is set.
        it.groupCanvasY != 0 || it.canvasSplitCol != null || it.canvasSplitRows > 1 || it.canvasSplitCols > 1
    }

    // Distinct processor-group IDs of walls that form a single raster; walls with no group ID are
    // dropped. These groups get one shared label instead of per-wall pills.
    val singleRasterGroupIds = active
        .filter { it.isSingleRasterGroup }
        .mapNotNull { it.processorGroupID }
        .distinct()
    // Whole-canvas logo/SMPTE overlays are drawn in producer mode or when no single-raster group exists.
    val useWholeCanvasOverlays = producerMode || singleRasterGroupIds.isEmpty()

    // Split canvas tiles, rebuilt when the walls, the remap flag or the stored walls change.
    val canvasTiles = remember(walls, showCanvasRemap, allWalls) {
        // showCanvasRemap is only a cache key here; the tiles themselves depend on walls and
        // allWalls alone.
        buildCanvasTiles(walls, allWalls)
    }

    val density = LocalDensity.current

    // While dragging, use the captured pw; otherwise compute it from container + refPixels.
    val pw = frozenPw.value ?: computedPanelW(
        virtualCanvasW, virtualCanvasH,
        containerWidth, refPixelsWide, containerHeight, zoomLevel,
        active, overrideW, overrideRasterRight, overrideRasterBottom,
        canvasRemapActive, canvasTiles
    )
    // Canvas width in screen pixels, converted to dp at layout; frozen during a drag so the canvas
    // does not grow or shrink as walls move.
    val cW = frozenCW.value ?: canvasWidthDp(
        virtualCanvasW, containerWidth, refPixelsWide, overrideW, overrideRasterRight,
        canvasRemapActive, canvasTiles, active, pw
    )
    val cH = frozenCH.value ?: canvasHeightDp(
        virtualCanvasH, containerHeight, refPixelsWide, overrideH, overrideRasterBottom,
        canvasRemapActive, canvasTiles, active, pw
    )

    // Report the live scale/resolution. Runs after a successful composition,
    // so it never writes state during composition.
    androidx.compose.runtime.SideEffect { onCanvasMetrics?.invoke(pw, refPixelsWide) }

    // Always-current pw/cW/cH refs read by the drag gesture handlers.
    val pwRef = androidx.compose.runtime.rememberUpdatedState(pw)
    // These holders, with pwRef, let the gesture modifier read the latest pw, cW and cH while its
    // pointer coroutine keeps running across recompositions.
    val cWRef = androidx.compose.runtime.rememberUpdatedState(cW)
    val cHRef = androidx.compose.runtime.rememberUpdatedState(cH)

    // IDs of the walls in the dragged unit.
    val isDragging = draggingId.value != null
    // Example: dragging wall A whose unit key is shared with B and C gives {A, B, C}; with no
    // group key only A is included; with no drag the set is empty.
    val dragUnitIds: Set<java.util.UUID> = draggingId.value?.let {
        val gidStr = draggingGroupIdStr.value
        if (gidStr != null) active.filter { unitKey(producerMode, it) == gidStr }.map { it.id }.toSet()
        else setOf(it)
    } ?: emptySet()

    // Walls with the live drag offset applied, used by the gap overlays.
    val activeForOverlay = if (draggingId.value != null) {
        // Offsets are truncated to whole pixels because groupPanelCol/Row are integers. The gap
        // overlays can therefore trail the tiles by less than one raw pixel.
        val dxPx = dragCanvasDX.value.toInt()
        val dyPx = dragCanvasDY.value.toInt()
        active.map { w ->
            if (w.id in dragUnitIds) w.copy(
                groupPanelCol = w.groupPanelCol + dxPx,
                groupPanelRow = w.groupPanelRow + dyPx
            )
            else w
        }
    } else active

    // Both scrolls are disabled while a wall is dragged, so the drag gesture moves the wall
    // instead of scrolling the viewport.
    val hScroll = rememberScrollState()
    val vScroll = rememberScrollState()
    Box(
        modifier = modifier
            .background(Color.Black)
            .clipToBounds()
            .horizontalScroll(hScroll, enabled = !isDragging)
            .verticalScroll(vScroll, enabled = !isDragging),
        contentAlignment = if (centerContent) Alignment.Center else Alignment.TopStart
    ) {
      // Fixed-size canvas space (cW × cH).
      Box(
          modifier = Modifier
              .width(with(density) { cW.toDp() })
              .height(with(density) { cH.toDp() }),
          contentAlignment = Alignment.TopStart
      ) {
            // Gap raster background.
            Canvas(
                modifier = Modifier.fillMaxSize(),
                onDraw = { drawOverrideAndOverlays(pw, overrideW, overrideH, primaryWall, refPixelsWide, showGapSpacing, activeForOverlay) }
            )

            // In remap mode each tile is a slice of a source wall drawn at its own canvas
            // position; otherwise whole walls are drawn at their group positions.
            if (canvasRemapActive) {
                // Render the split canvas tiles.
                canvasTiles.forEach { tile ->
                    val tilePW = pw * tile.sourceWall.pixelsWide / refPixelsWide
                    // The grid receives a copy with the manual canvas size and offset cleared, and
                    // with panel counts and half rows replaced by the tile's.
                    val displayWall = tile.sourceWall.withoutCanvasOverride()
                    // c0/r0 are the source wall's first column and row inside this tile, used to
                    // shift per-cell data into tile-local coordinates.
                    val c0 = tile.sourceStartCol; val r0 = tile.sourceStartRow
                    // Example: with c0 = 4 and displayPanels 3, disabled col 5 becomes local col
                    // 1, while col 2 (local -2) and col 8 (local 4) are dropped as outside the
                    // tile.
                    val mappedDisabled = tile.sourceWall.disabledTiles.mapNotNull { c ->
                        val localCol = c.col - c0
                        val localRow = c.row - r0
                        if (localCol in 0 until tile.displayPanels && localRow in 0 until tile.displayRows) {
                            TileCell(localCol, localRow)
                        } else null
                    }.toSet()
                    // Half tiles use the same shift-and-drop rule, keeping their other properties
                    // through copy.
                    val mappedHalf = tile.sourceWall.halfTiles.mapNotNull { half ->
                        val localCol = half.col - c0
                        val localRow = half.row - r0
                        if (localCol in 0 until tile.displayPanels && localRow in 0 until tile.displayRows) {
                            half.copy(col = localCol, row = localRow)
                        } else null
                    }.toSet()
                    // Fixtures are shifted the same way but kept as a list, so duplicates and
                    // order survive.
                    val mappedFixtures = tile.sourceWall.placedFixtures.mapNotNull { f ->
                        val localCol = f.col - c0
                        val localRow = f.row - r0
                        if (localCol in 0 until tile.displayPanels && localRow in 0 until tile.displayRows) {
                            f.copy(col = localCol, row = localRow)
                        } else null
                    }
                    // The copy merges the tile's geometry and colour with the shifted per-cell
                    // data, so the grid view sees only the tile's own slice.
                    val renderWall = displayWall.copy(
                        widthPanels = tile.displayPanels,
                        heightRows = tile.displayRows,
                        firstRowHalf = tile.firstRowHalf,
                        lastRowHalf = tile.lastRowHalf,
                        cornerTiles = tile.cornerTiles,
                        triangleTiles = tile.triangleTiles,
                        bigTriangleTiles = tile.bigTriangleTiles,
                        placedFixtures = mappedFixtures,
                        disabledTiles = mappedDisabled,
                        halfTiles = mappedHalf,
                        colorIndex = tile.colorIndex
                    )
                    // Unlike the whole-wall branch, the width here does not include
                    // effectivePanelWidthRatio.
                    val tileW = tilePW * tile.displayPanels
                    // Height is panel width times panel aspect times row count. Example: tilePW
                    // 40, aspect 0.5, 4 rows gives 80 px.
                    val tileH = tilePW * renderWall.panelAspect.toFloat() * renderWall.heightPanels.toFloat()
                    // The tile moves with the drag when its source wall, or the unit it belongs to, is dragged.
                    val tileIsDragging = draggingId.value == tile.sourceWall.id ||
                        (draggingGroupIdStr.value != null && unitKey(producerMode, tile.sourceWall) == draggingGroupIdStr.value)
                    // A tile moves if its source wall or its source wall's unit is being dragged.
                    // The offset is in raw pixels, like canvasX.
                    val tileDragPxX = if (tileIsDragging) dragCanvasDX.value else 0f
                    val tileDragPxY = if (tileIsDragging) dragCanvasDY.value else 0f
                    // canvasX/Y are in raw pixel space; pw is screen-px per raw-px
                    val tileScreenX = ((tile.canvasX + tileDragPxX) / refPixelsWide) * pw
                    val tileScreenY = ((tile.canvasY + tileDragPxY) / refPixelsWide) * pw
                    // Tiles marked as a second part get a faint cyan border; gestures are attached
                    // only when interactive.
                    Box(
                        modifier = Modifier
                            .offset(x = with(density) { tileScreenX.toDp() }, y = with(density) { tileScreenY.toDp() })
                            .width(with(density) { tileW.toDp() })
                            .height(with(density) { tileH.toDp() })
                            .then(
                                if (tile.isPart2) Modifier.border(1.5.dp, Color.Cyan.copy(alpha = 0.55f))
                                else Modifier
                            )
                            .then(if (!interactive) Modifier else Modifier.wallGestures(
                                onWallClick,
                                pwRef, cWRef, cHRef, refPixelsWide, pw,
                                store, producerMode,
                                overrideW, overrideH, active, dragCanvasDX, dragCanvasDY,
                                dragRawDX, dragRawDY, dragScreenDist, frozenPw, frozenCW, frozenCH,
                                draggingId, draggingGroupIdStr, primaryWall, tile.sourceWall
                            ))
                    ) {
                        // startRow/startCol give the grid the tile's origin within its source
                        // wall.
                        ScreenGridView(
                            wall = renderWall,
                            panelW = tilePW,
                            groupWalls = active,
                            sourceRowOffset = tile.sourceStartRow,
                            sourceColOffset = tile.sourceStartCol,
                            showLabels = showPanelLabels,
                            simplified = simplifiedPanels,
                            customColors = customColors
                        )
                        // The tile label is sized from the canvas pw, not from the tile's own
                        // tilePW.
                        if (showTitles) {
                            TileLabel(
                                label = tile.label,
                                panelW = pw
                            )
                        }
                    }
                }
            } else {
                // Producer mode tilts each wall to its previz orientation; curved walls use the curved grid.
                drawSeq.forEach { w ->
                    val tilePW = pw * w.pixelsWide / refPixelsWide
                    // Example: pw 40, wall pixelsWide 96 vs reference 192 gives tilePW 20; 10
                    // panels at width ratio 1.5 gives 300 px.
                    val tileW = tilePW * w.widthPanels * w.effectivePanelWidthRatio.toFloat()
                    val tileH = tilePW * w.panelAspect.toFloat() * w.heightPanels.toFloat()
                    // The wall is dragged directly or as a member of the dragged unit.
                    val isDraggingTile = draggingId.value == w.id ||
                        (draggingGroupIdStr.value != null && unitKey(producerMode, w) == draggingGroupIdStr.value)
                    // Highlight when selected wall shares this processor group
                    val isHighlighted = selectedWallId?.let { sel ->
                        if (w.id.toString() == sel) true
                        else {
                            // A wall without a processor group is highlighted only when it is the
                            // selected wall itself.
                            val selProcId = w.processorGroupID ?: return@let false
                            // Otherwise it is highlighted when the selected wall is an active wall
                            // of the same processor group.
                            active.any { it.processorGroupID == selProcId && it.id.toString() == sel }
                        }
                    } ?: false
                    // Tile positions include the drag offset when this wall or its unit is being
                    // dragged.
                    val tileX = tileX(refPixelsWide, pw, draggingId, draggingGroupIdStr, producerMode, dragCanvasDX, w)
                    val tileY = tileY(refPixelsWide, pw, draggingId, draggingGroupIdStr, producerMode, dragCanvasDY, w)
                    // The white drag border takes precedence over the purple selection border.
                    Box(
                        modifier = Modifier
                            .offset(x = with(density) { tileX.toDp() }, y = with(density) { tileY.toDp() })
                            .width(with(density) { tileW.toDp() })
                            .height(with(density) { tileH.toDp() })
                            .then(
                                if (isDraggingTile) Modifier.border(1.5.dp, Color.White.copy(alpha = 0.9f))
                                else if (isHighlighted) Modifier.border(2.dp, Color(0xFF7B4FD9), RoundedCornerShape(2.dp))
                                else Modifier
                            )
                            .then(if (!interactive) Modifier else Modifier.wallGestures(
                                onWallClick,
                                pwRef, cWRef, cHRef, refPixelsWide, pw,
                                store, producerMode,
                                overrideW, overrideH, active, dragCanvasDX, dragCanvasDY,
                                dragRawDX, dragRawDY, dragScreenDist, frozenPw, frozenCW, frozenCH,
                                draggingId, draggingGroupIdStr, primaryWall, w
                            ))
                    ) {
                        // The tilt is applied inside the gesture box, so layout size and hit area
                        // stay the untilted rectangle.
                        Box(
                            modifier = previzTilt(
                                Modifier.fillMaxSize(),
                                producerMode, w.previzOrientation
                            )
                        ) {
                            // Angles within 1e-6 of zero count as flat, so a wall whose curve
                            // angles are all near zero still uses the flat grid.
                            if (producerMode && w.supportsCurve && w.curveAngles.any { kotlin.math.abs(it) > 1e-6 }) {
                                CurvedWallGrid(w, customColors, Modifier.fillMaxSize())
                            } else {
                                // Whole walls are drawn without their manual canvas override, just
                                // like the split tiles.
                                ScreenGridView(
                                    wall = w.withoutCanvasOverride(),
                                    panelW = tilePW,
                                    groupWalls = active,
                                    showLabels = showPanelLabels,
                                    simplified = simplifiedPanels,
                                    customColors = customColors
                                )
                            }
                        }
                    }
                }
            }

        // Processor group zones — one rectangle per distinct processor group,
        // derived from the tile positions.
        if (showProcessorZones) {
            // On a light theme use the theme accent instead of yellow.
            val zoneAccent = if (com.lorlanix.ui.isLightTheme()) MaterialTheme.colorScheme.primary else Color.Yellow
            // Zones are grouped by processorGroupID; the first wall of each group supplies the
            // zone's styling, and the group size is passed as the output count.
            Canvas(
                modifier = Modifier.fillMaxSize(),
                onDraw = {
                    active.filter { it.isProcessorGroup && !it.isEmpty }
                        .groupBy { it.processorGroupID }
                        .forEach { (_, groupTiles) ->
                            // X: full canvas width
                            val minScreenX = 0f
                            // Horizontally, every zone spans the full canvas width, regardless of
                            // where its walls sit.
                            val maxScreenX = size.width
                            // Y: follows the group's panel rows.
                            val minPanelRow = groupTiles.minOf { it.groupPanelRow }
                            val maxPanelRowExcl = groupTiles.maxOf { it.groupPanelRow + it.pixelHeight }
                            val minScreenY = minPanelRow.toFloat() / refPixelsWide * pw
                            val maxScreenY = maxPanelRowExcl.toFloat() / refPixelsWide * pw
                            val zoneW = maxScreenX - minScreenX
                            val zoneH = maxScreenY - minScreenY
                            drawProcessorGroupZone(
                                zoneX = minScreenX, zoneY = minScreenY,
                                zoneW = zoneW, zoneH = zoneH,
                                wall = groupTiles[0],
                                pw = pw, outputs = groupTiles.size,
                                textMeasurer = textMeasurer, accentDefault = zoneAccent
                            )
                        }
                }
            )
        }

        // Horizontal dead-space overlay.
        if (showGapSpacing && activeForOverlay.size > 1) {
            // The horizontal dead-space overlay needs at least two walls to have a space between
            // them; the vertical gap arrows below appear with a single wall.
            HorizontalDeadSpaceOverlay(
                walls = activeForOverlay,
                pw = pw,
                refPixelsWide = refPixelsWide,
                useMetric = useMetric
            )
        }

        // Vertical gap arrows.
        if (showGapSpacing && activeForOverlay.isNotEmpty()) {
            VerticalGapOverlay(
                walls = activeForOverlay,
                pw = pw,
                refPixelsWide = refPixelsWide,
                useMetric = useMetric
            )
        }

        // Raster box: the manual canvas offset/size when an override exists, otherwise the whole canvas.
        val overrideOffX = if (overrideW == null && overrideH == null) 0f else primaryWall.manualCanvasOffsetX.toFloat() / refPixelsWide * pw
        val overrideOffY = if (overrideW == null && overrideH == null) 0f else primaryWall.manualCanvasOffsetY.toFloat() / refPixelsWide * pw
        // Without a width override, the box fills the rest of the canvas right of the offset.
        // Example: cW 800, offset 40 gives 760.
        val overrideCW = if (overrideW != null) overrideW.toFloat() / refPixelsWide * pw else cW - overrideOffX
        val overrideCH = if (overrideH != null) overrideH.toFloat() / refPixelsWide * pw else cH - overrideOffY

        // The guide lines, SMPTE pill and logo all share this box. Its size is clamped to at least
        // 1 px so a zero or negative remainder still lays out.
        val rasterBoxModifier = Modifier
            .offset(x = with(density) { overrideOffX.toDp() }, y = with(density) { overrideOffY.toDp() })
            .width(with(density) { overrideCW.coerceAtLeast(1f).toDp() })
            .height(with(density) { overrideCH.coerceAtLeast(1f).toDp() })

        // Center guide lines — horizontal/vertical through canvas center + diamond.
        if (showGuideLines) {
            // The guide lines cross the raster box's center, not the whole canvas's center.
            Canvas(
                modifier = rasterBoxModifier,
                onDraw = { drawGuideLines() }
            )
        }

        // Module size in screen px: the OverlayGeometry value for the primary wall is scaled by pw
        // / refPixelsWide, like any raw length.
        val modulePx = OverlayGeometry.modulePx(
            primaryWall.pixelsWide.toFloat(),
            primaryWall.pixelsWide.toFloat() * primaryWall.panelAspect.toFloat()
        ) * pw / refPixelsWide

        // Whole-canvas SMPTE pill overlay.
        if (showSmpte && useWholeCanvasOverlays) {
            // Example: fraction 0.1, cW 800, live delta 20 gives 0.1 × 800 + 20 = 100 px of
            // translation.
            val smpteDX = smpteCommittedFX.value * cW + smpteDeltaX.value
            val smpteDY = smpteCommittedFY.value * cH + smpteDeltaY.value
            // The committed fraction is a Double, so the sum is converted to Float for the
            // graphics layer.
            val smpteOX = smpteDX.toFloat()
            val smpteOY = smpteDY.toFloat()
            Canvas(
                modifier = rasterBoxModifier
                    .graphicsLayer {
                        // A graphics-layer translation moves the drawing without changing layout,
                        // so the pill can be dragged outside the raster box.
                        translationX = smpteOX
                        translationY = smpteOY
                    },
                onDraw = { drawSmpteScale(smpteScaleLive, modulePx) }
            )
            // Drag (and, when allowed, resize) the SMPTE pill in the preview; double-click resets it.
            if (onSmpteOffsetChange != null) {
                // This full-size gesture box is composed after the wall tiles, so it lies on top
                // of them across the whole canvas space.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .combinedClickable(
                            onDoubleClick = {
                                smpteCommittedFX.value = 0.0
                                smpteCommittedFY.value = 0.0
                                smpteDeltaX.value = 0f
                                smpteDeltaY.value = 0f
                                smpteCommittedScale.value = 1.0
                                smpteScaleDelta.value = 0f
                                onSmpteRef.value?.invoke(0.0, 0.0)
                                onSmpteScaleRef.value?.invoke(1.0)
                            },
                            onClick = {}
                        )
                        .pointerInput(smpteCommittedFX, smpteCommittedFY, smpteCommittedScale) {
                            // Arguments in order: live move, move end, live resize, resize end,
                            // and whether resizing is allowed.
                            detectMoveOrResize(
                                { dx, dy ->
                                    smpteDeltaX.value += dx
                                    // Deltas accumulate in screen pixels until the move ends.
                                    smpteDeltaY.value += dy
                                },
                                {
                                    // Commit converts pixels to fractions of the canvas. Example:
                                    // 0.2 + 400 / 800 = 0.7; 0.8 + 400 / 800 = 1.3, clamped to
                                    // 1.0.
                                    val newFX = (smpteCommittedFX.value + smpteDeltaX.value / cWRef.value).coerceIn(-1.0, 1.0)
                                    val newFY = (smpteCommittedFY.value + smpteDeltaY.value / cHRef.value).coerceIn(-1.0, 1.0)
                                    smpteCommittedFX.value = newFX
                                    smpteCommittedFY.value = newFY
                                    onSmpteRef.value?.invoke(newFX, newFY)
                                    // Deltas are cleared after the new fraction is stored;
                                    // otherwise the move would be counted twice in the position.
                                    smpteDeltaX.value = 0f
                                    smpteDeltaY.value = 0f
                                },
                                { d -> smpteScaleDelta.value += d / cWRef.value },
                                {
                                    // The resize is committed with the same 0.3–3 clamp as the
                                    // live scale, then reported, and the delta is cleared.
                                    val newScale = (smpteCommittedScale.value.toFloat() + smpteScaleDelta.value).coerceIn(0.3f, 3f).toDouble()
                                    smpteCommittedScale.value = newScale
                                    onSmpteScaleRef.value?.invoke(newScale)
                                    smpteScaleDelta.value = 0f
                                },
                                allowOverlayResize
                            )
                        }
                )
            }
        }

        // Logo overlay at the top center of the raster box, padded by 8% of its height.
        // ContentScale.Fit letterboxes the bitmap inside the logo box.
        if (logoImageBitmap != null && useWholeCanvasOverlays) {
            // The logo uses the same committed-fraction-plus-delta position as the SMPTE pill.
            val logoDX = logoCommittedFX.value * cW + logoDeltaX.value
            val logoDY = logoCommittedFY.value * cH + logoDeltaY.value
            val logoOX = logoDX.toFloat()
            val logoOY = logoDY.toFloat()
            // The logo's maximum box comes from the raster box size, the module size and the live
            // scale.
            val (logoBoxW, logoBoxH) = OverlayGeometry.logoBox(overrideCW, overrideCH, modulePx, logoScaleLive)
            val logoMaxW = with(density) { logoBoxW.toDp() }
            val logoMaxH = with(density) { logoBoxH.toDp() }
            Box(
                modifier = rasterBoxModifier
            ) {
                // The bitmap is anchored top-center and translated by the drag; it is then pushed
                // down by 8% of the raster box height and limited to the logo box.
                Image(
                    bitmap = logoImageBitmap,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .graphicsLayer {
                            translationX = logoOX
                            translationY = logoOY
                        }
                        .padding(top = with(density) { (overrideCH * 0.08f).toDp() })
                        .widthIn(max = logoMaxW)
                        .heightIn(max = logoMaxH)
                        .then(
                            if (onLogoOffsetChange != null) Modifier
                                .combinedClickable(
                                    onDoubleClick = {
                                        logoCommittedFX.value = 0.0
                                        logoCommittedFY.value = 0.0
                                        logoDeltaX.value = 0f
                                        logoDeltaY.value = 0f
                                        logoCommittedScale.value = 1.0
                                        logoScaleDelta.value = 0f
                                        onLogoRef.value?.invoke(0.0, 0.0)
                                        onLogoScaleRef.value?.invoke(1.0)
                                    },
                                    onClick = {}
                                )
                                .pointerInput(logoCommittedFX, logoCommittedFY, logoCommittedScale) {
                                    detectMoveOrResize(
                                        { dx, dy ->
                                            logoDeltaX.value += dx
                                            logoDeltaY.value += dy
                                        },
                                        {
                                            // The logo's range is narrower than the pill's.
                                            // Example: X 0.3 + 200 / 800 = 0.55, clamped to 0.45;
                                            // Y may run from -0.25 up to 0.75.
                                            val newFX = (logoCommittedFX.value + logoDeltaX.value / cWRef.value).coerceIn(-0.45, 0.45)
                                            val newFY = (logoCommittedFY.value + logoDeltaY.value / cHRef.value).coerceIn(-0.25, 0.75)
                                            logoCommittedFX.value = newFX
                                            logoCommittedFY.value = newFY
                                            onLogoRef.value?.invoke(newFX, newFY)
                                            logoDeltaX.value = 0f
                                            logoDeltaY.value = 0f
                                        },
                                        { d -> logoScaleDelta.value += d / cWRef.value },
                                        {
                                            // The scale commit matches the SMPTE one: clamp to
                                            // 0.3–3, store, report, clear the delta.
                                            val newScale = (logoCommittedScale.value.toFloat() + logoScaleDelta.value).coerceIn(0.3f, 3f).toDouble()
                                            logoCommittedScale.value = newScale
                                            onLogoScaleRef.value?.invoke(newScale)
                                            logoScaleDelta.value = 0f
                                        },
                                        allowOverlayResize
                                    )
                                }
                            else Modifier
                        )
                )
            }
        }

        // Name pills, drawn only when canvas remap is off.
        if (showTitles && !canvasRemapActive) {
            // Walls that are not part of a single-raster group get their own label or pill.
            drawSeq.forEach { w ->
                if (w.isSingleRasterGroup) return@forEach

                // Same size and position math as the wall tiles, so each pill sits exactly over
                // its wall, including during a drag.
                val tilePW = pw * w.pixelsWide / refPixelsWide
                val tileW = tilePW * w.widthPanels * w.effectivePanelWidthRatio.toFloat()
                val tileH = tilePW * w.panelAspect.toFloat() * w.heightPanels.toFloat()
                val tileX = tileX(refPixelsWide, pw, draggingId, draggingGroupIdStr, producerMode, dragCanvasDX, w)
                val tileY = tileY(refPixelsWide, pw, draggingId, draggingGroupIdStr, producerMode, dragCanvasDY, w)

                // In producer mode the label uses the same previz tilt as the wall and skips the
                // pill.
                if (producerMode) {
                    Box(
                        modifier = previzTilt(
                            Modifier
                                .offset(x = with(density) { tileX.toDp() }, y = with(density) { tileY.toDp() })
                                .width(with(density) { tileW.toDp() })
                                .height(with(density) { tileH.toDp() }),
                            producerMode, w.previzOrientation
                        )
                    ) {
                        TileLabel(
                            tileLabelFor(producerMode, allWalls, w),
                            pw,
                            previzLabelAlignment(producerMode, w.previzOrientation)
                        )
                    }
                    // The pill code below runs only in design mode.
                    return@forEach
                }

                // Cropping is considered only in design mode when the wall has a group canvas
                // crop.
                val cropped = !producerMode && w.groupCanvasCrop != null
                // The pill's size text is the manual canvas size or the pixel size; a cropped wall
                // shows its output rectangle's size instead.
                val canvasWidth = if (!cropped) {
                    w.manualCanvasWidth ?: w.pixelWidth
                } else {
                    w.outputRect.w
                }
                val canvasHeight = if (!cropped) {
                    w.manualCanvasHeight ?: w.pixelHeight
                } else {
                    w.outputRect.h
                }
                // pos is [x, y, width, height] in screen px: the visible box for a cropped wall,
                // the full tile otherwise.
                val pos = if (cropped)
                    visibleBox(pw, refPixelsWide, producerMode, draggingId, draggingGroupIdStr, dragCanvasDX, dragCanvasDY, w)
                else floatArrayOf(tileX, tileY, tileW, tileH)
                // Boxes of zero or negative size get no pill, and neither do cropped walls with no
                // visible output.
                if (pos[2] <= 0f || pos[3] <= 0f) return@forEach
                if (cropped && !w.hasVisibleOutput) return@forEach
                Box(
                    modifier = Modifier
                        .offset(x = with(density) { pos[0].toDp() }, y = with(density) { pos[1].toDp() })
                        .width(with(density) { pos[2].toDp() })
                        .height(with(density) { pos[3].toDp() }),
                    contentAlignment = Alignment.TopStart
                ) {
                    // ClusterPill receives the wall's panel height in screen px (pw ×
                    // panelAspect), the display name, the size text, and the box size.
                    ClusterPill(store, w, pw * w.panelAspect.toFloat(), com.lorlanix.ui.screenDisplayName(w, allWalls), "${canvasWidth}×${canvasHeight}", pos[2], pos[3], allowOverlayResize)
                }
            }

            // One label or overlay set per single-raster group, spanning the visible boxes of its walls.
            singleRasterGroupIds.forEach { gid ->
                val groupWalls = active.filter { it.processorGroupID == gid }
                // pw0, the group's first wall, supplies mirror mode, panel aspect and the
                // producer-mode label.
                val pw0 = groupWalls.first()
                // Keeps walls that show output. If none do, all walls are kept, so minOf/maxOf
                // below never run on an empty list, which would throw.
                val eligible = groupWalls.filter {
                    producerMode || it.groupCanvasCrop == null || it.hasVisibleOutput
                }.ifEmpty { groupWalls }
                // The group's box is the union of its walls' visible boxes. Example: boxes at x
                // 0..100 and 150..300 give gMinX 0 and width 300.
                val gMinX = eligible.minOf { visibleBox(pw, refPixelsWide, producerMode, draggingId, draggingGroupIdStr, dragCanvasDX, dragCanvasDY, it)[0] }
                val gMinY = eligible.minOf { visibleBox(pw, refPixelsWide, producerMode, draggingId, draggingGroupIdStr, dragCanvasDX, dragCanvasDY, it)[1] }
                val gMaxX = eligible.maxOf { visibleBox(pw, refPixelsWide, producerMode, draggingId, draggingGroupIdStr, dragCanvasDX, dragCanvasDY, it).let { b -> b[0] + b[2] } }
                val gMaxY = eligible.maxOf { visibleBox(pw, refPixelsWide, producerMode, draggingId, draggingGroupIdStr, dragCanvasDX, dragCanvasDY, it).let { b -> b[1] + b[3] } }
                if (producerMode) {
                    Box(
                        modifier = Modifier
                            .offset(x = with(density) { gMinX.toDp() }, y = with(density) { gMinY.toDp() })
                            .width(with(density) { (gMaxX - gMinX).toDp() })
                            .height(with(density) { (gMaxY - gMinY).toDp() }),
                        contentAlignment = Alignment.TopStart
                    ) {
                        TileLabel(
                            tileLabelFor(producerMode, allWalls, pw0),
                            pw
                        )
                    }
                    return@forEach
                }
                // Mirror-mode groups list every wall name joined by " + "; other groups use one
                // combined group label.
                val pgLabel = if (pw0.groupMirrorMode) groupWalls.joinToString(" + ") { ex -> com.lorlanix.ui.screenDisplayName(ex, allWalls) }
                else com.lorlanix.ui.groupLabel(groupWalls, allWalls)
                // The group object built from these walls supplies the canvas pixel size shown
                // with the label.
                val pgEx = ProcessorGroup(gid, groupWalls)
                // ClusterOverlays also receives the logo and the SMPTE flag, so single-raster
                // groups get their overlays here rather than from the whole-canvas layers.
                ClusterOverlays(store, pw0, pw * pw0.panelAspect.toFloat(), pgLabel, "${pgEx.canvasPixelWidth}×${pgEx.canvasPixelHeight}", gMinX, gMinY, gMaxX - gMinX, gMaxY - gMinY, logoImageBitmap, showSmpte, allowOverlayResize)
            }
        }

        // Coordinate labels for each active wall.
        if (showCoords) {
            // Coordinate labels are drawn last so they stay above the pills and overlays.
            Canvas(
                modifier = Modifier.fillMaxSize(),
                onDraw = { drawScreenCoordsLayer(active, refPixelsWide, pw, textMeasurer) }
            )
        }
      } // end canvasSpace
    }   // end outer overflow-clipped viewport
}

/** Center guide lines with a small diamond around the center point. */
private fun DrawScope.drawGuideLines() {
    val canvasW = size.width
    val canvasH = size.height
    val dim = Color(0xFF666666)
    // The diamond's half-size is 1.2% of the shorter side. Example: 1000 × 500 gives 6 px.
    val diamond = canvasW.coerceAtMost(canvasH) * 0.012f
    drawLine(dim, Offset(0f, canvasH / 2f), Offset(canvasW, canvasH / 2f), 1f)
    drawLine(dim, Offset(canvasW / 2f, 0f), Offset(canvasW / 2f, canvasH), 1f)
    // These four segments join the points left, top, right and bottom of the center, forming the
    // diamond.
    drawLine(dim, Offset(canvasW / 2f - diamond, canvasH / 2f), Offset(canvasW / 2f, canvasH / 2f - diamond), 1f)
    drawLine(dim, Offset(canvasW / 2f, canvasH / 2f - diamond), Offset(canvasW / 2f + diamond, canvasH / 2f), 1f)
    drawLine(dim, Offset(canvasW / 2f + diamond, canvasH / 2f), Offset(canvasW / 2f, canvasH / 2f + diamond), 1f)
    drawLine(dim, Offset(canvasW / 2f, canvasH / 2f + diamond), Offset(canvasW / 2f - diamond, canvasH / 2f), 1f)
}

/** SMPTE pill outline, scaled around the canvas center by the live scale. */
private fun DrawScope.drawSmpteScale(smpteScaleLive: Float, modulePx: Float) {
    // The scale pivot is the canvas center, not the pill's own corner.
    val anchorX = size.width * 0.5f
    val anchorY = size.height * 0.5f
    scale(smpteScaleLive, smpteScaleLive, pivot = Offset(anchorX, anchorY)) {
        // The dashed 3.5 × 2.1-module outline is placed at (8, 18), so scaling moves it as well as
        // resizing it. Example on 800 × 600 at scale 2: x becomes 400 + (8 − 400) × 2 = −384.
        drawRoundRect(Color.White.copy(alpha = 0.22f), topLeft = Offset(8f, 18f), size = Size(modulePx * 3.5f, modulePx * 2.1f), cornerRadius = CornerRadius(modulePx * 0.5f), style = Stroke(width = 1.5f, pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(14f, 10f))))
    }
}

/*
 * Draws a colour-bar test pattern over the whole draw area and formats a dead-space gap's physical
 * size as metric or imperial text. The pattern gets its strip, ramp and centre measurements from
 * OverlayGeometry.smpteMetrics. It centres the strip horizontally and places the grey ramp
 * directly beneath the bars.
 */
// ── SMPTE colour-bars test image ───────────────────────────────────────

private fun DrawScope.drawGroupSmpte(sizeScale: Float = 1f, modulePx: Float = 0f) {
    // Seven opaque ARGB colours, drawn left to right with one bar each.
    val barArgb = intArrayOf(
        0xFFBFBFBF.toInt(), 0xFFBFBF00.toInt(), 0xFF00BFBF.toInt(),
        0xFF00BF00.toInt(), 0xFFBF00BF.toInt(), 0xFFBF0000.toInt(),
        0xFF0000BF.toInt()
    )
    val gW = size.width
    val gH = size.height
    val m = OverlayGeometry.smpteMetrics(gW, gH, sizeScale, modulePx)
    val stripW = m.stripW
    val barW   = stripW / 7f
    val stripH = m.stripH
    val plugeH = m.plugeH
    val stripX = gW / 2f - stripW / 2f
    // Centres the combined bars-plus-ramp block vertically on m.centerY, so plugeY falls exactly
    // on the bars' bottom edge.
    val stripY = m.centerY - (stripH + plugeH) / 2f
    val plugeY = stripY + stripH

    barArgb.forEachIndexed { i, c ->
        drawRect(Color(c), Offset(stripX + i * barW, stripY), Size(barW, stripH))
    }

    // Grey ramp below the bars: 14 blocks stepping linearly from black to white
    val nBlocks = 14
    repeat(nBlocks) { i ->
        val v = i / (nBlocks - 1).toFloat()
        drawRect(Color(v, v, v), Offset(stripX + i * stripW / nBlocks, plugeY), Size(stripW / nBlocks, plugeH))
    }

    // Thin outlines around the bar strip and the grey ramp
    drawRect(Color.White.copy(alpha = 0.25f), Offset(stripX, stripY), Size(stripW, stripH), style = Stroke(width = 0.5f))
    drawRect(Color.White.copy(alpha = 0.18f), Offset(stripX, plugeY), Size(stripW, plugeH), style = Stroke(width = 0.5f))
}

/**
 * The cluster's SMPTE cells: a [rows] × [cols] grid over the box the SMPTE pattern takes
 * ([OverlayGeometry.smpteMetrics] at [displayScale] and [module]), cells alternating [foreground]
 * and [background], with a thin outline.
 */
private fun DrawScope.drawClusterGrid(rows: Int, cols: Int, foreground: Color, background: Color, displayScale: Float, module: Float) {
    val m = OverlayGeometry.smpteMetrics(size.width, size.height, displayScale, module)
    val gridH = m.stripH + m.plugeH
    val left = size.width / 2f - m.stripW / 2f
    val top = m.centerY - gridH / 2f
    val cellW = m.stripW / cols; val cellH = gridH / rows
    for (r in 0 until rows) for (c in 0 until cols) {
        drawRect(if ((r + c) % 2 == 0) foreground else background, Offset(left + c * cellW, top + r * cellH), Size(cellW, cellH))
    }
    drawRect(foreground.copy(alpha = 0.25f), Offset(left, top), Size(m.stripW, gridH), style = Stroke(width = 0.5f))
}

fun formatGapPhys(gap: DeadSpaceGap, useMetric: Boolean): String {
    return if (useMetric) {
        // At 1000 mm or more the text switches to metres, so 1500 mm passes 1.5 to toFixed(2) with
        // an "m" suffix, while 250 mm passes 25.0 to toFixed(1) with "cm".
        if (gap.physMM >= 1000) "${(gap.physMM / 1000.0).toFixed(2)}m"
        else "${(gap.physMM / 10.0).toFixed(1)}cm"
    } else {
        val inches = gap.physIn
        // From 12 inches upward the text switches to feet, so 18 inches passes 1.5 to toFixed(1)
        // with a ' suffix; shorter gaps stay in inches with a " suffix.
        if (inches >= 12) "${(inches / 12.0).toFixed(1)}'"
        else "${inches.toFixed(2)}\""
    }
}

/*
 * Draws a wall group's preview extras: the horizontal dead-space gaps between walls with size
 * labels, and a producer-mode tilt and label corner. The overlay gets gaps from groupDeadSpaces
 * and paints them on a Canvas. It then places one text label per gap, converting layout pixels to
 * canvas units with pw / refPixelsWide. previzTilt decides whether to add a graphics layer, and
 * previzTiltLayer configures it. previzLabelAlignment uses the same producer-mode and orientation
 * inputs to pick a corner.
 */
@Composable
private fun HorizontalDeadSpaceOverlay(
    walls: List<ScreenWall>,
    pw: Float,
    refPixelsWide: Int,
    useMetric: Boolean = true,
) {
    // A gap needs a wall on each side, so fewer than two walls means nothing is drawn.
    if (walls.size < 2) return
    val density = LocalDensity.current
    val gaps = groupDeadSpaces(walls).filter { it.isHorizontal }
    if (gaps.isEmpty()) return

    // Draw the gaps via Canvas
    Canvas(Modifier.fillMaxSize()) {
        drawHorizontalDeadSpaceGaps(gaps, pw, refPixelsWide, walls)
    }

    // Labels at the midpoint of each gap, between the two walls
    gaps.forEach { gap ->
        val scale = pw / refPixelsWide
        // Gap ids are matched to wall ids as strings. A gap whose wall is missing still gets
        // painted by the Canvas but gets no label.
        val fromW = walls.firstOrNull { it.id.toString() == gap.fromId } ?: return@forEach
        val toW   = walls.firstOrNull { it.id.toString() == gap.toId }   ?: return@forEach

        // x1 is the right edge of fromW and x2 the left edge of toW, both scaled. For example, pw
        // 500 and refPixelsWide 1000 give a scale of 0.5. A column of 100 with a width of 200 then
        // gives x1 = 150, a toW column of 400 gives x2 = 200, and midX = 175.
        val x1 = (fromW.groupPanelCol + fromW.pixelWidth) * scale
        val x2 = toW.groupPanelCol * scale
        val midX = ((x1 + x2) / 2f)

        // Vertical center of the overlap region
        val overlapTop    = max(fromW.groupPanelRow, toW.groupPanelRow)
        // The smaller bottom edge and the larger top edge bound the rows both walls share, so midY
        // sits in that shared band.
        val overlapBottom = min(fromW.groupPanelRow + fromW.pixelHeight,
            toW.groupPanelRow  + toW.pixelHeight)
        val midY = ((overlapTop + overlapBottom) / 2f * scale)

        val gapWidthPx = x2 - x1
        // The width is in canvas pixels, so narrow gaps skip only the label and not the drawn gap.
        if (gapWidthPx < 8f) return@forEach  // too narrow for a label

        // Pixel offsets become dp here. offsetX never goes left of x1 + 2dp, so a label on a
        // narrow gap starts just inside the left wall instead of overlapping it.
        with(density) {
            // Center the label on midX, between the two walls
            val offsetX = maxOf(x1.toDp() + 2.dp, midX.toDp() - 18.dp)
            val offsetY = midY.toDp() - 12.dp  // shift up ~one label height to center it
            Box(Modifier.offset(offsetX, offsetY)) {
                // The font size is half of pw, clamped to 6–9 sp; pw 14 gives 7 sp. The line
                // height is 1.2 times that, so the two-line label stays compact.
                Text(
                    text = "${gap.gapPx}px\n${formatGapPhys(gap, useMetric)}",
                    color = Color.Yellow,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize   = (pw * 0.5f).coerceIn(6f, 9f).sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = ((pw * 0.5f).coerceIn(6f, 9f) * 1.2f).sp,
                    ),
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                        .padding(horizontal = 2.dp, vertical = 1.dp),
                )
            }
        }
    }
}

/**
 * Applies the free-tilt previz transform to a wall layout. Outside producer
 * mode — or for an upright wall — it is a no-op, so the canvas stays a face-on
 * grid. In producer mode the wall is rendered as projected onto its
 * orientation plane:
 *
 *   - FLOOR / CEILING  → rotateX (dip the top edge toward / away from the viewer)
 *   - ANGLED_LEFT / ANGLED_RIGHT → rotateY (swing the wall end-on to the camera)
 */
private fun previzTilt(
    modifier: Modifier,
    producerMode: Boolean,
    orientation: PrevizOrientation,
): Modifier = if (!producerMode || orientation == PrevizOrientation.UPRIGHT) {
    modifier
} else {
    // The graphics layer is added only when a tilt actually applies.
    modifier.graphicsLayer { previzTiltLayer(orientation, this) }
}

private fun androidx.compose.ui.graphics.GraphicsLayerScope.previzTiltLayer(
    orientation: PrevizOrientation,
    scope: androidx.compose.ui.graphics.GraphicsLayerScope,
) {
    // Every tilt is 60 degrees, and the sign picks the direction.
    when (orientation) {
        PrevizOrientation.FLOOR ->
            scope.rotationX = 60f
        PrevizOrientation.CEILING ->
            scope.rotationX = -60f
        PrevizOrientation.ANGLED_LEFT ->
            scope.rotationY = 60f
        PrevizOrientation.ANGLED_RIGHT ->
            scope.rotationY = -60f
        PrevizOrientation.UPRIGHT -> Unit
    }
    // A soft cinema-camera shadow so the tilted deck reads as a plane in space.
    scope.shadowElevation = 24f
    // Scaling camera distance by density keeps the perspective strength alike on screens of
    // different density.
    scope.cameraDistance = scope.density * 1400f
}

/**
 * Which corner a wall's label sits in, matching the wall's orientation in
 * producer mode. Outside producer mode every wall keeps the BottomStart corner.
 */
private fun previzLabelAlignment(
    producerMode: Boolean,
    orientation: PrevizOrientation,
): Alignment = if (!producerMode) {
    Alignment.BottomStart
} else when (orientation) {
    PrevizOrientation.CEILING -> Alignment.TopStart     // seen from below
    PrevizOrientation.ANGLED_RIGHT -> Alignment.BottomEnd
    else -> Alignment.BottomStart
}

/*
 * Draws one wall's SMPTE cluster grid and optional logo inside a box, lets the user drag and
 * resize each layer, and saves the results to the project store. Each layer keeps a committed
 * value taken from the wall model plus a delta for the gesture in progress. Drawing uses committed
 * plus delta. Gesture-end callbacks add the delta into the committed value, save it with
 * transformWall and set the delta to zero. Children stack in order (grid, grid hit area, logo,
 * pill), so later ones sit on top and get touches first.
 */
/**
 * Offsets are stored as fractions of the box size and scales as multipliers clamped to 0.3..3, so
 * saved placement does not depend on the box's pixel size.
 */
@Composable
private fun ClusterOverlays(
    store: ProjectStore,
    gPrimary: ScreenWall,
    panelPxBasis: Float,
    label: String,
    resolution: String,
    boxLeft: Float,
    boxTop: Float,
    boxW: Float,
    boxH: Float,
    logoImageBitmap: ImageBitmap?,
    showSmpte: Boolean,
    allowOverlayResize: Boolean,
) {
    val density = LocalDensity.current
    // This key is used by every remember and pointerInput below, so switching walls drops pending
    // deltas and restarts the gesture handlers.
    val wallId = gPrimary.id.toString()

    // Committed-значения пересоздаются при смене стены или значения в модели; дельты держат
    // текущий незавершённый drag / resize.
    var logoCommittedX by remember(wallId, gPrimary.logoOffsetFX) { mutableStateOf(gPrimary.logoOffsetFX) }
    var logoCommittedY by remember(wallId, gPrimary.logoOffsetFY) { mutableStateOf(gPrimary.logoOffsetFY) }
    // Deltas are keyed only on the wall, so a model update that recreates the committed values
    // does not clear a gesture that is still running.
    var logoDragDeltaX by remember(wallId) { mutableStateOf(0f) }
    var logoDragDeltaY by remember(wallId) { mutableStateOf(0f) }
    var logoCommittedScale by remember(wallId, gPrimary.logoScale) { mutableStateOf(gPrimary.logoScale) }
    var logoScaleDelta by remember(wallId) { mutableStateOf(0f) }

    // Example: committed 1.0 with delta 0.25 shows 1.25, while committed 2.9 with delta 0.5 is
    // clamped to 3.0.
    val logoScaleDisplay = (logoCommittedScale.toFloat() + logoScaleDelta).coerceIn(0.3f, 3f)

    var smpteCommittedX by remember(wallId, gPrimary.smpteOffsetFX) { mutableStateOf(gPrimary.smpteOffsetFX) }
    var smpteCommittedY by remember(wallId, gPrimary.smpteOffsetFY) { mutableStateOf(gPrimary.smpteOffsetFY) }
    var smpteDragDeltaX by remember(wallId) { mutableStateOf(0f) }
    var smpteDragDeltaY by remember(wallId) { mutableStateOf(0f) }
    var smpteCommittedScale by remember(wallId, gPrimary.smpteScale) { mutableStateOf(gPrimary.smpteScale) }
    var smpteScaleDelta by remember(wallId) { mutableStateOf(0f) }
    val smpteScaleDisplay = (smpteCommittedScale.toFloat() + smpteScaleDelta).coerceIn(0.3f, 3f)

    // размер "модуля" cluster-пикселя в canvas-px — общий для SMPTE и лого.
    val clusterModulePx = OverlayGeometry.modulePx(
        panelPxBasis / gPrimary.panelAspect.toFloat().coerceAtLeast(0.01f),
        panelPxBasis,
    )

    // The box is placed and sized in canvas px converted to dp, so the children's offsets and
    // deltas can all stay in px.
    Box(
        modifier = Modifier
            .offset(with(density) { boxLeft.toDp() }, with(density) { boxTop.toDp() })
            .width(with(density) { boxW.toDp() })
            .height(with(density) { boxH.toDp() }),
    ) {
        if (showSmpte) {
            // Смещение SMPTE-слоя в px бокса: committed-доля размера бокса плюс текущая drag-дельта.
            val smpteOX = (smpteCommittedX * boxW + smpteDragDeltaX).toFloat()
            // Example: committed 0.1 on an 800 px wide box with a 40 px drag in progress gives a
            // translation of 120 px.
            val smpteOY = (smpteCommittedY * boxH + smpteDragDeltaY).toFloat()
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { translationX = smpteOX; translationY = smpteOY },
            ) {
                // Takes the display scale rather than the committed scale, so the grid follows a
                // resize live.
                drawClusterGrid(
                    rows = 9, cols = 2,
                    foreground = Color.White,
                    background = Color.Black,
                    displayScale = smpteScaleDisplay,
                    module = clusterModulePx,
                )
            }
            // SMPTE drag-target поверхность; лого рисуется после, поэтому лежит сверху.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .combinedClickable(
                        onDoubleClick = {
                            store.transformWall(wallId) {
                                // Saves the committed offsets, not the pending drag delta, which
                                // the reset below then drops. The scale includes its delta and
                                // uses the same clamp as the display.
                                it.copy(
                                    smpteOffsetFX = smpteCommittedX,
                                    smpteOffsetFY = smpteCommittedY,
                                    smpteScale = (smpteCommittedScale.toFloat() + smpteScaleDelta)
                                        .coerceIn(0.3f, 3f).toDouble(),
                                )
                            }
                            // Сбрасываем drag-дельты.
                            smpteDragDeltaX = 0f; smpteDragDeltaY = 0f; smpteScaleDelta = 0f
                        },
                        onClick = {},
                    )
                    .pointerInput(wallId, boxW, boxH) {
                        // The arguments are, in order: move step, move end, resize step, resize
                        // end and the resize flag. Only move end and resize end write to the
                        // store.
                        detectMoveOrResize(
                            { dx, dy -> smpteDragDeltaX += dx; smpteDragDeltaY += dy },
                            {
                                // Converts the px delta back to a fraction, e.g. 0.1 + 40/800 =
                                // 0.15, clamped to -1..1 so the grid cannot be moved more than a
                                // full box away.
                                val relFx = (smpteCommittedX + smpteDragDeltaX / boxW).coerceIn(-1.0, 1.0)
                                val relFy = (smpteCommittedY + smpteDragDeltaY / boxH).coerceIn(-1.0, 1.0)
                                // The local committed value is set along with the store write and
                                // the delta is cleared afterwards, so the displayed position stays
                                // committed plus zero and does not count the drag twice.
                                smpteCommittedX = relFx; smpteCommittedY = relFy
                                store.transformWall(wallId) { it.copy(smpteOffsetFX = relFx, smpteOffsetFY = relFy) }
                                smpteDragDeltaX = 0f; smpteDragDeltaY = 0f
                            },
                            { d -> smpteScaleDelta += d / boxW },
                            {
                                // Resize steps were divided by box width, so 80 px on an 800 px
                                // box added 0.1. The same 0.3..3 clamp as the display keeps the
                                // saved value equal to what was shown.
                                val newScale = (smpteCommittedScale.toFloat() + smpteScaleDelta)
                                    .coerceIn(0.3f, 3f).toDouble()
                                smpteCommittedScale = newScale
                                store.transformWall(wallId) { it.copy(smpteScale = newScale) }
                                smpteScaleDelta = 0f
                            },
                            allowOverlayResize,
                        )
                    },
            )
        }

        // Лого — ContentScale.Fit, ограничено размером из OverlayGeometry.logoBox.
        if (logoImageBitmap != null) {
            // The same committed-fraction-plus-delta scheme as the grid, measured from the logo's
            // TopCenter alignment.
            val logoOX = (logoCommittedX * boxW + logoDragDeltaX).toFloat()
            val logoOY = (logoCommittedY * boxH + logoDragDeltaY).toFloat()
            // Максимальный размер лого с учётом текущего масштаба.
            val basis = OverlayGeometry.logoBox(boxW, boxH, clusterModulePx, logoScaleDisplay)
            // These are px limits for the current display scale. Converted to dp they bound
            // widthIn/heightIn, and ContentScale.Fit keeps the bitmap's aspect within them.
            val logoBaseW = basis.first.toFloat(); val logoBaseH = basis.second.toFloat()
            val logoMaxW = with(density) { logoBaseW.toDp() }
            val logoMaxH = with(density) { logoBaseH.toDp() }
            // The translation comes before the padding in the modifier chain, so the top padding
            // (8% of box height, e.g. 40 px on a 500 px box) moves with the logo.
            Image(
                bitmap = logoImageBitmap,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .graphicsLayer { translationX = logoOX; translationY = logoOY }
                    .padding(top = with(density) { (boxH * 0.08f).toDp() })
                    .widthIn(max = logoMaxW)
                    .heightIn(max = logoMaxH)
                    .combinedClickable(
                        onDoubleClick = {
                            store.transformWall(wallId) {
                                it.copy(
                                    logoOffsetFX = logoCommittedX,
                                    logoOffsetFY = logoCommittedY,
                                    logoScale = (logoCommittedScale.toFloat() + logoScaleDelta)
                                        .coerceIn(0.3f, 3f).toDouble(),
                                )
                            }
                            logoDragDeltaX = 0f; logoDragDeltaY = 0f; logoScaleDelta = 0f
                        },
                        onClick = {},
                    )
                    .pointerInput(wallId) {
                        detectMoveOrResize(
                            { dx, dy -> logoDragDeltaX += dx; logoDragDeltaY += dy },
                            {
                                // The logo gets tighter limits than the grid: X within ±0.45 and Y
                                // within -0.25..0.75. Example: 0.4 + 80/800 = 0.5 is clamped to
                                // 0.45.
                                val relX = (logoCommittedX + logoDragDeltaX / boxW).coerceIn(-0.45, 0.45)
                                val relY = (logoCommittedY + logoDragDeltaY / boxH).coerceIn(-0.25, 0.75)
                                logoCommittedX = relX; logoCommittedY = relY
                                store.transformWall(wallId) { it.copy(logoOffsetFX = relX, logoOffsetFY = relY) }
                                logoDragDeltaX = 0f; logoDragDeltaY = 0f
                            },
                            { d -> logoScaleDelta += d / boxW },
                            {
                                // Uses the same clamp as logoScaleDisplay, so the saved scale
                                // matches the size shown when the gesture ended.
                                val newScale = (logoCommittedScale.toFloat() + logoScaleDelta)
                                    .coerceIn(0.3f, 3f).toDouble()
                                logoCommittedScale = newScale
                                store.transformWall(wallId) { it.copy(logoScale = newScale) }
                                logoScaleDelta = 0f
                            },
                            allowOverlayResize,
                        )
                    },
            )
        }

        // Placed last inside the box, so it is drawn above both overlays and takes touches before
        // them.
        ClusterPill(
            store,
            gPrimary,
            panelPxBasis,
            label,
            resolution,
            boxW,
            boxH,
            allowOverlayResize,
        )
    }
}

/*
 * Draws a rounded label pill, centered in a box, showing a title and a resolution string, and lets
 * the user drag it, resize it or reset it with a double tap. Position is kept as fractions of the
 * box size and size as a scale factor. Both have a committed value plus a live gesture delta held
 * in local state. When a gesture ends, the delta is folded into the committed value, written back
 * to the wall through the store and cleared. Text size starts from a basis size, is shrunk to fit
 * the box, then multiplied by the live scale.
 */
@Composable
private fun BoxScope.ClusterPill(
    store: ProjectStore,
    gPrimary: ScreenWall,
    panelPxBasis: Float,
    label: String,
    resolution: String,
    boxW: Float,
    boxH: Float,
    allowOverlayResize: Boolean,
) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val gIds = gPrimary.id.toString()

    // Committed values are keyed on the stored wall values too, so a store update re-seeds them.
    // Deltas are keyed only on the id, so they survive recomposition during a gesture.
    val pillCommittedFX = remember(gIds, gPrimary.pillOffsetFX) { mutableStateOf(gPrimary.pillOffsetFX) }
    val pillCommittedFY = remember(gIds, gPrimary.pillOffsetFY) { mutableStateOf(gPrimary.pillOffsetFY) }
    val pillDeltaX = remember(gIds) { mutableStateOf(0f) }
    val pillDeltaY = remember(gIds) { mutableStateOf(0f) }
    val pillCommittedScale = remember(gIds, gPrimary.pillScale) { mutableStateOf(gPrimary.pillScale) }
    val pillScaleDelta = remember(gIds) { mutableStateOf(0f) }

    // Uses the same 0.3 to 3 clamp as the commit step, so the live preview matches what gets
    // saved; for example, committed 1.0 plus delta 0.5 gives 1.5.
    val pillScaleLive = (pillCommittedScale.value.toFloat() + pillScaleDelta.value).coerceIn(0.3f, 3f)
    // The fit is computed from the size at scale 1, so the user's scale is applied on top of the
    // fit rather than being cancelled by it.
    val baseTitleUnscaled = TitlePillGeometry.titleSize(panelPxBasis, 1f)

    // Shrinks the pill so it takes at most 70% of the box width and 30% of its height.
    val fit = remember(label, resolution, baseTitleUnscaled, boxW, boxH) {
        with(density) {
            val titleStyle = TextStyle(
                fontSize = baseTitleUnscaled.toSp(),
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.SansSerif,
            )
            val subStyle = TextStyle(
                fontSize = (baseTitleUnscaled * TitlePillGeometry.SUB_RATIO).toSp(),
                fontFamily = FontFamily.Monospace,
            )
            // These styles mirror the two Text calls below, so the measured widths match the drawn
            // text before scaling.
            val titleW = textMeasurer.measure(label, titleStyle).size.width.toFloat()
            val subW = textMeasurer.measure(resolution, subStyle).size.width.toFloat()
            // Width is the wider line plus one title size of horizontal padding on each side.
            // Height is estimated from the title size rather than measured, plus the same 0.26
            // vertical padding used below.
            val pw = max(titleW, subW) + baseTitleUnscaled * TitlePillGeometry.H_PAD_RATIO * 2f
            val ph = baseTitleUnscaled * TitlePillGeometry.LINE_HEIGHT * 1.65f +
                baseTitleUnscaled * TitlePillGeometry.V_PAD_RATIO * 2f
            // Example: boxW 400 and pw 200 give 1.4; boxH 300 and ph 150 give 0.6. The result is
            // min(1, 0.6) = 0.6, so the fit only ever shrinks. A zero size falls back to 1.
            min(1f, min(if (pw > 0) boxW * TitlePillGeometry.FIT_MAX_W_FRAC / pw else 1f, if (ph > 0) boxH * TitlePillGeometry.FIT_MAX_H_FRAC / ph else 1f))
        }
    }
    val fittedTitleSize = baseTitleUnscaled * fit * pillScaleLive

    // Converts the fraction to pixels from the box center and adds the live drag. For example, FX
    // 0.25, boxW 400 and delta 10 give 110 px. Applying it in graphicsLayer moves the pill without
    // re-layout.
    val pillOX = (pillCommittedFX.value * boxW + pillDeltaX.value).toFloat()
    val pillOY = (pillCommittedFY.value * boxH + pillDeltaY.value).toFloat()

    Box(
        modifier = Modifier
            .align(Alignment.Center)
            .graphicsLayer {
                translationX = pillOX
                translationY = pillOY
            }
            .pointerInput(gIds) {
                detectTapGestures(
                    // A double tap resets the pill's offset and scale.
                    onDoubleTap = {
                        pillCommittedFX.value = 0.0
                        pillCommittedFY.value = 0.0
                        pillDeltaX.value = 0f
                        pillDeltaY.value = 0f
                        pillCommittedScale.value = 1.0
                        pillScaleDelta.value = 0f
                        store.transformWall(gIds) {
                            it.copy(pillOffsetFX = 0.0, pillOffsetFY = 0.0, pillScale = 1.0)
                        }
                    },
                )
            }
            .pointerInput(gIds, boxW, boxH) {
                // The first two lambdas accumulate and then commit the move. The next two do the
                // same for scale. allowOverlayResize is passed through to the detector.
                detectMoveOrResize(
                    { dx, dy ->
                        pillDeltaX.value += dx
                        pillDeltaY.value += dy
                    },
                    {
                        // The pixel delta is turned back into a fraction and clamped to ±0.5 so
                        // the pill's center stays inside the box. For example, FX 0.4 plus 80/400
                        // gives 0.6, which is clamped to 0.5.
                        val newFX = (pillCommittedFX.value + pillDeltaX.value / boxW).coerceIn(-0.5, 0.5)
                        val newFY = (pillCommittedFY.value + pillDeltaY.value / boxH).coerceIn(-0.5, 0.5)
                        pillCommittedFX.value = newFX
                        pillCommittedFY.value = newFY
                        store.transformWall(gIds) {
                            it.copy(pillOffsetFX = newFX, pillOffsetFY = newFY)
                        }
                        // Deltas are cleared only after the committed values take the new offset,
                        // so the drawn position does not jump back.
                        pillDeltaX.value = 0f
                        pillDeltaY.value = 0f
                    },
                    { d -> pillScaleDelta.value += d / boxW },
                    {
                        // The resize delta is pixel distance divided by box width, so a drag
                        // across the full width adds 1.0 to the scale.
                        val newScale = (pillCommittedScale.value.toFloat() + pillScaleDelta.value)
                            .coerceIn(0.3f, 3.0f).toDouble()
                        pillCommittedScale.value = newScale
                        store.transformWall(gIds) { it.copy(pillScale = newScale) }
                        pillScaleDelta.value = 0f
                    },
                    allowOverlayResize,
                )
            }
            .clip(RoundedCornerShape(50))
            .background(Color(0xFF1A1A1A).copy(alpha = 0.78f))
            .padding(
                horizontal = with(density) { (fittedTitleSize * TitlePillGeometry.H_PAD_RATIO).toDp() },
                vertical = with(density) { (fittedTitleSize * TitlePillGeometry.V_PAD_RATIO).toDp() },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = label,
                color = Color.White,
                fontSize = with(density) { fittedTitleSize.toSp() },
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.SansSerif,
            )
            // The subtitle is 0.65 of the title size, the same ratio used for subStyle in the fit
            // measurement.
            Text(
                text = resolution,
                color = Color.White.copy(alpha = 0.80f),
                fontSize = with(density) { (fittedTitleSize * TitlePillGeometry.SUB_RATIO).toSp() },
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

/*
 * Draws overlays for a group layout of screen walls: small translucent labels for tiles and yellow
 * measurement lines across horizontal dead-space gaps. Wall positions and sizes are in reference
 * pixels and are mapped to the canvas by pw / refPixelsWide. Gaps come from groupDeadSpaces and
 * are matched back to walls by their id strings.
 */
// Small label drawn on a wall tile; font size follows the tile width in dp.
@Composable
private fun TileLabel(
    label: String,
    panelW: Float,
    alignment: Alignment = Alignment.BottomStart
) {
    // panelW is in canvas px, so it is converted to dp before taking 55% and clamping to 7–11 sp;
    // for example, a 16 dp tile gives 8.8 sp and a 40 dp tile is capped at 11 sp.
    val fontSize = with(LocalDensity.current) {
        val panelWDp = panelW.toDp().value
        (panelWDp * 0.55f).coerceIn(7f, 11f).sp
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = alignment) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = fontSize,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.SansSerif
            ),
            color = Color.White.copy(alpha = 0.85f),
            maxLines = 1,
            modifier = Modifier
                .padding(4.dp)
                .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(3.dp))
                .padding(horizontal = 4.dp, vertical = 2.dp)
        )
    }
}

// For each horizontal dead-space gap draw a line across the gap at the middle of the
// vertical overlap of both walls, plus a vertical tick at each end.
private fun DrawScope.drawHorizontalDeadSpaceLines(
    active: List<ScreenWall>,
    refPixelsWide: Int,
    pw: Float
) {
    // Only horizontal gaps are drawn, and the function returns early when there are none.
    val gaps = groupDeadSpaces(active).filter { it.isHorizontal }
    if (gaps.isEmpty()) return

    // For example, a 960 px canvas showing a 1920-pixel reference layout gives a scale of 0.5.
    val scale = pw / refPixelsWide
    val lineColor = Color(0xFFFFEB3B.toInt()).copy(alpha = 0.7f)

    gaps.forEach { gap ->
        val fromW = active.firstOrNull { it.id.toString() == gap.fromId } ?: return@forEach
        // A gap whose ids match no active wall is skipped.
        val toW = active.firstOrNull { it.id.toString() == gap.toId } ?: return@forEach

        // The from wall's right edge; with x2 (the to wall's left edge), any gap under 2 canvas
        // px, including a negative one, is dropped.
        val x1 = (fromW.groupPanelCol + fromW.pixelWidth) * scale
        val x2 = toW.groupPanelCol * scale
        // Skip gaps too narrow to show
        if (x2 - x1 < 2f) return@forEach

        // For example, rows 0–100 and 40–200 overlap on 40–100, so midY is 70 × scale.
        val overlapTop = maxOf(fromW.groupPanelRow, toW.groupPanelRow)
        val overlapBottom = minOf(
            fromW.groupPanelRow + fromW.pixelHeight,
            toW.groupPanelRow + toW.pixelHeight
        )
        val midY = (overlapTop + overlapBottom) / 2f * scale
        // The tick half-height is 40% of the scaled overlap, capped at 16 px; a 60-pixel overlap
        // at scale 0.5 gives 12.
        val tickH = minOf(16f, (overlapBottom - overlapTop) * scale * 0.4f)

        drawLine(lineColor, Offset(x1, midY), Offset(x2, midY), strokeWidth = 1.2f)
        drawLine(lineColor, Offset(x1, midY - tickH), Offset(x1, midY + tickH), strokeWidth = 1.2f)
        drawLine(lineColor, Offset(x2, midY - tickH), Offset(x2, midY + tickH), strokeWidth = 1.2f)
    }
}

/*
 * Draws yellow labels for the vertical dead-space gaps that computeVerticalGaps reports for each
 * wall group. Group pixel coordinates are scaled to canvas pixels by pw / refPixelsWide, then
 * turned into dp through the current density. Each gap gets a two-line monospaced label showing
 * its pixel count and the physical size from formatGapPhys. The top gap is placed above the wall's
 * top edge, and the above gap is placed between the wall above and this wall.
 */
// Draws the vertical dead-space gap labels beside each wall group.
@Composable
private fun VerticalGapOverlay(
    walls: List<ScreenWall>,
    pw: Float,
    refPixelsWide: Int,
    useMetric: Boolean = true
) {
    val gaps = computeVerticalGaps(walls)
    // With no gaps, nothing is composed.
    if (gaps.isEmpty()) return
    val density = LocalDensity.current
    // Maps reference pixels to canvas pixels; for example, pw 600 with refPixelsWide 1920 gives
    // 0.3125.
    val scale = pw / refPixelsWide
    // The font is half of pw, clamped to 6–9 sp, so pw 600 yields 9 sp.
    val fontSize = (pw * 0.5f).coerceIn(6f, 9f).sp

    gaps.forEach { gapInfo ->
        val w = gapInfo.wall
        // Millimetres per pixel; the divisor is kept at least 1 so a wall with zero pixelsWide
        // does not divide by zero.
        val pitch = w.panelWidthMM / w.pixelsWide.coerceAtLeast(1)

        // The tick is a quarter of the scaled wall width, capped at 16; a 200-pixel wall at scale
        // 0.3125 gives 15.6.
        val tickWPx = min(16f, w.pixelWidth * scale * 0.25f)

        // Top gap label — positioned at midpoint above this wall's top edge
        val topY = w.groupPanelRow * scale
        gapInfo.topGapPx?.let { gapPx ->
            val tickCenterX = (w.groupPanelCol + w.pixelWidth / 2f) * scale
            // Halfway between the canvas top and the wall's scaled top edge.
            val labelY = with(density) { (topY / 2f).toDp() }
            // Places the label right of the tick centre, past half the tick width plus 2 pixels.
            val labelX = with(density) { (tickCenterX + tickWPx / 2f + 2f).toDp() }
            // The empty strings are never shown; the object only carries the gap size and pitch to
            // formatGapPhys.
            val gap = DeadSpaceGap("", "", "", "", gapPx, pitch, false)
            val phys = formatGapPhys(gap, useMetric)
            Box(modifier = Modifier.offset(x = labelX, y = labelY - 8.dp)) {
                Text(
                    text = "${gapPx}px\n$phys",
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize = fontSize,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = fontSize * 1.2f
                    ),
                    color = Color.Yellow,
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                        .padding(horizontal = 2.dp, vertical = 1.dp)
                )
            }
        }

        // Above gap label — positioned at midpoint between aboveWall bottom edge
        // and this wall's top edge, at the overlap center column when known.
        gapInfo.aboveGapPx?.let { gapPx ->
            val tickCenterX = (gapInfo.aboveOverlapCenterCol ?: (w.groupPanelCol + w.pixelWidth / 2f)) * scale
            // With topY 100, gap 40 and scale 0.5, the bottom is 80 and the label centres at 90.
            val aboveWallBottomPx = topY - gapPx * scale  // exact pixel bottom of the above-wall
            // Center the label between that bottom edge and this wall's top edge
            val labelY = with(density) { ((aboveWallBottomPx + topY) / 2f).toDp() }
            val labelX = with(density) { (tickCenterX + tickWPx / 2f + 2f).toDp() }
            // Same formatting as the top label.
            val gap = DeadSpaceGap("", "", "", "", gapPx, pitch, false)
            val phys = formatGapPhys(gap, useMetric)
            Box(modifier = Modifier.offset(x = labelX, y = labelY - 8.dp)) {
                Text(
                    text = "${gapPx}px\n$phys",
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize = fontSize,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = fontSize * 1.2f
                    ),
                    color = Color.Yellow,
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                        .padding(horizontal = 2.dp, vertical = 1.dp)
                )
            }
        }
    }
}

/*
 * Draws the overlays of a group layout canvas and builds its tile list: a faint dashed grid with
 * one cell per panel, dashed processor-zone dividers with P-number labels, and per-wall coordinate
 * labels. The drawing helpers are DrawScope extensions that turn wall pixel coordinates into
 * canvas units by multiplying by panelW / refPixelsWide. The zone overlay reads its processor
 * type, mirror flag and group id from the first active wall, and takes zone bounds from
 * WiringAutoRouter. buildCanvasTiles turns the output of canvasRemapTiles into CanvasTile values.
 */
// ── Drawing helpers ───────────────────────────────────────────────────────────

private fun DrawScope.drawBackgroundGrid(panelW: Float) {
    // A width of 4 or less draws nothing, which also keeps the divisions below away from zero or
    // negative widths.
    if (panelW <= 4f) return
    val color = Color.White.copy(alpha = 0.06f)
    val dash  = PathEffect.dashPathEffect(floatArrayOf(3f, 3f), 0f)
    // One extra column and row beyond the ceiling, iterated inclusively, carries lines past the
    // far edges; width 100 with panelW 30 gives cols 5 and lines from 0 to 150.
    val cols  = ceil(size.width  / panelW).toInt() + 1
    val rows  = ceil(size.height / panelW).toInt() + 1
    for (c in 0..cols) drawLine(color, Offset(c * panelW, 0f), Offset(c * panelW, size.height), 0.5f, pathEffect = dash)
    for (r in 0..rows) drawLine(color, Offset(0f, r * panelW), Offset(size.width, r * panelW), 0.5f, pathEffect = dash)
}

private fun DrawScope.drawGroupProcessorZones(
    active: List<ScreenWall>, refPixelsWide: Int,
    panelW: Float, measurer: TextMeasurer, accent: Color = Color.Yellow
) {
    // An empty list or a single wall has no split to show.
    if (active.size <= 1) return

    // Mirror-mode groups skip the processor zone split.
    if (active.first().groupMirrorMode) return

    // Walls with no group id draw no zones, and a group needing at most one base processor is left
    // undivided.
    val groupID        = active.first().processorGroupID ?: return
    val pg             = ProcessorGroup(groupID, active)
    if (pg.baseProcessorCount <= 1) return

    // Canvas height in pixels is the largest groupPanelRow plus pixelHeight among the walls.
    val canvasPixelH = active.maxOfOrNull { it.groupPanelRow + it.pixelHeight } ?: return
    if (canvasPixelH <= 0) return

    val proc    = active.first().processorType
    val maxPH   = proc.maxPixelHeight
    // Bands of maxPixelHeight stack vertically; canvasPixelH 2500 with maxPH 1080 gives 3 bands
    // and horizontal dividers at 1080 and 2160 pixels.
    val hZones  = ceil(canvasPixelH.toDouble() / maxPH).toInt()

    // Dashed divider lines in the accent colour; labels are drawn more transparent.
    val dashColor = accent.copy(alpha = 0.9f)
    val dash      = PathEffect.dashPathEffect(floatArrayOf(6f, 4f), 0f)
    val lw        = 2.5f

    val zones = WiringAutoRouter.processorZonesPhysical(active)
    if (zones.isEmpty()) return
    // A panel's refPixelsWide pixels span panelW canvas units.
    val scale = panelW / refPixelsWide

    // Vertical divider — one line per boundary at the midpoint between adjacent zones.
    for (i in 0 until zones.size - 1) {
        // A divider sits midway between one zone's right edge and the next zone's left edge; maxX
        // 1919 and minX 1920 put it at 1919.5 times scale.
        val x = (zones[i].maxX + zones[i + 1].minX) / 2f * scale
        drawLine(dashColor, Offset(x, 0f), Offset(x, size.height), lw, pathEffect = dash)
    }
    for (row in 1 until hZones) {
        val y = row.toFloat() * maxPH * scale
        drawLine(dashColor, Offset(0f, y), Offset(size.width, y), lw, pathEffect = dash)
    }

    // Each zone label at its own zone's X, repeated for every horizontal zone row.
    val fs    = panelW.coerceIn(9f, 14f)
    val style = TextStyle(color = accent.copy(alpha = 0.7f), fontSize = fs.sp, fontFamily = FontFamily.Monospace)
    for (row in 0 until hZones.coerceAtLeast(1)) {
        zones.forEachIndexed { idx, zone ->
            val xZ = zone.minX * scale
            val yZ = row.toFloat() * maxPH * scale
            // With one band, a label shows the zone's own processorIndex. With several bands,
            // labels count row by row, so with 3 zones, band 1 and zone 0 read P4.
            val pNum = if (hZones <= 1) zone.processorIndex + 1
                       else {
                           // hZones>1: processors are numbered row by row across the zones.
                           row * zones.size + idx + 1
                       }
            val lr = measurer.measure("P$pNum", style)
            drawText(lr, topLeft = Offset(xZ + 4f, yZ + 4f))
        }
    }
}

/**
 * Outlines one processor group's zone with a dashed accent rectangle and labels it with the
 * group's processor and output count, in the dash and label style of drawGroupProcessorZones.
 */
private fun DrawScope.drawProcessorGroupZone(
    zoneX: Float, zoneY: Float, zoneW: Float, zoneH: Float,
    wall: ScreenWall, pw: Float, outputs: Int,
    textMeasurer: TextMeasurer, accentDefault: Color,
) {
    val dash = PathEffect.dashPathEffect(floatArrayOf(6f, 4f), 0f)
    drawRect(accentDefault.copy(alpha = 0.9f), Offset(zoneX, zoneY), Size(zoneW, zoneH), style = Stroke(width = 2.5f, pathEffect = dash))
    val style = TextStyle(color = accentDefault.copy(alpha = 0.7f), fontSize = pw.coerceIn(9f, 14f).sp, fontFamily = FontFamily.Monospace)
    drawText(textMeasurer.measure("${wall.processorType.shortName} · $outputs out", style), topLeft = Offset(zoneX + 4f, zoneY + 4f))
}

/**
 * Draws the coordinate labels of the given walls; a single-raster group is
 * labelled only once.
 */
private fun DrawScope.drawScreenCoords(
    active: List<ScreenWall>,
    refPixelsWide: Int,
    panelW: Float,
    measurer: TextMeasurer
) {
    val labelColor = Color.White.copy(alpha = 0.92f)
    // The font is 45% of the panel width, clamped to 8–12 sp, so panelW 20 gives 9 sp.
    val fs = (panelW * 0.45f).coerceIn(8f, 12f)
    val style = TextStyle(
        color = labelColor,
        fontSize = fs.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace
    )
    val pad = 3f   // px inset for the labels

    // Single-raster groups are labelled once per group; other walls are
    // labelled individually.
    val seenSingleRasterGroups = mutableSetOf<UUID>()
    for (w in active) {
        if (w.isSingleRasterGroup) {
            // The key is the group id, or the wall's own id if it has none. A failed add means the
            // group is already labelled, so the wall is skipped.
            val gid = w.processorGroupID ?: w.id
            if (!seenSingleRasterGroups.add(gid)) continue
        }
        drawScreenCoordLabel(refPixelsWide, panelW, measurer, style, pad, w)
    }
}

// ── Canvas tile builder ───────────────────────────────────────────────────────

private fun buildCanvasTiles(walls: List<ScreenWall>, allWalls: List<ScreenWall>): List<CanvasTile> =
    canvasRemapTiles(walls, allWalls).map { t ->
        CanvasTile(
            t.key,
            t.wallId,
            t.sourceWall,
            t.canvasX,
            t.canvasY,
            t.displayPanels,
            t.label,
            t.isPart2,
            t.displayRows,
            t.sourceStartCol,
            t.sourceStartRow,
            t.sourceWall.cornerTiles.filterTo(mutableSetOf()) { t.holdsCorner(it.isLeft, it.isTop) },
            t.sourceWall.triangleTiles.filterTo(mutableSetOf()) { t.holdsCorner(it.isLeft, it.isTop) },
            t.sourceWall.bigTriangleTiles.filterTo(mutableSetOf()) { t.holdsCorner(it.isLeft, it.isTop) },
            t.displayColorIndex,
            t.firstRowHalf,
            t.lastRowHalf
        )
    }

/*
 * Lays out the walls of a screen group on a canvas: it computes snapped drop positions, wires tap
 * and drag input per wall, and draws markers over horizontal dead space between walls. Positions
 * are group pixels held in each wall's groupPanelCol and groupPanelRow; drawing scales them by pw
 * / refPixelsWide. wallGestures sends taps to the click callback and each drag to
 * PointerInputScope.wallGestures, passing it the caller's MutableState holders for drag offsets and the
 * dragged id. snapped is a pure function of the walls it is given.
 */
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
    frozenPw: MutableState<Float?>,
    frozenCW: MutableState<Float?>,
    frozenCH: MutableState<Float?>,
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
        wallGestures(
                pwRef = pwRef,
                cWRef = cWRef,
                cHRef = cHRef,
                draggedWall = w,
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

/*
 * Supplies the graphicsLayer and draw helpers for a wall's group canvas: a perspective tilt for
 * previz views, plus pan translations for the SMPTE, logo and pill overlays. Each overlay keeps a
 * committed pan and scale, and in-progress deltas, in Compose MutableState. The reset helpers
 * clear those states and then write matching zeroed fields into the wall through
 * ProjectStore.transformWall, so the screen and the stored wall agree. The private extension
 * properties at the end only rename MutableState.value so each reset line names the overlay field
 * it clears.
 */
/** Previz tilt for floor / ceiling / angled views; upright stays flat. */
private fun GraphicsLayerScope.applyPrevizTilt(orientation: PrevizOrientation) {
    // This is set before the branch, so every tilted case shares one perspective depth. Scaling by
    // density keeps the foreshortening similar across screen densities.
    cameraDistance = 10f * density
    when (orientation) {
        PrevizOrientation.UPRIGHT -> Unit
        PrevizOrientation.FLOOR -> {
            // The pivot sits on one edge, so that edge stays in place while the opposite edge tips
            // away. Ceiling and the angled views mirror this with the other edge and the opposite
            // sign.
            transformOrigin = TransformOrigin(0.5f, 0f)
            rotationX = 62f
        }
        PrevizOrientation.CEILING -> {
            transformOrigin = TransformOrigin(0.5f, 1f)
            rotationX = -62f
        }
        PrevizOrientation.ANGLED_LEFT -> {
            transformOrigin = TransformOrigin(1f, 0.5f)
            rotationY = 58f
        }
        PrevizOrientation.ANGLED_RIGHT -> {
            transformOrigin = TransformOrigin(0f, 0.5f)
            rotationY = -58f
        }
    }
}

/** SMPTE layer offset: translates the overlay by its pan. */
private fun GraphicsLayerScope.applySmpteOffset(smpteOX: Float, smpteOY: Float) {
    // The pan passed in is applied as-is in pixels, with no clamping here.
    translationX = smpteOX
    translationY = smpteOY
}

/** Draws the group SMPTE pattern at the live overlay scale and cluster module size. */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawSmpteCanvas(
    smpteScaleLive: Float,
    clusterModule: Float,
) {
    // This only forwards the live overlay scale and the cluster module to the shared pattern
    // drawer.
    drawGroupSmpte(smpteScaleLive, clusterModule)
}

/** Reset only the SMPTE: zero its committed pan + scale and all SMPTE deltas. */
private fun ProjectStore.resetSmpte(
    wallId: String,
    smpteCommittedFX: MutableState<Double>, smpteCommittedFY: MutableState<Double>,
    smpteDeltaX: MutableState<Float>, smpteDeltaY: MutableState<Float>,
    smpteCommittedScale: MutableState<Double>, smpteScaleDelta: MutableState<Float>,
) {
    // The local states are cleared first, so the overlay redraws at rest at once. Scale returns to
    // 1.0 and every delta to 0.
    smpteCommittedFX.smpteCommittedFX = 0.0; smpteCommittedFY.smpteCommittedFY = 0.0
    smpteDeltaX.smpteDeltaX = 0f; smpteDeltaY.smpteDeltaY = 0f
    smpteCommittedScale.smpteCommittedScale = 1.0; smpteScaleDelta.smpteScaleDelta = 0f
    // Only the three SMPTE fields change. The copy carries the logo and pill fields in the wall
    // over unchanged.
    transformWall(wallId) { it.copy(smpteOffsetFX = 0.0, smpteOffsetFY = 0.0, smpteScale = 1.0) }
}

/** Logo layer offset: translates the overlay by its pan. */
private fun GraphicsLayerScope.applyLogoOffset(logoOX: Float, logoOY: Float) {
    translationX = logoOX
    translationY = logoOY
}

/** Reset only the LOGO: zero its committed free pan + scale and all logo deltas. The SMPTE and pill
 *  have independent committed offsets/scales and are untouched. */
private fun ProjectStore.resetLogo(
    wallId: String,
    logoCommittedFX: MutableState<Double>, logoCommittedFY: MutableState<Double>,
    logoDeltaX: MutableState<Float>, logoDeltaY: MutableState<Float>,
    logoCommittedScale: MutableState<Double>, logoScaleDelta: MutableState<Float>,
) {
    // This mirrors resetSmpte with the logo fields. For example, a logo scaled to 1.8 and panned
    // returns to scale 1.0 at offset 0,0, both locally and in the stored wall.
    logoCommittedFX.logoCommittedFX = 0.0; logoCommittedFY.logoCommittedFY = 0.0
    logoDeltaX.logoDeltaX = 0f; logoDeltaY.logoDeltaY = 0f
    logoCommittedScale.logoCommittedScale = 1.0; logoScaleDelta.logoScaleDelta = 0f
    transformWall(wallId) { it.copy(logoOffsetFX = 0.0, logoOffsetFY = 0.0, logoScale = 1.0) }
}

/** Pill layer offset: translates the pill by its pan. */
private fun GraphicsLayerScope.applyPillOffset(pillOX: Float, pillOY: Float) {
    // As with the other overlays, the pill pan is applied as a pixel translation on its own layer,
    // independent of the SMPTE and logo layers.
    translationX = pillOX
    translationY = pillOY
}

/**
 * This is a plain alias for value, so reads and writes go straight to the state and trigger
 * recomposition as usual. The name does not bind it to one state object: any MutableState<Double>
 * accepts it.
 */
private var MutableState<Double>.logoCommittedFX: Double
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Double>.logoCommittedFY: Double
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Float>.logoDeltaX: Float
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Float>.logoDeltaY: Float
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Double>.logoCommittedScale: Double
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Float>.logoScaleDelta: Float
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Double>.smpteCommittedFX: Double
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Double>.smpteCommittedFY: Double
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Float>.smpteDeltaX: Float
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Float>.smpteDeltaY: Float
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Double>.smpteCommittedScale: Double
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Float>.smpteScaleDelta: Float
    get() = value
    set(newValue) { value = newValue }

/**
 * The pill aliases follow the same pattern: one each for the committed pan axes, the delta axes,
 * the committed scale and the scale delta.
 */
private var MutableState<Double>.pillCommittedFX: Double
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Double>.pillCommittedFY: Double
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Float>.pillDeltaX: Float
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Float>.pillDeltaY: Float
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Double>.pillCommittedScale: Double
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Float>.pillScaleDelta: Float
    get() = value
    set(newValue) { value = newValue }

/**
 * Render-only tile placed on the canvas for a source wall.
 * Carries part-1/part-2 labels, sub-regions of the source wall,
 * and per-tile geometry overrides that default to the wall's own.
 */
private data class CanvasTile(
    val key: String,
    val wallId: UUID,
    val sourceWall: ScreenWall,
    val canvasX: Int,
    val canvasY: Int,
    val displayPanels: Int,
    val label: String,
    val isPart2: Boolean,
    val displayRows: Int = sourceWall.heightRows,
    val sourceStartCol: Int = 0,
    val sourceStartRow: Int = 0,
    val cornerTiles: Set<CornerPosition> = sourceWall.cornerTiles,
    val triangleTiles: Set<TrianglePosition> = sourceWall.triangleTiles,
    val bigTriangleTiles: Set<BigTrianglePosition> = sourceWall.bigTriangleTiles,
    val colorIndex: Int = sourceWall.colorIndex,
    val firstRowHalf: Boolean = sourceWall.firstRowHalf,
    val lastRowHalf: Boolean = sourceWall.lastRowHalf,
)

/*
 * Measures and draws the empty vertical space above each screen wall in a group layout.
 * computeVerticalGaps works in panel pixels and picks, for each wall, either the gap down from the
 * top edge or the gap below the nearest wall above, then removes duplicates. drawVerticalGapLines
 * scales those values to canvas units and draws capped yellow dimension lines.
 */
/**
 * Finds, for each wall, the vertical gap either to the top edge or to the nearest
 * horizontally overlapping wall above it. Gaps are grouped by processor group ID
 * (or wall ID when there is none) together with both gap lengths, and the leftmost
 * wall of each group is kept.
 */
private fun computeVerticalGaps(walls: List<ScreenWall>): List<VerticalGapInfo> =
    walls.mapNotNull { w ->
        val wL = w.groupPanelCol
        val wR = wL + w.pixelWidth

        // A candidate must overlap w horizontally and end at or above w's top row. Spans are
        // half-open, so walls that only touch at an edge do not count.
        val above = walls.filter { o ->
            o.id != w.id &&
                o.groupPanelCol < wR &&
                wL < o.groupPanelCol + o.pixelWidth &&
                o.groupPanelRow + o.pixelHeight <= w.groupPanelRow
        }
        // Prefer the widest horizontal overlap, then the lowest bottom edge.
        val chosenAbove = above.maxWithOrNull(
            compareBy<ScreenWall>(
                { minOf(wR, it.groupPanelCol + it.pixelWidth) - maxOf(wL, it.groupPanelCol) },
                { it.groupPanelRow + it.pixelHeight },
            ),
        )

        // w's row is its distance from the top edge, which is used only when no wall sits above.
        val topGapPx = w.groupPanelRow
        if (chosenAbove != null) {
            val aboveGap = topGapPx - (chosenAbove.groupPanelRow + chosenAbove.pixelHeight)
            // A wall flush against the one above, with a gap of 0, gets no line, and the top-edge
            // gap is then not reported. Example: w at row 100 below a wall covering rows 40..80
            // gives aboveGap 20.
            if (aboveGap > 0) {
                // Midpoint of the shared column span, e.g. w cols 0..100 under a wall at cols
                // 60..200 gives 80.
                val overlapCenter = (
                    maxOf(wL, chosenAbove.groupPanelCol) +
                        minOf(wR, chosenAbove.groupPanelCol + chosenAbove.pixelWidth)
                    ) / 2f
                VerticalGapInfo(w, null, aboveGap, overlapCenter)
            } else {
                null
            }
        } else if (topGapPx > 0) {
            VerticalGapInfo(w, topGapPx, null)
        } else {
            null
        }
    }
        .groupBy { info ->
            info.wall.processorGroupID?.let { gid ->
                listOf(gid, info.topGapPx, info.aboveGapPx)
            } ?: listOf(info.wall.id, info.topGapPx, info.aboveGapPx)
        }
        .values
        .map { group -> group.minBy { it.wall.groupPanelCol } }

private fun DrawScope.drawVerticalGapLines(
    active: List<ScreenWall>,
    refPixelsWide: Int,
    pw: Float,
) {
    val gaps = computeVerticalGaps(active)
    if (gaps.isEmpty()) return
    // Converts panel pixels to canvas units so that refPixelsWide maps onto pw.
    val scale = pw / refPixelsWide
    val color = Color(0xFFFFEB3B.toInt()).copy(alpha = 0.7f)

    for (info in gaps) {
        val w = info.wall
        val topY = w.groupPanelRow * scale
        // Each cap is a quarter of the wall's scaled width but at most 16 units, so a 40-unit-wide
        // wall gets a 10-unit cap.
        val capHalf = minOf(16f, w.pixelWidth * scale * 0.25f) / 2f

        info.topGapPx?.let {
            val x = (w.groupPanelCol + w.pixelWidth / 2f) * scale
            drawLine(color, Offset(x, 0f), Offset(x, topY), 1.2f)
            drawLine(color, Offset(x - capHalf, 0f), Offset(x + capHalf, 0f), 1.2f)
            drawLine(color, Offset(x - capHalf, topY), Offset(x + capHalf, topY), 1.2f)
        }

        info.aboveGapPx?.let { gapPx ->
            val aboveCenterCol = info.aboveOverlapCenterCol
                ?: (w.groupPanelCol + w.pixelWidth / 2f)
            val x = aboveCenterCol * scale
            // Canvas y grows downward, so the bottom of the wall above lies gapPx * scale above
            // w's top.
            val aboveBottomY = topY - gapPx * scale
            drawLine(color, Offset(x, aboveBottomY), Offset(x, topY), 1.2f)
            drawLine(color, Offset(x - capHalf, aboveBottomY), Offset(x + capHalf, aboveBottomY), 1.2f)
            drawLine(color, Offset(x - capHalf, topY), Offset(x + capHalf, topY), 1.2f)
        }
    }
}

/*
 * Drawing and state helpers for a canvas that lays out screen walls. Wall pixel values become
 * canvas units through one scale, value / refPixelsWide * pw, applied to both axes. The draw
 * helpers are layered: the grid goes first, then the size-override outline, then the gap lines.
 * Separate drawing helpers cover zones, coordinates and guide axes. The SMPTE and logo overlays
 * each keep a committed offset and scale plus a live drag delta; graphics-layer helpers move them,
 * and reset helpers put them back to the origin at scale 1 and notify the callbacks. Label helpers
 * choose between a group label and a screen name, depending on the layout mode.
 */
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
private fun tileLabelFor(producerMode: Boolean, allWalls: List<ScreenWall>, w: ScreenWall): String =
    if (!producerMode) screenDisplayName(w, allWalls)
    else w.processorGroupID?.let { gid ->
        groupLabel(allWalls.filter { it.processorGroupID == gid }, allWalls)
    } ?: screenDisplayName(w, allWalls)

/** Effective panel column for this layout mode. */
internal fun effCol(producerMode: Boolean, w: ScreenWall) =
    if (producerMode && w.producerPositionInitialized) w.producerPanelCol else w.groupPanelCol

/** Effective panel row for this layout mode. */
internal fun effRow(producerMode: Boolean, w: ScreenWall) =
    if (producerMode && w.producerPositionInitialized) w.producerPanelRow else w.groupPanelRow

/** Copy with effective position set to (col, row) in the active layout mode. */
internal fun withEffPos(producerMode: Boolean, w: ScreenWall, col: Int, row: Int) =
    if (producerMode) w.copy(producerPanelCol = col, producerPanelRow = row, producerPositionInitialized = true)
    else w.copy(groupPanelCol = col, groupPanelRow = row)

/** Layout unit this wall belongs to in the active mode (processor group in group mode,
 *  subgroup-else-group in producer mode), or null if ungrouped. */
internal fun unitKey(producerMode: Boolean, w: ScreenWall): String? =
    if (producerMode) (w.subgroupID?.let { "s:$it" } ?: w.processorGroupID?.let { "g:$it" })
    else w.processorGroupID?.toString()

/*
 * Works out the dp geometry of a group layout canvas: how wide one reference panel is drawn, how
 * large the scrollable canvas is, where each wall sits while a drag is in progress, and how far
 * snapping reaches. computedPanelW turns wall or tile pixel extents into a panel width `pw`. The
 * other functions then scale raster pixels by `pw / refPixelsWide`. The sizing functions share one
 * order of modes: virtual canvas, then physical override, then canvas remap, then auto. The drag
 * offsets come from `MutableState` values, so results change as those states change.
 */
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
        val r = w.outputRect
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

// Draws the wall's "(col, row)" position on a translucent rounded backdrop at its top-left corner.
private fun DrawScope.drawScreenCoordLabel(
    refPixelsWide: Int,
    panelW: Float,
    measurer: TextMeasurer,
    style: TextStyle,
    pad: Float,
    w: ScreenWall
) {
    // Both axes use the same panelW/refPixelsWide factor, so grid pixels stay square. Col 960 with
    // refPixelsWide 1920 and panelW 800 gives 400. refPixelsWide must be nonzero, or the position
    // becomes infinite or NaN.
    val posX = w.groupPanelCol.toFloat() / refPixelsWide * panelW
    val posY = w.groupPanelRow.toFloat() / refPixelsWide * panelW
    // The text is measured first because the backdrop's size depends on it.
    val layout: TextLayoutResult = measurer.measure("(${w.groupPanelCol}, ${w.groupPanelRow})", style)
    // The backdrop is drawn before the text so it sits underneath, and it extends pad beyond the
    // text on every side.
    drawRoundRect(
        color = Color.Black.copy(alpha = 0.65f),
        topLeft = Offset(posX + 4f - pad, posY + 4f - pad),
        size = Size(layout.size.width + pad * 2, layout.size.height + pad * 2),
        cornerRadius = CornerRadius(3f, 3f),
    )
    // This 4px inset matches the backdrop's origin plus pad.
    drawText(layout, topLeft = Offset(posX + 4f, posY + 4f))
}
