/*
 * Renders a scrollable preview of screen walls placed in one shared raw-pixel raster, and stacks
 * these layers in order: gap background, wall or split-canvas tiles, processor zones, gap
 * overlays, guide lines, SMPTE and logo overlays, name pills, and coordinate labels. Every raw
 * coordinate becomes screen pixels by dividing by the first wall's pixelsWide and multiplying by
 * pw. Wall drags go through groupLayoutCanvasWallGestures, which writes the remembered drag state;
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
            groupPanelCol = groupLayoutCanvasEffCol(producerMode, w),
            groupPanelRow = groupLayoutCanvasEffRow(producerMode, w)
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
    // groupLayoutCanvasUnitKey equals it moves together with draggingId.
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
    // pointerInput(Unit) below never restarts its block, so callbacks are read through these
    // updated-state holders to always reach the latest lambdas.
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
        .filter { it.isSingleRasterGroup() }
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
    val pw = frozenPw.value ?: groupLayoutCanvasComputedPanelW(
        virtualCanvasW, virtualCanvasH,
        containerWidth, refPixelsWide, containerHeight, zoomLevel,
        active, overrideW, overrideRasterRight, overrideRasterBottom,
        canvasRemapActive, canvasTiles
    )
    // Canvas width in screen pixels, converted to dp at layout; frozen during a drag so the canvas
    // does not grow or shrink as walls move.
    val cW = frozenCW.value ?: groupLayoutCanvasCanvasWidthDp(
        virtualCanvasW, containerWidth, refPixelsWide, overrideW, overrideRasterRight,
        canvasRemapActive, canvasTiles, active, pw
    )
    val cH = frozenCH.value ?: groupLayoutCanvasCanvasHeightDp(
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
        if (gidStr != null) active.filter { groupLayoutCanvasUnitKey(producerMode, it) == gidStr }.map { it.id }.toSet()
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
                onDraw = { drawGapRaster(pw, overrideW, overrideH, primaryWall, refPixelsWide, showGapSpacing, activeForOverlay) }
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
                        panelsWide = tile.displayPanels,
                        heightPanels = tile.displayRows,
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
                    val tileH = tilePW * renderWall.panelAspect.toFloat() * renderWall.heightPanels
                    // The tile moves with the drag when its source wall, or the unit it belongs to, is dragged.
                    val tileIsDragging = draggingId.value == tile.sourceWall.id ||
                        (draggingGroupIdStr.value != null && groupLayoutCanvasUnitKey(producerMode, tile.sourceWall) == draggingGroupIdStr.value)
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
                            .then(if (!interactive) Modifier else groupLayoutCanvasWallGestures(
                                Modifier,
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
                            pw = tilePW,
                            isDragging = false,
                            canvasActive = active,
                            startRow = tile.sourceStartRow,
                            startCol = tile.sourceStartCol,
                            showPanelLabels = showPanelLabels,
                            simplified = simplifiedPanels,
                            customColors = customColors
                        )
                        // The tile label is sized from the canvas pw, not from the tile's own
                        // tilePW.
                        if (showTitles) {
                            TileLabel(
                                text = tile.label,
                                pw = pw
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
                    val tileH = tilePW * w.panelAspect.toFloat() * w.heightPanels
                    // The wall is dragged directly or as a member of the dragged unit.
                    val isDraggingTile = draggingId.value == w.id ||
                        (draggingGroupIdStr.value != null && groupLayoutCanvasUnitKey(producerMode, w) == draggingGroupIdStr.value)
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
                    val tileX = groupLayoutCanvasTileX(refPixelsWide, pw, draggingId, draggingGroupIdStr, producerMode, dragCanvasDX, w)
                    val tileY = groupLayoutCanvasTileY(refPixelsWide, pw, draggingId, draggingGroupIdStr, producerMode, dragCanvasDY, w)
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
                            .then(if (!interactive) Modifier else groupLayoutCanvasWallGestures(
                                Modifier,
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
                                    pw = tilePW,
                                    isDragging = false,
                                    canvasActive = active,
                                    showPanelLabels = showPanelLabels,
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
                            val maxPanelRowExcl = groupTiles.maxOf { it.groupPanelRow + it.heightPanels }
                            val minScreenY = (0 - minPanelRow).toFloat() / refPixelsWide * pw
                            val maxScreenY = (maxPanelRowExcl - minPanelRow).toFloat() / refPixelsWide * pw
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
                activeWalls = activeForOverlay,
                pw = pw,
                refPixelsWide = refPixelsWide,
                useMetric = useMetric
            )
        }

        // Vertical gap arrows.
        if (showGapSpacing && activeForOverlay.isNotEmpty()) {
            VerticalGapOverlay(
                activeWalls = activeForOverlay,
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
            primaryWall.pixelsWide,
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
                        .pointerInput(Unit) {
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
                                    val newFX = (smpteCommittedFX.value + smpteDeltaX.value / cW).coerceIn(-1.0, 1.0)
                                    val newFY = (smpteCommittedFY.value + smpteDeltaY.value / cH).coerceIn(-1.0, 1.0)
                                    smpteCommittedFX.value = newFX
                                    smpteCommittedFY.value = newFY
                                    onSmpteRef.value?.invoke(newFX, newFY)
                                    // Deltas are cleared after the new fraction is stored;
                                    // otherwise the move would be counted twice in the position.
                                    smpteDeltaX.value = 0f
                                    smpteDeltaY.value = 0f
                                },
                                { d -> smpteScaleDelta.value += d / cW },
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
                                .pointerInput(Unit) {
                                    detectMoveOrResize(
                                        { dx, dy ->
                                            logoDeltaX.value += dx
                                            logoDeltaY.value += dy
                                        },
                                        {
                                            // The logo's range is narrower than the pill's.
                                            // Example: X 0.3 + 200 / 800 = 0.55, clamped to 0.45;
                                            // Y may run from -0.25 up to 0.75.
                                            val newFX = (logoCommittedFX.value + logoDeltaX.value / cW).coerceIn(-0.45, 0.45)
                                            val newFY = (logoCommittedFY.value + logoDeltaY.value / cH).coerceIn(-0.25, 0.75)
                                            logoCommittedFX.value = newFX
                                            logoCommittedFY.value = newFY
                                            onLogoRef.value?.invoke(newFX, newFY)
                                            logoDeltaX.value = 0f
                                            logoDeltaY.value = 0f
                                        },
                                        { d -> logoScaleDelta.value += d / cW },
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
                if (w.isSingleRasterGroup()) return@forEach

                // Same size and position math as the wall tiles, so each pill sits exactly over
                // its wall, including during a drag.
                val tilePW = pw * w.pixelsWide / refPixelsWide
                val tileW = tilePW * w.widthPanels * w.effectivePanelWidthRatio.toFloat()
                val tileH = tilePW * w.panelAspect.toFloat() * w.heightPanels
                val tileX = groupLayoutCanvasTileX(refPixelsWide, pw, draggingId, draggingGroupIdStr, producerMode, dragCanvasDX, w)
                val tileY = groupLayoutCanvasTileY(refPixelsWide, pw, draggingId, draggingGroupIdStr, producerMode, dragCanvasDY, w)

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
                            groupLayoutCanvasTileLabelFor(producerMode, allWalls, w),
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
                    groupLayoutCanvasVisibleBox(pw, refPixelsWide, producerMode, draggingId, draggingGroupIdStr, dragCanvasDX, dragCanvasDY, w)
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
                val gMinX = eligible.minOf { groupLayoutCanvasVisibleBox(pw, refPixelsWide, producerMode, draggingId, draggingGroupIdStr, dragCanvasDX, dragCanvasDY, it)[0] }
                val gMinY = eligible.minOf { groupLayoutCanvasVisibleBox(pw, refPixelsWide, producerMode, draggingId, draggingGroupIdStr, dragCanvasDX, dragCanvasDY, it)[1] }
                val gMaxX = eligible.maxOf { groupLayoutCanvasVisibleBox(pw, refPixelsWide, producerMode, draggingId, draggingGroupIdStr, dragCanvasDX, dragCanvasDY, it).let { b -> b[0] + b[2] } }
                val gMaxY = eligible.maxOf { groupLayoutCanvasVisibleBox(pw, refPixelsWide, producerMode, draggingId, draggingGroupIdStr, dragCanvasDX, dragCanvasDY, it).let { b -> b[1] + b[3] } }
                if (producerMode) {
                    Box(
                        modifier = Modifier
                            .offset(x = with(density) { gMinX.toDp() }, y = with(density) { gMinY.toDp() })
                            .width(with(density) { (gMaxX - gMinX).toDp() })
                            .height(with(density) { (gMaxY - gMinY).toDp() }),
                        contentAlignment = Alignment.TopStart
                    ) {
                        TileLabel(
                            groupLayoutCanvasTileLabelFor(producerMode, allWalls, pw0),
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
                onDraw = { drawCoords(active, refPixelsWide, pw, textMeasurer) }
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
