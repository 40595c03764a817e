package com.lorlanix.ui.screen

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.localOutputRaster
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.fixtureCornersAt
import com.lorlanix.models.activeFixtures
import com.lorlanix.models.panelNumberLabel
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import com.lorlanix.models.BigTrianglePosition
import com.lorlanix.models.TrianglePosition
import com.lorlanix.models.bigTriangleSpots
import com.lorlanix.models.cornerSpots
import com.lorlanix.models.triangleSpots
import androidx.compose.foundation.Canvas
import androidx.compose.ui.graphics.PathEffect
import com.lorlanix.models.CurveMode
import kotlin.math.PI
import kotlin.math.sin
import androidx.compose.ui.graphics.Brush
import com.lorlanix.models.TileCell
import com.lorlanix.models.hasTileGaps
import com.lorlanix.models.tileGaps
import com.lorlanix.models.isHalfTileCell
import com.lorlanix.models.isStructuralTileRow
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Density
import com.lorlanix.models.hasCanvasOverride

// Fill colour per wall: picked from a fixed palette by colour index.
// There is one palette for the light theme and one for the dark theme:
// mid-saturation fills on light, deep muted fills on dark.
private val wallPaletteLight: List<Color> = listOf(
    Color(87, 117, 163),
    Color(79, 143, 102),
    Color(128, 92, 163),
    Color(158, 87, 87),
    Color(168, 122, 71),
    Color(71, 140, 148),
    Color(163, 148, 71),
    Color(168, 102, 140),
)

private val wallPaletteDark: List<Color> = listOf(
    Color(43, 66, 112),
    Color(36, 87, 56),
    Color(71, 43, 107),
    Color(102, 41, 41),
    Color(107, 71, 26),
    Color(31, 87, 99),
    Color(102, 92, 26),
    Color(107, 51, 87),
)

/**
 * Index wraps around the palette: 10 maps to entry 2. Expects a non-negative index.
 */
private fun wallLightColor(colorIndex: Int): Color =
    wallPaletteLight[colorIndex % wallPaletteLight.size]

private fun wallDarkColor(colorIndex: Int): Color =
    wallPaletteDark[colorIndex % wallPaletteDark.size]

/**
 * Detects drag gestures on a wall tile.
 *
 * - Normal drag: moves the wall in real time.
 * - Cmd / Ctrl + drag (desktop): resize — the average of the horizontal and
 *   vertical cursor movement is reported as the resize delta.
 *
 * When [allowResize] is false, Cmd/Ctrl-drag moves instead of resizing.
 */
suspend fun PointerInputScope.detectMoveOrResize(
    onMoveDelta: (Float, Float) -> Unit,
    onMoveEnd: () -> Unit,
    onResizeDelta: (Float) -> Unit,
    onResizeEnd: () -> Unit,
    allowResize: Boolean = true,
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // Modifiers are read once at press time; pressing or releasing Cmd/Ctrl mid-drag does not
        // switch mode.
        val isResize = allowResize &&
            (currentEvent.keyboardModifiers.isMetaPressed ||
                currentEvent.keyboardModifiers.isCtrlPressed)
        drag(down.id) { change ->
            val delta = change.position - change.previousPosition
            if (isResize) {
                // Average of both axes.
                onResizeDelta((delta.x + delta.y) / 2f)
            } else {
                onMoveDelta(delta.x, delta.y)
            }
            // Consuming each change keeps enclosing detectors from acting on the same drag.
            change.consume()
        }
        // Runs once per gesture, also when drag ends by cancellation rather than a pointer lift,
        // so the end callback always pairs with the mode chosen at press.
        if (isResize) onResizeEnd() else onMoveEnd()
    }
}

// ScreenGridView lays out the wall grid and keeps the committed offsets, scales and
// drag deltas for the pill, logo and SMPTE overlays.
@Composable
fun ScreenGridView(
    wall: ScreenWall,
    panelW: Float,
    modifier: Modifier = Modifier,
    groupWalls: List<ScreenWall> = emptyList(),
    sourceRowOffset: Int = 0,
    sourceColOffset: Int = 0,
    showProcessorZones: Boolean = false,
    shadeOutsideCanvas: Boolean = false,
    showDisabledTiles: Boolean = false,
    showTitle: Boolean = false,
    titleOverride: String? = null,   // overrides the pill text
    showLabels: Boolean = true,
    simplified: Boolean = false,     // compact overlays
    showGuideLines: Boolean = true,  // show faint between-tile guide lines
    showSmpte: Boolean = false,
    logoImageBitmap: ImageBitmap? = null,
    customColors: List<Int> = emptyList(),
    onPillOffsetChange: ((Double, Double) -> Unit)? = null,
    onLogoOffsetChange: ((Double, Double) -> Unit)? = null,
    onSmpteOffsetChange: ((Double, Double) -> Unit)? = null,
    onPillScaleChange: ((Double) -> Unit)? = null,
    onLogoScaleChange: ((Double) -> Unit)? = null,
    onSmpteScaleChange: ((Double) -> Unit)? = null,
    allowOverlayResize: Boolean = false,
    // When false, the per-screen manual output-canvas crop is skipped.
    useGroupCrop: Boolean = true,
) {
    // An empty wall composes nothing, so none of the remembered overlay state below is created for
    // it.
    if (wall.isEmpty) return
    // Apply the local output crop so the on-screen preview matches the local output.
    val effectiveWall = if (useGroupCrop) wall.localOutputRaster else wall
    val textMeasurer = rememberTextMeasurer()

    val density = LocalDensity.current

    // Thin strip heuristic — used to pick the default logo position
    val isThin = effectiveWall.heightPanels < 2.0
    // Normalized canvas geometry — used for the default logo position
    val _csph  = effectiveWall.pixelHeight.coerceAtLeast(1)
    // Divides by a pixel height of at least 1, so a zero-height wall cannot divide by zero. For
    // example, offset 270 on a height of 1080 gives 0.25.
    val canvasTopFrac = effectiveWall.manualCanvasOffsetY.toFloat() / _csph
    val manCanvasH     = effectiveWall.manualCanvasHeight
    // With no manual canvas height, the canvas spans the full wall height (fraction 1).
    val canvasHFrac   = if (manCanvasH != null) manCanvasH.toFloat() / _csph else 1f

    // Thin strip: logo vertically centred.
    // Taller screens: logo near the top of the physical canvas area.
    val logoDefaultFX = if (isThin) -0.25 else 0.0
    // Places the logo 8% of the canvas height below the canvas top. For example, top 0.25 and
    // height 0.5 give 0.25 + 0.04 = 0.29.
    val logoDefaultFY = if (isThin) 0.5  else canvasTopFrac + canvasHFrac * 0.08

    // Committed fractional positions for each semi-transparent overlay.
    // remember(savedVal) auto-resets committed state when the underlying value changes.
    // Committed overlay offsets — re-initialise when wall data changes after a drag commit
    val pillCommittedFX  = remember(effectiveWall.pillOffsetFX)  { mutableStateOf(effectiveWall.pillOffsetFX) }
    // Each committed value is keyed on its saved value, so a new value arriving from the wall
    // replaces the local one, including after a drag commit.
    val pillCommittedFY  = remember(effectiveWall.pillOffsetFY)  { mutableStateOf(effectiveWall.pillOffsetFY) }
    // A saved logo position of exactly (0, 0) counts as unset and is replaced by the default. Both
    // axes read both saved values so they agree on that test.
    val logoCommittedFX  = remember(effectiveWall.logoOffsetFX)  { mutableStateOf(if (effectiveWall.logoOffsetFX == 0.0 && effectiveWall.logoOffsetFY == 0.0) logoDefaultFX else effectiveWall.logoOffsetFX) }
    val logoCommittedFY  = remember(effectiveWall.logoOffsetFY)  { mutableStateOf(if (effectiveWall.logoOffsetFX == 0.0 && effectiveWall.logoOffsetFY == 0.0) logoDefaultFY else effectiveWall.logoOffsetFY) }
    val smpteCommittedFX = remember(effectiveWall.smpteOffsetFX) { mutableStateOf(effectiveWall.smpteOffsetFX) }
    val smpteCommittedFY = remember(effectiveWall.smpteOffsetFY) { mutableStateOf(effectiveWall.smpteOffsetFY) }

    // Committed scales (persisted after resize drag)
    val pillCommittedScale  = remember(effectiveWall.pillScale)  { mutableStateOf(effectiveWall.pillScale) }
    val logoCommittedScale  = remember(effectiveWall.logoScale)  { mutableStateOf(effectiveWall.logoScale) }
    val smpteCommittedScale = remember(effectiveWall.smpteScale) { mutableStateOf(effectiveWall.smpteScale) }

    // Live drag deltas
    val pillDeltaX  = remember { mutableStateOf(0f) }
    val pillDeltaY  = remember { mutableStateOf(0f) }
    val logoDeltaX  = remember { mutableStateOf(0f) }
    val logoDeltaY  = remember { mutableStateOf(0f) }
    val smpteDeltaX = remember { mutableStateOf(0f) }
    val smpteDeltaY = remember { mutableStateOf(0f) }

    // Live resize deltas
    val pillScaleDelta  = remember { mutableStateOf(0f) }
    val logoScaleDelta  = remember { mutableStateOf(0f) }
    val smpteScaleDelta = remember { mutableStateOf(0f) }

    // Stable refs
    val onPillRef        = rememberUpdatedState(onPillOffsetChange)
    val onLogoRef        = rememberUpdatedState(onLogoOffsetChange)
    val onSmpteRef       = rememberUpdatedState(onSmpteOffsetChange)
    val onPillScaleRef   = rememberUpdatedState(onPillScaleChange)
    val onLogoScaleRef   = rememberUpdatedState(onLogoScaleChange)
    val onSmpteScaleRef  = rememberUpdatedState(onSmpteScaleChange)

    // BoxWithConstraints gives us the full available area for the grid.
    BoxWithConstraints(modifier = modifier) {
        ScreenGridViewBoxContent(
            panelW, effectiveWall, customColors, simplified, sourceRowOffset, sourceColOffset,
            showGuideLines, showLabels, textMeasurer, groupWalls, shadeOutsideCanvas, showProcessorZones,
            showSmpte, showDisabledTiles, onSmpteOffsetChange, smpteCommittedFX, smpteCommittedFY,
            smpteCommittedScale, onSmpteRef, onSmpteScaleRef, allowOverlayResize, logoImageBitmap, density,
            onLogoOffsetChange, logoCommittedFX, logoDefaultFX, logoCommittedFY, logoDefaultFY,
            logoCommittedScale, onLogoRef, onLogoScaleRef, showTitle, titleOverride, onPillOffsetChange,
            pillCommittedFX, pillCommittedFY, pillCommittedScale, onPillRef, onPillScaleRef,
            pillDeltaX, pillDeltaY, logoDeltaX, logoDeltaY, smpteDeltaX, smpteDeltaY,
            pillScaleDelta, logoScaleDelta, smpteScaleDelta,
        )
    }
}

// Drawing of panel number labels and processor zone guides for the screen
// grid, along with the helpers that work out where each row starts and how
// tall it is.

private fun DrawScope.drawLabels(
    wall: ScreenWall,
    panelW: Float,
    measurer: TextMeasurer,
    groupWalls: List<ScreenWall> = emptyList(),
    labelRowOffset: Int = 0,
    labelColOffset: Int = 0
) {
    val panelH = panelW * wall.panelAspect.toFloat()
    val halfH = panelH * 0.5f
    val padX = panelW * 0.06f
    val padY = panelH * 0.07f

    // Sizes the font from the label of the last visual row in the last column, used as the widest
    // expected label. If that label is empty, a "rows.cols" string stands in.
    val lastCol = (wall.widthPanels - 1).coerceAtLeast(0)
    val rawLabel = panelNumberLabel(
        wall, wall.visualRowCount(lastCol) - 1, lastCol,
        groupWalls, labelRowOffset, labelColOffset
    )
    val sample = rawLabel.ifEmpty { "${wall.heightRows}.${wall.widthPanels}" }
    val baseFontSize = (panelW * 0.13f).coerceIn(4f, 16f)
    val measured = measurer.measure(sample, TextStyle(fontSize = baseFontSize.sp, fontFamily = FontFamily.Monospace))
    val maxTextW = panelW - 2f * padX
    // Shrinks the font in proportion so the sample fits the panel width minus both paddings, but
    // never below 3. For example, panelW 100 gives padX 6, maxTextW 88 and base size 13; a 110 px
    // sample then gives 13 × 88 / 110 ≈ 10.4.
    val fontSize = if (measured.size.width > maxTextW && measured.size.width > 0)
        (baseFontSize * (maxTextW / measured.size.width)).coerceAtLeast(3f)
    else baseFontSize

    val textStyle = TextStyle(
        color      = Color.White.copy(alpha = 0.85f),
        fontSize   = fontSize.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Monospace
    )

    // ── Fixture corners only need checking when the wall has fixtures ─────
    val hasFixtures = wall.activeFixtures.isNotEmpty()

    for (col in 0 until wall.widthPanels) {
        // Y restarts for every column, because half-height and companion rows differ per column.
        var cumulativeVisualY = 0f
        val colRowCount = wall.visualRowCount(col)
        val lastVisualRow = colRowCount - 1
        for (vRow in 0 until colRowCount) {
            val isCompanion = wall.isCompanionRow(vRow, col)
            // Companion rows have no logical row, so the half-height check falls back to the
            // visual row.
            val logRow = if (!isCompanion) wall.logicalRow(vRow, col) else null
            val isHalf = isCompanion || wall.isHalfHeightPanel(logRow ?: vRow, col)
            val cellH = if (isHalf) halfH else panelH
            val x = col * panelW

            val label = panelNumberLabel(
                wall, vRow, col, groupWalls,
                labelRowOffset = labelRowOffset,
                labelColOffset = labelColOffset
            )
            val measuredLabel = measurer.measure(label, textStyle)

            // Corners of this panel taken by a fixture
            val fOcc = if (hasFixtures) wall.fixtureCornersAt(col, vRow) else emptySet()

            val bL = CornerPosition.BL in fOcc
            val bR = CornerPosition.BR in fOcc
            val tL = CornerPosition.TL in fOcc
            val tR = CornerPosition.TR in fOcc

            val textW = measuredLabel.size.width
            val textH = measuredLabel.size.height

            // Label at a panel corner, moved away from corners taken by fixtures
            val labelX: Float
            val labelY: Float
            // Checks run in the order BL, BR, TL, TR, and only the first occupied corner counts.
            // The label moves to the diagonally opposite corner, which is not itself checked. With
            // no fixtures it sits bottom-left.
            when {
                bL -> { labelX = x + panelW - textW - padX; labelY = cumulativeVisualY + padY }
                bR -> { labelX = x + padX;                  labelY = cumulativeVisualY + padY }
                tL -> { labelX = x + panelW - textW - padX; labelY = cumulativeVisualY + cellH - textH - padY }
                tR -> { labelX = x + padX;                  labelY = cumulativeVisualY + cellH - textH - padY }
                else -> { labelX = x + padX;                  labelY = cumulativeVisualY + cellH - textH - padY }
            }
            drawText(measuredLabel, topLeft = Offset(labelX, labelY))

            cumulativeVisualY += cellH
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Processor zone markers
// ─────────────────────────────────────────────────────────────────────────────

private fun ScreenWall.zoneSplitCols(): List<Int> {
    val w = widthPanels
    return if (canvasSplitRows > 1) {
        // Rounds up, so the last zone may be narrower. For example, w = 10 with 3 split rows gives
        // 4 columns each and splits at 4 and 8; splits at or past w are dropped.
        val colsPerRow = Math.ceil(w.toDouble() / canvasSplitRows).toInt()
        (1 until canvasSplitRows).mapNotNull { i -> (i * colsPerRow).takeIf { it < w } }
    } else {
        displayProcessorSplits()
    }
}

private fun ScreenWall.splitRowYs(): List<Int> {
    if (canvasSplitCols <= 1) return emptyList()
    val h = heightRows
    // Rounds down, with at least one row per section. For example, h = 10 with 3 split columns
    // gives splits at 3 and 6, and the extra rows join the last section.
    val rowsPerSection = maxOf(1, h / canvasSplitCols)
    return (1 until canvasSplitCols).mapNotNull { i -> (i * rowsPerSection).takeIf { it < h } }
}

private fun DrawScope.drawProcessorZones(wall: ScreenWall, panelW: Float, measurer: TextMeasurer) {
    val panelH = panelW * wall.panelAspect.toFloat()
    val totalH = wall.heightPanels.toFloat() * panelH
    val totalW = wall.widthPanels * panelW

    val isRemapSplit    = wall.canvasSplitRows > 1
    val isColDisplace   = wall.canvasSplitCols  > 1
    val splitCols       = wall.zoneSplitCols()
    val hSplitYs        = wall.splitRowYs()
    val lineColor = if (isRemapSplit || isColDisplace) Color.Yellow.copy(alpha = 0.70f) else Color.White.copy(alpha = 0.55f)
    val lineStroke = (panelW * 0.04f).coerceAtLeast(1.5f)

    // Vertical column-split boundaries
    for (col in splitCols) {
        val x = col * panelW
        drawLine(
            color       = lineColor,
            start       = Offset(x, 0f),
            end         = Offset(x, totalH),
            strokeWidth = lineStroke
        )
    }

    // Horizontal row-section boundaries
    for (row in hSplitYs) {
        val y = row * panelH
        drawLine(
            color       = lineColor,
            start       = Offset(0f, y),
            end         = Offset(totalW, y),
            strokeWidth = lineStroke
        )
    }

    val panelPx = panelW
    // Boundary lines are still drawn below 12 px, but zone labels are skipped.
    if (panelPx < 12f) return
    val labelFontSize = (panelW * 0.13f).coerceIn(7f, 14f).sp
    val isDualHelios = wall.processorType == ProcessorType.MEGAPIXEL_HELIOS && wall.processorRedundancy

    // Build the zone start-column list
    val hZoneStarts = listOf(0) + splitCols
    // With a single zone and no row sections there is nothing to label.
    if (hZoneStarts.size <= 1 && hSplitYs.isEmpty()) return

    val shortName = wall.processorType.shortName

    hZoneStarts.forEachIndexed { idx, startCol ->
        val endCol = if (idx + 1 < hZoneStarts.size) hZoneStarts[idx + 1] else wall.widthPanels
        val zoneMidX = (startCol + (endCol - startCol) / 2f) * panelW
        val zoneCols = endCol - startCol

        // A remap split takes precedence over column displacement, which takes precedence over
        // dual Helios.
        val labelStr = when {
            isRemapSplit  -> "Row ${idx + 1}"
            isColDisplace -> "Band ${idx + 1}"
            // Pairs each zone's processor with one offset by the zone count. With 2 zones this
            // gives "P1 & P3" and "P2 & P4".
            isDualHelios  -> "${shortName} P${idx + 1} & P${idx + 1 + hZoneStarts.size} · ${zoneCols}c"
            else          -> "${shortName} P${idx + 1} · ${zoneCols}c"
        }

        val labelStyle = TextStyle(
            color      = lineColor,
            fontSize   = labelFontSize,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace
        )
        val measured = measurer.measure(labelStr, labelStyle)
        val labelX = zoneMidX - measured.size.width / 2f
        // Labels are drawn only along the top edge, one per column zone; row sections get none.
        val labelY = 4f      // near the top

        // Background bubble for legibility
        val padH = 3f; val padV = 1f
        drawRect(
            color   = Color.Black.copy(alpha = 0.45f),
            topLeft = Offset(labelX - padH, labelY - padV),
            size    = Size(
                measured.size.width.toFloat() + padH * 2,
                measured.size.height.toFloat() + padV * 2
            )
        )
        drawText(measured, topLeft = Offset(labelX, labelY))
    }
}


/**
 * Sums the heights of the visual rows above vRow in this column, using the same half-height rule
 * as drawLabels.
 */
private fun rowYAt(vRow: Int, col: Int, wall: ScreenWall, panelH: Float, halfH: Float): Float {
    var y = 0f
    for (r in 0 until vRow) {
        val logRow = wall.logicalRow(r, col) ?: r
        val isCompanion = wall.isCompanionRow(r, col)
        y += if (isCompanion || wall.isHalfHeightPanel(logRow, col)) halfH else panelH
    }
    return y
}

private fun rowHAt(vRow: Int, col: Int, wall: ScreenWall, panelH: Float, halfH: Float): Float {
    val logRow = wall.logicalRow(vRow, col) ?: vRow
    val isCompanion = wall.isCompanionRow(vRow, col)
    return if (isCompanion || wall.isHalfHeightPanel(logRow, col)) halfH else panelH
}

/**
 * Renders the rounded corner cut-outs of corner spots.
 *
 * For each active corner spot at tile (col, vRow):
 *  - A black pocket runs from the panel corner along one edge to the
 *    arc, follows a quarter arc (radius = panelW) and closes back.
 *  - The arc itself is outlined in white (2px stroke).
 *  - A short white line marks the edge of the r × r square the arc
 *    sits in, when the row is taller than that square.
 */
private fun DrawScope.drawCornerArcs(wall: ScreenWall, panelW: Float) {
    val spots = wall.cornerSpots
    if (spots.isEmpty()) return
    // Worked example: panelW 100 and panelAspect 0.5 give panelH 50 and halfPanelH 25, the values
    // passed to rowYAt and rowHAt.
    val panelH = panelW * wall.panelAspect.toFloat()
    val halfPanelH = panelH * 0.5f
    // The radius equals the tile width, so each quarter arc spans the full tile width. With panelW
    // 80 the pocket area is 80² × (1 − π/4), about 1373 px².
    val capRadius = panelW
    val lastCol = wall.widthPanels - 1
    for (spot in spots) {
        val corner = spot.pos
        val col = spot.col
        val vRow = spot.vRow
        val tileX = col * panelW
        val tileY = rowYAt(vRow, col, wall, panelH, halfPanelH)
        val rowH = rowHAt(vRow, col, wall, panelH, halfPanelH)
        // Top edge of the r × r square holding the arc: the cell top
        // for top corners, r above the cell bottom for bottom corners.
        val centerY = if (corner.isTop) tileY else tileY + rowH - capRadius

        // Build the "black pocket" path: starts at the panel corner,
        // runs to the arc, follows the arc and closes back.
        val path = Path()
        val cornerX: Float
        val cornerY: Float
        val arcStartAngle: Float  // angle on the oval where the arc starts
        val arcEndAngle: Float    // sweep angle of the arc
        val ovalLeft: Float
        val ovalTop: Float
        val ovalRight: Float
        val ovalBottom: Float
        when (corner) {
            CornerPosition.TL -> {
                cornerX = tileX
                cornerY = tileY
                ovalLeft = tileX
                ovalTop = tileY
                ovalRight = tileX + 2 * capRadius
                ovalBottom = tileY + 2 * capRadius
                arcStartAngle = 270f   // top of arc (pen at (tileX + r, tileY))
                arcEndAngle = -90f     // -90° sweep, ends at (tileX, tileY + r)
                path.moveTo(cornerX, cornerY)                      // panel corner
                path.lineTo(cornerX + capRadius, cornerY)          // → top tangent
            }
            CornerPosition.TR -> {
                cornerX = tileX + panelW
                cornerY = tileY
                // For right corners the oval is centred on tileX, the tile's left edge. Because r
                // = panelW, that centre sits one radius in from the right edge.
                ovalLeft = tileX - capRadius
                ovalTop = tileY
                ovalRight = tileX + capRadius
                ovalBottom = tileY + 2 * capRadius
                arcStartAngle = 270f   // pen at (tileX, tileY)
                arcEndAngle = 90f      // 90° sweep, ends at (tileX + panelW, tileY + r)
                path.moveTo(cornerX, cornerY)                      // panel corner
                path.lineTo(cornerX - capRadius, cornerY)          // → top tangent
            }
            CornerPosition.BL -> {
                cornerX = tileX
                cornerY = tileY + rowH
                ovalLeft = tileX
                // For bottom corners centerY is also the y of the oval's centre. The oval spans
                // centerY ± r, so its lowest point touches the cell bottom.
                ovalTop = centerY - capRadius
                ovalRight = tileX + 2 * capRadius
                ovalBottom = centerY + capRadius
                arcStartAngle = 180f   // pen at (tileX, centerY)
                arcEndAngle = -90f     // -90° sweep, ends at (tileX + r, centerY + r)
                path.moveTo(cornerX, cornerY)                      // panel corner
                path.lineTo(cornerX, centerY)                      // → bottom tangent
            }
            CornerPosition.BR -> {
                cornerX = tileX + panelW
                cornerY = tileY + rowH
                ovalLeft = tileX - capRadius
                ovalTop = centerY - capRadius
                ovalRight = tileX + capRadius
                ovalBottom = centerY + capRadius
                arcStartAngle = 0f     // pen at (tileX + panelW, centerY)
                arcEndAngle = 90f      // 90° sweep, ends at (tileX, centerY + r)
                path.moveTo(cornerX, cornerY)                      // panel corner
                path.lineTo(cornerX, centerY)                      // → bottom tangent
            }
        }
        // Arc segment + close back to panel corner.
        path.arcTo(
            rect = Rect(ovalLeft, ovalTop, ovalRight, ovalBottom),
            startAngleDegrees = arcStartAngle,
            sweepAngleDegrees = arcEndAngle,
            forceMoveTo = false,
        )
        // Closes with a straight edge from the arc's end back to the panel corner, sealing the
        // pocket.
        path.close()
        // The pocket is filled before the white strokes, so the strokes stay on top of it.
        drawPath(path, Color.Black, style = Fill)

        // Visible white hypotenuse arc + square-edge line so the
        // operator can see the actual usable area boundary.
        val arcOnly = Path()
        // forceMoveTo = true starts this arc as its own contour, so the stroke traces only the arc
        // and none of the pocket's straight edges.
        arcOnly.arcTo(
            rect = Rect(ovalLeft, ovalTop, ovalRight, ovalBottom),
            startAngleDegrees = arcStartAngle,
            sweepAngleDegrees = arcEndAngle,
            forceMoveTo = true,
        )
        drawPath(arcOnly, Color.White, style = Stroke(width = 2f))
        // Square-edge line: for top corners when the row is taller
        // than r, for bottom corners when the square starts below the
        // cell top.
        if (corner.isTop) {
            // The 1px tolerance skips the line when the square fills the row, because its edge
            // would lie on the cell bottom. With r 100, rowH 100.5 is skipped and rowH 150 draws
            // at tileY + 100.
            if (rowH > capRadius + 1f) {
                // The line runs from tileX to tileX + r, which is the whole tile width since r =
                // panelW.
                val chordX = tileX
                drawLine(
                    color = Color.White,
                    start = Offset(chordX, tileY + capRadius),
                    end = Offset(chordX + capRadius, tileY + capRadius),
                    strokeWidth = 2f,
                )
            }
        } else {
            // This is the same test as the top case, since centerY − tileY = rowH − r.
            if (centerY > tileY + 1f) {
                drawLine(
                    color = Color.White,
                    start = Offset(tileX, centerY),
                    end = Offset(tileX + capRadius, centerY),
                    strokeWidth = 2f,
                )
            }
        }
    }
}

/**
 * Triangle tile rendering (diagonal cuts in an r × r square at the top
 * or bottom of the cell).
 *
 * For each active triangle tile at (col, vRow):
 *  - A black triangle covers the cut-off half of the square.
 *  - The diagonal itself is drawn as a white 2px line.
 *  - A short white line marks the edge of the square when the row is
 *    taller than it.
 */
private fun DrawScope.drawTriangleArcs(wall: ScreenWall, panelW: Float) {
    val spots = wall.triangleSpots
    if (spots.isEmpty()) return
    val panelH = panelW * wall.panelAspect.toFloat()
    val halfPanelH = panelH * 0.5f
    // The legs equal the tile width, so the square is r × r and its diagonal runs at 45°.
    val legLength = panelW
    val lastCol = wall.widthPanels - 1
    for (spot in spots) {
        val tile = spot.pos
        val col = spot.col
        val vRow = spot.vRow
        val tileX = col * panelW
        val tileY = rowYAt(vRow, col, wall, panelH, halfPanelH)
        val rowH = rowHAt(vRow, col, wall, panelH, halfPanelH)
        // Top edge of the r × r square: the cell top for top tiles,
        // r above the cell bottom for bottom tiles.
        val squareTop = if (tile.isTop) tileY else tileY + rowH - legLength
        // This holds the same value as squareTop in both branches.
        val sectionY = if (tile.isTop) tileY else squareTop

        val tri = Path().apply {
            when (tile) {
                // Each black triangle is the cut-off half of the square. Its hypotenuse is the
                // diagonal stroked white below.
                TrianglePosition.TL -> { moveTo(tileX, sectionY); lineTo(tileX + panelW, sectionY); lineTo(tileX, sectionY + legLength) }
                TrianglePosition.TR -> { moveTo(tileX, sectionY); lineTo(tileX + panelW, sectionY); lineTo(tileX + panelW, sectionY + legLength) }
                TrianglePosition.BL -> { moveTo(tileX, sectionY); lineTo(tileX, sectionY + legLength); lineTo(tileX + panelW, sectionY + legLength) }
                TrianglePosition.BR -> { moveTo(tileX + panelW, sectionY); lineTo(tileX, sectionY + legLength); lineTo(tileX + panelW, sectionY + legLength) }
            }
            close()
        }
        drawPath(tri, Color.Black, style = Fill)
        val line = Path().apply {
            when (tile) {
                // TL and BR share the top-right to bottom-left diagonal; TR and BL share the
                // top-left to bottom-right one.
                TrianglePosition.TL, TrianglePosition.BR -> { moveTo(tileX + panelW, sectionY); lineTo(tileX, sectionY + legLength) }
                TrianglePosition.TR, TrianglePosition.BL -> { moveTo(tileX, sectionY); lineTo(tileX + panelW, sectionY + legLength) }
            }
        }
        drawPath(line, Color.White, style = Stroke(width = 2f))
        if (tile.isTop) {
            // The 1px tolerance works as in drawCornerArcs: no edge line when the square already
            // fills the row.
            if (rowH > legLength + 1f) {
                drawLine(
                    color = Color.White,
                    start = Offset(tileX, tileY + legLength),
                    end = Offset(tileX + panelW, tileY + legLength),
                    strokeWidth = 2f,
                )
            }
        } else {
            // squareTop − tileY = rowH − legLength, so this is the same test as the top case.
            if (squareTop > tileY + 1f) {
                drawLine(
                    color = Color.White,
                    start = Offset(tileX, squareTop),
                    end = Offset(tileX + panelW, squareTop),
                    strokeWidth = 2f,
                )
            }
        }
    }
}

/**
 * Draws diagonal cut-outs spanning the whole cell, with a black triangle and a white 2px diagonal.
 * No square-edge line is drawn, since the triangle already reaches the cell edges.
 */
private fun DrawScope.drawBigTriangleCutouts(wall: ScreenWall, panelW: Float) {
    val spots = wall.bigTriangleSpots
    if (spots.isEmpty()) return
    val panelH = panelW * wall.panelAspect.toFloat()
    val halfPanelH = panelH * 0.5f
    val lastCol = wall.widthPanels - 1
    for (spot in spots) {
        val tile = spot.pos
        val col = spot.col
        val vRow = spot.vRow
        val tileX = col * panelW
        val tileY = rowYAt(vRow, col, wall, panelH, halfPanelH)
        val tileWidth = panelW
        // The triangle uses the full row height, so the slope follows the row rather than 45°.
        // panelW 100 with rowH 50 gives about 26.6°.
        val tileH = rowHAt(vRow, col, wall, panelH, halfPanelH)

        val tri = Path().apply {
            when (tile) {
                BigTrianglePosition.TL -> { moveTo(tileX, tileY); lineTo(tileX + tileWidth, tileY); lineTo(tileX, tileY + tileH) }
                BigTrianglePosition.TR -> { moveTo(tileX, tileY); lineTo(tileX + tileWidth, tileY); lineTo(tileX + tileWidth, tileY + tileH) }
                BigTrianglePosition.BL -> { moveTo(tileX, tileY); lineTo(tileX, tileY + tileH); lineTo(tileX + tileWidth, tileY + tileH) }
                BigTrianglePosition.BR -> { moveTo(tileX + tileWidth, tileY); lineTo(tileX, tileY + tileH); lineTo(tileX + tileWidth, tileY + tileH) }
            }
            close()
        }
        drawPath(tri, Color.Black, style = Fill)
        val line = Path().apply {
            when (tile) {
                BigTrianglePosition.TL, BigTrianglePosition.BR -> { moveTo(tileX + tileWidth, tileY); lineTo(tileX, tileY + tileH) }
                BigTrianglePosition.TR, BigTrianglePosition.BL -> { moveTo(tileX, tileY); lineTo(tileX + tileWidth, tileY + tileH) }
            }
        }
        drawPath(line, Color.White, style = Stroke(width = 2f))
    }
}

/**
 * Shade everything outside the manual canvas rect with a translucent
 * dark fill. `manualCanvasOffsetX/Y, Width/Height` are in canvas
 * pixels and are converted to screen pixels via the wall's panel
 * width and height.
 */
private fun DrawScope.drawOutsideCanvasShade(
    wall: ScreenWall,
    panelW: Float,
) {
    // No-op when the wall has no manual canvas offsets or size.
    val hasOverride = wall.manualCanvasOffsetY != 0
        || wall.manualCanvasOffsetX != 0
        || wall.manualCanvasWidth != null
        || wall.manualCanvasHeight != null
    if (!hasOverride) return
    // Scale factors: canvas pixels → screen pixels, horizontally and
    // vertically.
    val srcPxToScreen = panelW / wall.pixelsWide
    // coerceAtLeast(1f) keeps the vertical divisor at 1 or more, so a zero pixelsTall cannot give
    // an infinite scale. Example: panelW 120, aspect 0.5, pixelsTall 120 gives 0.5.
    val vSrcPxToScreen = (panelW * wall.panelAspect.toFloat()) / wall.pixelsTall.toFloat().coerceAtLeast(1f)
    // Total canvas size of this wall in screen pixels.
    val canvasW = wall.pixelWidth.toFloat() * srcPxToScreen
    val canvasH = wall.pixelHeight.toFloat() * vSrcPxToScreen

    // Manual canvas offsets, converted to screen pixels and clipped
    // to the canvas bounds.
    val canvasTop = (wall.manualCanvasOffsetY.toFloat() * vSrcPxToScreen).coerceIn(0f, canvasH)
    // A null height means "to the full pixelHeight from the offset", so the bottom runs past the
    // canvas and is clipped. pixelHeight 1000 with offset 200 gives 1200, clipped to 1000, so no
    // bottom strip.
    val canvasBottom = ((wall.manualCanvasOffsetY + (wall.manualCanvasHeight ?: wall.pixelHeight)).toFloat() * vSrcPxToScreen).coerceIn(0f, canvasH)
    // A negative offset clips to 0, which leaves no left strip.
    val canvasLeft = (wall.manualCanvasOffsetX.toFloat() * srcPxToScreen).coerceIn(0f, canvasW)
    // Top and bottom strips span the full width, while side strips span only
    // canvasTop..canvasBottom. No area gets two translucent layers, so no area gets darker.
    val canvasRight = ((wall.manualCanvasOffsetX + (wall.manualCanvasWidth ?: wall.pixelWidth)).toFloat() * srcPxToScreen).coerceIn(0f, canvasW)

    // Translucent dark — the panel still shows through, but it
    // reads as "outside the canvas".
    val shade = Color(0xFF111111).copy(alpha = 0.65f)
    // Top strip above the canvas rect.
    if (canvasTop > 0f) drawRect(shade, Offset(0f, 0f), Size(canvasW, canvasTop))
    // Bottom strip below.
    if (canvasBottom < canvasH) drawRect(shade, Offset(0f, canvasBottom), Size(canvasW, canvasH - canvasBottom))
    // Left strip (between top and bottom bounds).
    if (canvasLeft > 0f) drawRect(shade, Offset(0f, canvasTop), Size(canvasLeft, canvasBottom - canvasTop))
    // Right strip.
    if (canvasRight < canvasW) drawRect(shade, Offset(canvasRight, canvasTop), Size(canvasW - canvasRight, canvasBottom - canvasTop))
}

/**
 * The layers drawn over the panels, in the order of the grid's canvas: grid lines, guide lines,
 * corner/triangle cut-outs, panel labels (only where panels are 18 px or wider), the shade outside
 * the manual canvas, processor zones, disabled tiles and the canvas boundary.
 */
private fun DrawScope.drawPanelOverlays(
    wall: ScreenWall,
    panelW: Float,
    showGuideLines: Boolean,
    showLabels: Boolean,
    measurer: TextMeasurer,
    groupWalls: List<ScreenWall>,
    shadeOutsideCanvas: Boolean,
    showProcessorZones: Boolean,
    showDisabledTiles: Boolean,
) {
    drawGridLines(wall, panelW)
    if (showGuideLines) drawGuideLines(wall, panelW)
    drawCornerArcs(wall, panelW)
    drawTriangleArcs(wall, panelW)
    drawBigTriangleCutouts(wall, panelW)
    if (showLabels && panelW >= 18f) drawLabels(wall, panelW, measurer, groupWalls)
    if (shadeOutsideCanvas) drawOutsideCanvasShade(wall, panelW)
    if (showProcessorZones) drawProcessorZones(wall, panelW, measurer)
    drawDisabledTiles(wall, panelW, showDisabledTiles)
    drawCanvasBoundary(wall, panelW)
}

/**
 * SMPTE 75% colour bars [size] px wide centred on ([cx], [cy]), with the 14-step grey ramp under
 * them, both outlined; bar and ramp heights follow [OverlayGeometry.BAR_ASPECT] and
 * [OverlayGeometry.PLUGE_RATIO]. [measurer] is unused: the pattern carries no text.
 */
private fun DrawScope.drawSmpteBars(cx: Float, cy: Float, size: Float, measurer: TextMeasurer) {
    val bars = longArrayOf(0xFFBFBFBF, 0xFFBFBF00, 0xFF00BFBF, 0xFF00BF00, 0xFFBF00BF, 0xFFBF0000, 0xFF0000BF)
    val barW = size / 7f
    val barH = barW * OverlayGeometry.BAR_ASPECT
    val rampH = barH * OverlayGeometry.PLUGE_RATIO
    val left = cx - size / 2f
    val top = cy - (barH + rampH) / 2f
    bars.forEachIndexed { i, c -> drawRect(Color(c), Offset(left + i * barW, top), Size(barW, barH)) }
    for (i in 0 until 14) {
        val v = i / 13f
        drawRect(Color(v, v, v), Offset(left + i * size / 14f, top + barH), Size(size / 14f, rampH))
    }
    drawRect(Color.White.copy(alpha = 0.25f), Offset(left, top), Size(size, barH), style = Stroke(width = 0.5f))
    drawRect(Color.White.copy(alpha = 0.18f), Offset(left, top + barH), Size(size, rampH), style = Stroke(width = 0.5f))
}

/**
 * Dashed white rectangle at the wall's manual canvas boundary. Only drawn when a canvas offset or
 * size override is set; otherwise the canvas covers the whole panel grid and needs no extra outline.
 */
private fun DrawScope.drawCanvasBoundary(
    wall: ScreenWall,
    panelW: Float,
) {
    // Only positive offsets count as an override.
    val hasOverride = wall.manualCanvasOffsetY > 0 ||
        wall.manualCanvasOffsetX > 0 ||
        wall.manualCanvasWidth != null ||
        wall.manualCanvasHeight != null
    if (!hasOverride) return

    val pxPerCol = panelW / wall.pixelsWide
    val pxPerRow = panelW * wall.panelAspect.toFloat() / wall.pixelsTall.toFloat().coerceAtLeast(1f)
    val canvasLeft = wall.manualCanvasOffsetX * pxPerCol
    val canvasTop = wall.manualCanvasOffsetY * pxPerRow
    val canvasW = (wall.manualCanvasWidth ?: wall.pixelWidth) * pxPerCol
    val canvasH = (wall.manualCanvasHeight ?: wall.pixelHeight) * pxPerRow

    // The stroke is 4% of panel width, clamped to 1.5–4 px; for example, panelW 50 gives 2 px and
    // panelW 200 is clamped to 4.
    val strokeWidth = (panelW * 0.04f).coerceIn(1.5f, 4f)
    // Insetting by half the stroke, and shrinking by the full stroke, keeps the dashed line inside
    // the canvas rectangle. The size is clamped at zero when the canvas is narrower than the
    // stroke.
    val inset = strokeWidth / 2f
    drawRect(
        color = Color.White.copy(alpha = 0.85f),
        topLeft = Offset(canvasLeft + inset, canvasTop + inset),
        size = Size((canvasW - strokeWidth).coerceAtLeast(0f), (canvasH - strokeWidth).coerceAtLeast(0f)),
        style = Stroke(
            width = strokeWidth,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(strokeWidth * 4f, strokeWidth * 3f), 0f),
        ),
    )
}

/**
 * Draws seven SMPTE-style color bars with a 14-step grayscale ramp beneath them, both outlined,
 * inside the wall's canvas area. Thin walls at zero offset use their own sizing; otherwise size and
 * vertical placement come from [OverlayGeometry.smpteMetrics], shifted by [offsetX]/[offsetY].
 */
private fun DrawScope.drawSmpteOverlay(
    wall: ScreenWall,
    panelW: Float,
    offsetX: Float = 0f,
    offsetY: Float = 0f,
    sizeScale: Float = 1f,
) {
    val pxPerCol = panelW / wall.pixelsWide
    val canvasX = wall.manualCanvasOffsetX * pxPerCol
    val canvasY = wall.manualCanvasOffsetY * pxPerCol
    val canvasW = (wall.manualCanvasWidth ?: wall.pixelWidth) * pxPerCol
    val canvasH = (wall.manualCanvasHeight ?: wall.pixelHeight) * pxPerCol

    // SMPTE 75% color bars: white, yellow, cyan, green, magenta, red, blue.
    val barColors = listOf(
        Color(0xFFBFBFBF.toInt()), // white 75%
        Color(0xFFBFBF00.toInt()), // yellow 75%
        Color(0xFF00BFBF.toInt()), // cyan 75%
        Color(0xFF00BF00.toInt()), // green 75%
        Color(0xFFBF00BF.toInt()), // magenta 75%
        Color(0xFFBF0000.toInt()), // red 75%
        Color(0xFF0000BF.toInt()), // blue 75%
    )

    val module = OverlayGeometry.modulePx(panelW, panelW * wall.panelAspect.toFloat())
    val isThinWall = wall.heightPanels < 2.0

    val colorBarW: Float
    val colorBarH: Float
    val gradBlockH: Float
    val barsX: Float
    val barsY: Float
    if (isThinWall && offsetX == 0f && offsetY == 0f) {
        // Thin wall (height < 2 panels) at zero offset: bars fit within 80% of the canvas height,
        // capped at a quarter of its width, centered at 75% across and vertically centered. Once
        // the overlay is offset, sizing is handed off to OverlayGeometry.smpteMetrics() instead.
        val maxStripH = canvasH * 0.80f
        val maxBarW = minOf(canvasW * 0.25f, module * 3f) / 7f
        // Bar height is 0.8 × bar width, so capping the width at maxStripH / 0.8 keeps the color
        // strip within 80% of the canvas height. sizeScale is applied after the caps, so values
        // above 1 can exceed them.
        val finalBarW = minOf(maxBarW, maxStripH / 0.8f) * sizeScale
        colorBarW = finalBarW * 7f
        colorBarH = finalBarW * 0.8f
        gradBlockH = colorBarH * 0.3f
        barsX = canvasX + canvasW * 0.75f - colorBarW / 2f
        val totalH = colorBarH + gradBlockH
        barsY = canvasY + canvasH * 0.5f - totalH / 2f
    } else {
        val metrics = OverlayGeometry.smpteMetrics(canvasW, canvasH, sizeScale, module)
        colorBarW = metrics.stripW
        colorBarH = metrics.stripH
        gradBlockH = metrics.plugeH
        val totalH = colorBarH + gradBlockH
        barsX = canvasX + canvasW / 2f - colorBarW / 2f + offsetX
        barsY = canvasY + metrics.centerY - totalH / 2f + offsetY
    }

    val gradBlockY = barsY + colorBarH
    val segW = colorBarW / 7f

    barColors.forEachIndexed { i, c ->
        drawRect(color = c, topLeft = Offset(barsX + i * segW, barsY), size = Size(segW, colorBarH))
    }

    // Grayscale ramp: 14 steps from black to white.
    val numSteps = 14
    val grayStepW = colorBarW / numSteps.toFloat()
    for (i in 0 until numSteps) {
        // Dividing by 13 makes step 0 exactly black and step 13 exactly white.
        val v = i / (numSteps - 1).toFloat()
        drawRect(
            color = Color(v, v, v),
            topLeft = Offset(barsX + i * grayStepW, gradBlockY),
            size = Size(grayStepW, gradBlockH),
        )
    }

    // Thin white outlines around each bar strip.
    drawRect(
        color = Color.White.copy(alpha = 0.25f),
        topLeft = Offset(barsX, barsY),
        size = Size(colorBarW, colorBarH),
        style = Stroke(width = 0.5f),
    )
    drawRect(
        color = Color.White.copy(alpha = 0.18f),
        topLeft = Offset(barsX, gradBlockY),
        size = Size(colorBarW, gradBlockH),
        style = Stroke(width = 0.5f),
    )
}

/**
 * Per-boundary depth offsets of a curved wall, as fractions of its flat width and centered on their
 * mean; index 0 is the left edge. A flat wall (no curve angles) yields `widthPanels + 1` zeros.
 * Intra-panel curves use half-panel segments, one per angle; otherwise each panel is one segment and
 * the angles turn the heading between panels.
 */
fun curveBoundaryDepthFractions(wall: ScreenWall): List<Double> {
    val angles = wall.curveAngles
    val panels = wall.widthPanels.coerceAtLeast(1)
    // widthPanels is raised to at least 1, so a flat wall always yields at least two zeros.
    if (angles.isEmpty()) return List(panels + 1) { 0.0 }

    val isIntra = wall.curveModeResolved == CurveMode.INTRA_PANEL
    val flatSpacing = 1.0 // unit panel width; the result is scale-invariant
    val subwallSpacing = if (isIntra) flatSpacing * 0.5 else flatSpacing

    val totalTurn = angles.sum()
    val xs = ArrayList<Double>(angles.size + 2)
    // The heading starts at minus half the total turn, so the turn is split evenly around the
    // middle. For angles [10, 10] in per-panel mode, the headings are -10°, 0° and +10°. The depth
    // steps are -0.174, 0 and +0.174, giving xs = [0, -0.174, -0.174, 0].
    var x = -totalTurn / 2.0 * PI / 180.0
    xs.add(0.0)
    if (isIntra) {
        for (deg in angles) {
            x += deg * PI / 180.0
            xs.add(xs.last() + subwallSpacing * sin(x))
        }
    } else {
        // In per-panel mode the panel count comes from the angle list, not widthPanels, so the
        // result has angles.size + 2 entries. Intra-panel mode yields angles.size + 1.
        val nPanels = angles.size + 1
        for (p in 0 until nPanels) {
            val dx = subwallSpacing * sin(x)
            xs.add(xs.last() + dx)
            if (p < angles.size) x += angles[p] * PI / 180.0
        }
    }

    val flatWidth = (xs.size - 1) * subwallSpacing
    val mean = xs.average()
    // Dividing by the flat width and subtracting the mean keeps the result independent of scale
    // and centered on zero. The [10, 10] example has a mean of -0.087 and a flat width of 3,
    // giving about [0.029, -0.029, -0.029, 0.029].
    return xs.map { (it - mean) / flatWidth }
}

@Composable
fun CurvedWallGrid(
    wall: ScreenWall,
    customColors: List<Int> = emptyList(),
    modifier: Modifier = Modifier,
) {
    if (wall.isEmpty) return
    // Color indices from 8 up select the user's custom colors, falling back to the built-in palette.
    val lightC: Color = if (wall.colorIndex >= 8) {
        val ci = wall.colorIndex - 8
        // An index past the end of customColors falls back to the built-in palette, called with
        // the unshifted index.
        if (ci < customColors.size) Color(customColors[ci]) else wallLightColor(wall.colorIndex)
    } else wallLightColor(wall.colorIndex)
    val darkC: Color = if (wall.colorIndex >= 8) {
        val ci = wall.colorIndex - 8
        // The dark shade scales each channel to 65% and sets alpha to 1.
        if (ci < customColors.size) Color(customColors[ci]).let { Color(it.red * 0.65f, it.green * 0.65f, it.blue * 0.65f) }
        else wallDarkColor(wall.colorIndex)
    } else wallDarkColor(wall.colorIndex)
    val isIntra = wall.curveModeResolved == CurveMode.INTRA_PANEL
    // Recomputed only when the curve shape inputs change, not on every change to `wall`.
    val curveAngles = wall.curveAngles
    val widthPanels = wall.widthPanels
    // curveBoundaryDepthFractions reads only curveAngles, curveModeResolved and widthPanels, so
    // these are the keys. Reading any other wall field there would need a new key.
    val bounds = remember(curveAngles, isIntra, widthPanels) { curveBoundaryDepthFractions(wall) }
    val rows = wall.heightRows.coerceAtLeast(1)
    val lineColor = Color.Black.copy(alpha = 0.3f)
    val depthScale = 3.0

    Canvas(modifier = modifier) {
        drawCurvedBands(bounds, isIntra, rows, lightC, darkC, lineColor, depthScale)
    }
}

private fun DrawScope.drawPanels(
    wall: ScreenWall, panelW: Float,
    light: Color, dark: Color,
    flat: Boolean = false,
    parityRowOffset: Int = 0,
    parityColOffset: Int = 0
) {
    val panelH = panelW * wall.panelAspect.toFloat()
    val halfH = panelH * 0.5f // Half-height panel is exactly half the panel height

    for (col in 0 until wall.widthPanels) {
        var y = 0f
        for (vRow in 0 until wall.visualRowCount(col)) {
            // Determine visual height of this particular lego block
            val isCompanion = wall.isCompanionRow(vRow, col)
            // Companion rows are always half height. Other rows use the logical row's half-height
            // flag, falling back to vRow when there is no logical row.
            val h = if (isCompanion) halfH else {
                val lRow = wall.logicalRow(vRow, col) ?: vRow
                if (wall.isHalfHeightPanel(lRow, col)) halfH else panelH
            }

            val x = col * panelW

            // Checkerboard parity uses the logical row; rows without one fall back to the first or last row
            val panelRow = wall.logicalRow(vRow, col) ?: (if (vRow == 1) 0 else wall.heightRows - 1)
            // The offsets shift the checkerboard for callers. With both offsets 0, col 1 and
            // panelRow 0 give 1, which is odd, so that block is dark.
            val isLight = (parityRowOffset + panelRow + parityColOffset + col) % 2 == 0
            val baseColor = if (isLight) light else dark

            // Dim tiles outside the canvas to emphasise the usable footprint
            val inCanvas = wall.isColumnWithinCanvas(col) && wall.isVisualRowWithinCanvas(vRow, col)
            // Blocks outside the canvas still draw, but at 0.27 alpha.
            val alpha = if (inCanvas) 1f else 0.27f
            val color = baseColor.copy(alpha = alpha)

            // ── Glassy appearance: gradient fill ──
            if (inCanvas && !flat) {
                // Light-catching gradient: brighter top-left → darker bottom-right
                val highlightColor = Color(
                    red   = minOf(color.red   + 0.22f, 1f),
                    green = minOf(color.green + 0.22f, 1f),
                    blue  = minOf(color.blue  + 0.22f, 1f),
                    alpha = 1f
                )
                drawRect(
                    brush   = Brush.linearGradient(
                        colors = listOf(highlightColor, color),
                        start  = Offset(x, y),
                        end    = Offset(x + panelW, y + h)
                    ),
                    topLeft = Offset(x, y),
                    size    = Size(panelW, h)
                )
            } else {
                drawRect(color, topLeft = Offset(x, y), size = Size(panelW, h))
            }

            // Heights vary per column, so y restarts at 0 for each column and block edges need not
            // line up across columns.
            y += h
        }
    }
}

/**
 * Screen-space rects of every disabled tile cell, in the same (cell, topLeft, size) form used
 * by [drawDisabledTiles].
 */
fun disabledTileRects(wall: ScreenWall, panelW: Float): List<Triple<TileCell, Offset, Size>> {
    // Walls without gaps skip the gap list entirely.
    if (!wall.hasTileGaps) return emptyList()
    val panelH = panelW * wall.panelAspect.toFloat()
    val out = mutableListOf<Triple<TileCell, Offset, Size>>()
    // topUnits and heightUnits are in panel heights. With panelH 40, topUnits 1.5 puts the cell's
    // top at y 60.
    wall.tileGaps.forEach { g ->
        out.add(Triple(g.cell, Offset(g.cell.col * panelW, panelH * g.topUnits), Size(panelW, panelH * g.heightUnits)))
    }
    return out
}


/**
 * Fill disabled tile cells: in preview every cell gets a translucent dark fill; otherwise a
 * full structural tile gets a dark fill plus a faint outline so it still reads as a panel
 * position, and every other cell is filled black.
 */
private fun DrawScope.drawDisabledTiles(wall: ScreenWall, panelW: Float, preview: Boolean) {
    // Rects are batched into paths so each group is filled in one draw call.
    val gray = Path()
    val black = Path()
    val structural = mutableListOf<Pair<Offset, Size>>()

    for ((t, tl, sz) in disabledTileRects(wall, panelW)) {
        val r = Rect(tl, sz)
        if (preview) {
            gray.addRect(r)
            continue
        }
        // Half-tile cells in a structural row fall through to black rather than getting the
        // outlined fill.
        if (wall.isStructuralTileRow(t.col, t.row) && !wall.isHalfTileCell(t)) {
            structural.add(tl to sz)
            continue
        }
        black.addRect(r)
    }

    // Structural cells draw after both paths, so their outlines are never covered.
    drawPath(gray, Color(0xFF111111).copy(alpha = 0.72f))
    drawPath(black, Color.Black)

    for ((tl, sz) in structural) {
        drawRect(Color(0xFF242424), topLeft = tl, size = sz)
        // The 1px inset keeps the outline inside the cell's own bounds.
        drawRect(
            color   = Color.White.copy(alpha = 0.18f),
            topLeft = Offset(tl.x + 1f, tl.y + 1f),
            size    = Size(sz.width - 2f, sz.height - 2f),
            style   = Stroke(width = 1f)
        )
    }
}


/**
 * Outlines every visual panel block with a white stroke.
 */
private fun DrawScope.drawGridLines(wall: ScreenWall, panelW: Float) {
    val panelH = panelW * wall.panelAspect.toFloat()
    val halfH = panelH * 0.5f

    for (col in 0 until wall.widthPanels) {
        var y = 0f
        for (vRow in 0 until wall.visualRowCount(col)) {
            val isCompanion = wall.isCompanionRow(vRow, col)
            val h = if (isCompanion) halfH else {
                val lRow = wall.logicalRow(vRow, col) ?: vRow
                if (wall.isHalfHeightPanel(lRow, col)) halfH else panelH
            }
            // Heights must match drawPanels so outlines sit on the filled blocks. The 1px inset
            // with a 2px stroke keeps each border within its block.
            val x = col * panelW

            // White stroke = visible grid-line border
            drawRect(
                color   = Color.White,
                topLeft = Offset(x + 1f, y + 1f),
                size    = Size(panelW - 2f, h - 2f),
                style   = Stroke(width = 2f)
            )

            y += h
        }
    }
}

/**
 * Corner-to-corner diagonals and an inscribed circle over the canvas area given in manual space.
 */
private fun DrawScope.drawGuideLines(wall: ScreenWall, panelW: Float) {
    // The same factor scales vertical values. With panelW 48 and pixelsWide 192 it is 0.25, so an
    // offset of 64 becomes 16.
    val scaleH = panelW / wall.pixelsWide

    // Convert manual pixel offsets and dimensions to screen space
    val canvasLeftX = wall.manualCanvasOffsetX * scaleH
    val canvasTopY = wall.manualCanvasOffsetY * scaleH
    // A null manual size falls back to the wall's full pixel size.
    val canvasW = (wall.manualCanvasWidth ?: wall.pixelWidth) * scaleH
    val canvasH = (wall.manualCanvasHeight ?: wall.pixelHeight) * scaleH
    val lineColor = Color.White.copy(alpha = 0.25f)
    val strokeW = 0.9f


    // Diagonals (X) corner-to-corner over canvas
    drawLine(
        color = lineColor,
        start = Offset(canvasLeftX, canvasTopY),
        end = Offset(canvasLeftX + canvasW, canvasTopY + canvasH),
        strokeWidth = strokeW
    )
    drawLine(
        color = lineColor,
        start = Offset(canvasLeftX, canvasTopY + canvasH),
        end = Offset(canvasLeftX + canvasW, canvasTopY),
        strokeWidth = strokeW
    )

    // Inscribed circle tangent to the content bounds
    val radius = minOf(canvasW, canvasH) / 2f
    // The radius is half the shorter side, so the circle touches only the nearer pair of edges.
    drawCircle(
        color = lineColor,
        radius = radius,
        center = Offset(canvasLeftX + canvasW / 2f, canvasTopY + canvasH / 2f),
        style = Stroke(width = strokeW)
    )
}

// ── Full-window responsive screen grid ──

@Composable
private fun BoxWithConstraintsScope.ScreenGridViewBoxContent(
    panelWidth: Float,
    wall: ScreenWall,
    customColors: List<Int>,
    simplified: Boolean,
    sourceRowOffset: Int,
    sourceColOffset: Int,
    showGuideLines: Boolean,
    showLabels: Boolean,
    textMeasurer: TextMeasurer,
    groupWalls: List<ScreenWall>,
    shadeOutsideCanvas: Boolean,
    showProcessorZones: Boolean,
    showSmpte: Boolean,
    showDisabledTiles: Boolean,
    onSmpteOffsetChange: ((Double, Double) -> Unit)?,
    smpteCommittedFx: MutableState<Double>,
    smpteCommittedFy: MutableState<Double>,
    smpteCommittedScale: MutableState<Double>,
    onSmpteRef: State<((Double, Double) -> Unit)?>,
    onSmpteScaleRef: State<((Double) -> Unit)?>,
    allowOverlayResize: Boolean,
    logoImageBitmap: ImageBitmap?,
    density: Density,
    onLogoOffsetChange: ((Double, Double) -> Unit)?,
    logoCommittedFx: MutableState<Double>,
    logoDefaultFx: Double,
    logoCommittedFy: MutableState<Double>,
    logoDefaultFy: Double,
    logoCommittedScale: MutableState<Double>,
    onLogoRef: State<((Double, Double) -> Unit)?>,
    onLogoScaleRef: State<((Double) -> Unit)?>,
    showTitle: Boolean,
    titleOverride: String?,
    onPillOffsetChange: ((Double, Double) -> Unit)?,
    pillCommittedFx: MutableState<Double>,
    pillCommittedFy: MutableState<Double>,
    pillCommittedScale: MutableState<Double>,
    onPillRef: State<((Double, Double) -> Unit)?>,
    onPillScaleRef: State<((Double) -> Unit)?>,
    pillDeltaX: MutableState<Float>,
    pillDeltaY: MutableState<Float>,
    logoDeltaX: MutableState<Float>,
    logoDeltaY: MutableState<Float>,
    smpteDeltaX: MutableState<Float>,
    smpteDeltaY: MutableState<Float>,
    pillScaleDelta: MutableState<Float>,
    logoScaleDelta: MutableState<Float>,
    smpteScaleDelta: MutableState<Float>,
) {
    val gridW = constraints.maxWidth.toFloat()
    val gridH = constraints.maxHeight.toFloat()
    // Live committed offset (fraction of the grid) + in-flight drag delta, in grid pixels.
    val pillOX = (pillCommittedFx.value * gridW + pillDeltaX.value).toFloat()
    val pillOY = (pillCommittedFy.value * gridH + pillDeltaY.value).toFloat()
    val logoOX = (logoCommittedFx.value * gridW + logoDeltaX.value).toFloat()
    val logoOY = (logoCommittedFy.value * gridH + logoDeltaY.value).toFloat()
    val smpteOX = (smpteCommittedFx.value * gridW + smpteDeltaX.value).toFloat()
    val smpteOY = (smpteCommittedFy.value * gridH + smpteDeltaY.value).toFloat()

    // ── Canvas override: offset of the manual canvas centre from the grid centre ──
    val ovScaleX = panelWidth / wall.pixelsWide.toFloat().coerceAtLeast(1f)
    // The panel height in screen pixels is panelWidth × panelAspect. coerceAtLeast(1f) keeps a
    // zero pixel count from dividing by zero.
    val ovScaleY = panelWidth * wall.panelAspect.toFloat() / wall.pixelsTall.toFloat().coerceAtLeast(1f)
    val rasterWpx = (wall.manualCanvasWidth ?: wall.pixelWidth).toFloat()
    val rasterHpx = (wall.manualCanvasHeight ?: wall.pixelHeight).toFloat()
    // Negative manual offsets are clamped to a left edge of 0 before the centre is taken. For
    // offset -40 and width 200 the centre is (40 - 40 + 100) × ovScaleX; for offset 30 it is (0 +
    // 30 + 100) × ovScaleX.
    val shiftLeftPx = -minOf(0, wall.manualCanvasOffsetX)
    val shiftTopPx = -minOf(0, wall.manualCanvasOffsetY)
    val rasterCPx =
        (shiftLeftPx + wall.manualCanvasOffsetX + rasterWpx / 2f) * ovScaleX
    val rasterCPy =
        (shiftTopPx + wall.manualCanvasOffsetY + rasterHpx / 2f) * ovScaleY
    // Distance from the grid centre to the manual canvas centre. Overlays subtract it from their
    // translation so that an offset of 0 lands on the canvas centre rather than the grid centre.
    // Without an override it is 0.
    val rasterBaseX = if (wall.hasCanvasOverride) rasterCPx - gridW / 2f else 0f
    val rasterBaseY = if (wall.hasCanvasOverride) rasterCPy - gridH / 2f else 0f
    // Area available to overlays: the manual canvas, clipped to the grid.
    val rasterDrawW = if (wall.hasCanvasOverride)
        // Overlays fit inside the manual canvas, but never beyond the visible grid.
        minOf(gridW, rasterWpx * ovScaleX) else gridW
    val rasterDrawH = if (wall.hasCanvasOverride)
        minOf(gridH, rasterHpx * ovScaleY) else gridH

    // ── Live scale factors (committed + in-flight drag delta) ──
    val pillScaleLive = (pillCommittedScale.value.toFloat() + pillScaleDelta.value).coerceIn(0.3f, 3.0f)
    val logoScaleLive = (logoCommittedScale.value.toFloat() + logoScaleDelta.value).coerceIn(0.3f, 3.0f)
    val smpteScaleLive = (smpteCommittedScale.value.toFloat() + smpteScaleDelta.value).coerceIn(0.3f, 3.0f)

    // ── Panel colors; indices from 8 on refer to custom colors ──
    val panelLightColor = if (wall.colorIndex >= 8) {
        val ci = wall.colorIndex - 8
        if (ci < customColors.size) Color(customColors[ci]) else wallLightColor(wall.colorIndex)
    } else wallLightColor(wall.colorIndex)
    val panelDarkColor = if (wall.colorIndex >= 8) {
        val ci = wall.colorIndex - 8
        if (ci < customColors.size) {
            val c = Color(customColors[ci])
            // The dark shade scales each channel to 65%, with alpha left at 1. For example, a red
            // channel of 1.0 becomes 0.65.
            Color(c.red * 0.65f, c.green * 0.65f, c.blue * 0.65f)
        } else wallDarkColor(wall.colorIndex)
    } else wallDarkColor(wall.colorIndex)

    Canvas(Modifier.fillMaxSize()) {
        // ══════════════════════════════════════════════════
        // Layer 1: Panel background (simplified or full pixel grid)
        // ══════════════════════════════════════════════════
        drawPanels(wall, panelWidth, panelLightColor, panelDarkColor, simplified, sourceRowOffset, sourceColOffset)

        // Guide lines, labels, group walls, canvas shading, processor zones, disabled tiles
        drawPanelOverlays(wall, panelWidth, showGuideLines, showLabels, textMeasurer, groupWalls, shadeOutsideCanvas, showProcessorZones, showDisabledTiles)

        // ══════════════════════════════════════════════════
        // Layer 2: SMPTE color bars
        // ══════════════════════════════════════════════════
        if (showSmpte) {
            // The bars take 28% of the shorter side times the live scale. On a 1000×600 grid at
            // scale 1 that is 168 px.
            val smpteSize = minOf(size.width, size.height) * (0.28 * smpteScaleLive).toFloat()
            drawSmpteBars(size.width / 2f + smpteOX, size.height / 2f + smpteOY, smpteSize, textMeasurer)
        }
    }

    // ══════════════════════════════════════════════════
    // SMPTE drag hit area: double-click resets, drag moves (and resizes when allowed)
    // ══════════════════════════════════════════════════
    if (showSmpte && onSmpteOffsetChange != null) {
        // The hit area covers the whole grid, so while the bars are shown a drag anywhere moves
        // them.
        Box(
            Modifier
                .fillMaxSize()
                .combinedClickable(
                    onDoubleClick = remember(smpteCommittedFx, smpteCommittedFy, smpteCommittedScale, onSmpteRef, onSmpteScaleRef) {
                        {
                            // The local state is reset first so the next frame redraws at centre
                            // and scale 1 immediately. The callbacks then persist the same values.
                            smpteCommittedFx.value = 0.0
                            smpteCommittedFy.value = 0.0
                            smpteDeltaX.value = 0f; smpteDeltaY.value = 0f
                            smpteCommittedScale.value = 1.0
                            smpteScaleDelta.value = 0f
                            onSmpteRef.value?.invoke(0.0, 0.0)
                            onSmpteScaleRef.value?.invoke(1.0)
                        }
                    },
                    onClick = {},
                )
                .pointerInput(Unit, remember(smpteCommittedFx, gridW, smpteCommittedFy, gridH, onSmpteRef, smpteCommittedScale, onSmpteScaleRef, allowOverlayResize) {
                    // The remember keys include gridW and gridH. The handler is rebuilt when the
                    // grid resizes, so pixel deltas convert to fractions of the current size.
                    SmpteMoveHandler(
                        allowOverlayResize, smpteDeltaX, smpteDeltaY, gridW, gridH, onSmpteRef,
                        smpteCommittedFx, smpteCommittedFy, smpteScaleDelta, onSmpteScaleRef, smpteCommittedScale,
                    )
                })
        )
    }

    // ══════════════════════════════════════════════════
    // Logo and title pill: composables positioned through graphicsLayer
    // ══════════════════════════════════════════════════
    if (logoImageBitmap != null) {
        // The module size is computed in wall pixel units and converted to screen pixels with
        // ovScaleX.
        val logoModulePx = OverlayGeometry.modulePx(
            wall.pixelsWide.toFloat(), wall.pixelsWide.toFloat() * wall.panelAspect.toFloat(),
        ) * ovScaleX
        val (logoWPx, logoHPx) =
            OverlayGeometry.logoBox(rasterDrawW, rasterDrawH, logoModulePx, logoScaleLive)
        // widthIn and heightIn take dp, so the pixel box is converted through the current density.
        val logoMaxWDp = with(density) { logoWPx.toDp() }
        val logoMaxHDp = with(density) { logoHPx.toDp() }
        // Top-centre alignment with a graphicsLayer translation moves the logo without triggering
        // relayout on every drag frame.
        Image(
            bitmap = logoImageBitmap,
            contentDescription = null,
            modifier = Modifier
                // fixed location + graphicsLayer → position tracking without layout
                .align(Alignment.TopCenter)
                .graphicsLayer { translationX = logoOX - rasterBaseX; translationY = logoOY }
                .widthIn(max = logoMaxWDp)
                .heightIn(max = logoMaxHDp)
                .padding(4.dp)
                .then(
                    if (onLogoOffsetChange != null) Modifier.combinedClickable(
                        onDoubleClick = remember(logoCommittedFx, logoDefaultFx, logoCommittedFy, logoDefaultFy, logoCommittedScale, onLogoRef, onLogoScaleRef) {
                            {
                                // Double-click resets the logo to its default position and scale.
                                logoCommittedFx.value = logoDefaultFx
                                // Unlike the bars and pill, the logo resets to its default
                                // fractions rather than to 0.
                                logoCommittedFy.value = logoDefaultFy
                                logoDeltaX.value = 0f; logoDeltaY.value = 0f
                                logoCommittedScale.value = 1.0; logoScaleDelta.value = 0f
                                onLogoRef.value?.invoke(logoDefaultFx, logoDefaultFy)
                                onLogoScaleRef.value?.invoke(1.0)
                            }
                        },
                        onClick = {},
                    ).pointerInput(Unit, remember(logoCommittedFx, gridW, logoCommittedFy, gridH, onLogoRef, logoCommittedScale, onLogoScaleRef, allowOverlayResize) {
                        LogoDragHandler(
                            allowOverlayResize, logoDeltaX, logoDeltaY, gridW, gridH, onLogoRef,
                            logoCommittedFx, logoCommittedFy, logoScaleDelta, onLogoScaleRef, logoCommittedScale,
                        )
                    }) else Modifier
                ),
            contentScale = ContentScale.Fit,
        )
    }

    if (showTitle) {
        // The title override wins. Otherwise the wall name is used, falling back to
        // productShortName when the name is empty.
        val pillName = titleOverride ?: wall.name.ifEmpty { wall.productShortName }
        val manualW = wall.manualCanvasWidth ?: wall.pixelWidth
        val manualH = wall.manualCanvasHeight ?: wall.pixelHeight
        // Shows the manual canvas size when set, for example "1920×1080", else the wall's pixel
        // size.
        val canvasPx = "${manualW}×${manualH}"
        // Title size derives from pixelsTall scaled by ovScaleX.
        val panelPxForTitle = wall.pixelsTall * ovScaleX
        val baseTitle = TitlePillGeometry.titleSize(panelPxForTitle, 1f)

        // ── Fit check: the pill is scaled down to fit within 70% × 30% of the canvas area. ──
        val pillScale = remember(pillName, canvasPx, baseTitle, rasterDrawW, rasterDrawH) {
            // Measures at baseTitle without the user scale. The remember keys omit the live scale,
            // so dragging a resize does not re-measure.
            val mTitle = textMeasurer.measure(
                pillName,
                TextStyle(
                    fontSize = with(density) { baseTitle.toSp() },
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.SansSerif,
                )
            )
            val mCanvas = textMeasurer.measure(
                canvasPx,
                TextStyle(
                    fontSize = with(density) { (baseTitle * TitlePillGeometry.SUB_RATIO).toSp() },
                    fontFamily = FontFamily.Monospace,
                )
            )
            // The wider of the two lines plus 1 × baseTitle of horizontal padding on each side,
            // the same padding the pill Box applies.
            val contentW = maxOf(
                mTitle.size.width.toFloat(), mCanvas.size.width.toFloat()
            ) + baseTitle * TitlePillGeometry.H_PAD_RATIO * 2f
            // Two text lines at 1 and 0.65 of the title size (1.65) with a 1.17 line-height
            // factor, plus 0.26 vertical padding on each side. These factors must match the Text
            // sizes and padding used below.
            val contentH = baseTitle * TitlePillGeometry.LINE_HEIGHT * 1.65f + baseTitle * TitlePillGeometry.V_PAD_RATIO * 2f
            val maxW = rasterDrawW * TitlePillGeometry.FIT_MAX_W_FRAC
            val maxH = rasterDrawH * TitlePillGeometry.FIT_MAX_H_FRAC
            // Taking the minimum with 1 means the fit check only ever shrinks the pill. The > 0
            // guards skip a zero-sized axis. Example: maxW 700 and contentW 1000 give 0.7.
            minOf(
                1f,
                if (contentW > 0) maxW / contentW else 1f,
                if (contentH > 0) maxH / contentH else 1f,
            )
        }
        // The user's live scale is applied on top of the fit scale. An enlarged pill can therefore
        // exceed the 70% × 30% box, up to 3× the fitted size.
        val actualTitleSize = baseTitle * pillScale * pillScaleLive

        // Centre alignment plus translation by offset minus rasterBaseX/Y keeps the pill centred
        // on the manual canvas at zero offset.
        Box(
            // fixed location + graphicsLayer → centered pill position tracking without layout
            Modifier
                .align(Alignment.Center)
                .graphicsLayer { translationX = pillOX - rasterBaseX; translationY = pillOY - rasterBaseY }
                .then(
                    // Double-tap uses its own pointerInput, separate from the drag detector
                    // below, so both gestures are recognised on the pill.
                    if (onPillOffsetChange != null) Modifier.pointerInput(Unit, remember(pillCommittedFx, pillCommittedFy, pillCommittedScale, onPillRef, onPillScaleRef) {
                        PillTapHandler(
                            onPillRef, onPillScaleRef, pillCommittedFx, pillCommittedFy,
                            pillDeltaX, pillDeltaY, pillCommittedScale, pillScaleDelta,
                        )
                    }).pointerInput(Unit, remember(pillCommittedFx, gridW, pillCommittedFy, gridH, onPillRef, pillCommittedScale, onPillScaleRef, allowOverlayResize) {
                        PillMoveHandler(
                            allowOverlayResize, pillDeltaX, pillDeltaY, gridW, gridH, onPillRef,
                            pillCommittedFx, pillCommittedFy, pillScaleDelta, onPillScaleRef, pillCommittedScale,
                        )
                    }) else Modifier
                )
                .clip(RoundedCornerShape(50))
                .background(Color(0xFF1A1A1A).copy(alpha = 0.78f))
                .padding(
                    horizontal = with(density) { (actualTitleSize * TitlePillGeometry.H_PAD_RATIO).toDp() },
                    vertical = with(density) { (actualTitleSize * TitlePillGeometry.V_PAD_RATIO).toDp() }
                )
        ) {
            // Font sizes and weights here must match the measured styles above, or the fit check
            // scales for the wrong text.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    pillName,
                    color = Color.White,
                    fontSize = with(density) { actualTitleSize.toSp() },
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.SansSerif,
                )
                Text(
                    canvasPx,
                    color = Color.White.copy(alpha = 0.80f),
                    fontSize = with(density) { (actualTitleSize * TitlePillGeometry.SUB_RATIO).toSp() },
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}

/** y of the curved top edge at band boundary [k] (0..n). */
private fun curvedTopAt(h: Float, sB: List<Float>, k: Int): Float = (h - h * sB[k]) / 2f

/** y of the curved bottom edge at band boundary [k]. */
private fun curvedBotAt(h: Float, sB: List<Float>, k: Int): Float = (h + h * sB[k]) / 2f

private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawCurvedBands(
    bounds: List<Double>,
    isIntra: Boolean,
    rows: Int,
    lightC: androidx.compose.ui.graphics.Color,
    darkC: androidx.compose.ui.graphics.Color,
    sep: androidx.compose.ui.graphics.Color,
    exaggeration: Double,
) {
    // Drawn first, so the area outside bands narrower than the canvas stays black.
    drawRect(androidx.compose.ui.graphics.Color.Black)
    val n = bounds.size - 1
    // With fewer than two bounds there is no band, and only the black fill is drawn.
    if (n <= 0) return
    val h = size.height

    // Band height scale = 1 + b*exaggeration, clamped to 0.45..1.6.
    val sB = bounds.map { b -> (1.0 + b * exaggeration).coerceIn(0.45, 1.6).toFloat() }
    val flatSubW = size.width / n

    // Evenly spaced band boundary x positions across the canvas.
    val bx = FloatArray(n + 1) { i -> i * flatSubW }

    for (seg in 0 until n) {
        val xl = bx[seg]
        val xr = bx[seg + 1]
        // Each column is h*sB tall and centered vertically, so a scale above 1 runs past the
        // canvas. At 1.6 the top sits at -0.3h.
        val hL = h * sB[seg]
        val hR = h * sB[seg + 1]

        val tL = curvedTopAt(h, sB, seg)
        val tR = curvedTopAt(h, sB, seg + 1)

        // Intra bands share a checkerboard column in pairs.
        val col = if (isIntra) seg / 2 else seg
        // Average scale 1.0 gives shade 1.0, and 1.6 gives 1.27, clipped to 1.15. Scales below 1
        // darken the band.
        val shade = (0.55f + 0.45f * (sB[seg] + sB[seg + 1]) / 2f).coerceIn(0.4f, 1.15f)
        for (r in 0 until rows) {
            val yTL = tL + r * hL / rows
            val yTR = tR + r * hR / rows
            // For the last row this equals curvedBotAt, so the rows exactly fill the band.
            val yBL = tL + (r + 1) * hL / rows
            val yBR = tR + (r + 1) * hR / rows
            val base = if ((r + col) % 2 == 0) lightC else darkC
            // Shade can exceed 1, so each channel is capped at 1.
            val c = androidx.compose.ui.graphics.Color(
                red = kotlin.math.min(base.red * shade, 1f),
                green = kotlin.math.min(base.green * shade, 1f),
                blue = kotlin.math.min(base.blue * shade, 1f),
                alpha = base.alpha,
            )
            val path = Path().apply {
                moveTo(xl, yTL); lineTo(xr, yTR); lineTo(xr, yBR); lineTo(xl, yBL); close()
            }
            drawPath(path, c)
        }
        // Separator line at each interior band boundary.
        if (seg in 1 until n) {
            drawLine(
                color = sep,
                start = Offset(xl, curvedTopAt(h, sB, seg)),
                end = Offset(xl, curvedBotAt(h, sB, seg)),
                strokeWidth = 1f,
            )
        }
    }

    // Outline of the curved top and bottom edges and the two side edges.
    val edge = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.5f)
    val topPath = Path().apply {
        moveTo(bx[0], curvedTopAt(h, sB, 0))
        for (k in 1..n) lineTo(bx[k], curvedTopAt(h, sB, k))
    }
    val botPath = Path().apply {
        moveTo(bx[0], curvedBotAt(h, sB, 0))
        for (k in 1..n) lineTo(bx[k], curvedBotAt(h, sB, k))
    }
    drawPath(topPath, edge, style = Stroke(width = 1.3f))
    drawPath(botPath, edge, style = Stroke(width = 1.3f))
    drawLine(edge, Offset(bx[0], curvedTopAt(h, sB, 0)), Offset(bx[0], curvedBotAt(h, sB, 0)), strokeWidth = 1.3f)
    drawLine(edge, Offset(bx[n], curvedTopAt(h, sB, n)), Offset(bx[n], curvedBotAt(h, sB, n)), strokeWidth = 1.3f)
}
