/*
 * Renders the raster images for the PDF summary: the panel grid of a wall group, its signal or
 * power wiring overlay, per-processor layouts and a logo with a drop shadow, each returned as
 * RasterPixels from a RasterSurface. The grid and wiring paths first turn walls into PdfTile
 * placements, take the bounding box of those placements in canvas pixels, and pick a scale so that
 * box fits a doubled cell width. Drawing then runs in passes (fills, cutouts, shading, masks,
 * labels, badges), and each pass paints over the earlier ones. The processor paths size a surface
 * with rasterSurfaceFor, draw each screen with drawProcScreen, then add the boundary, the title
 * pill and the annotation pills, which move below the title's rect. Shared helpers such as rowH,
 * rowY and panelCenter turn a column and visual row into pixels, so every pass places a cell at
 * the same spot.
 */
package com.lorlanix.ui.exports.pdf

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextMeasurer
import com.lorlanix.models.BigTrianglePosition
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PowerPhase
import com.lorlanix.models.ProcPortLabel
import com.lorlanix.models.ProcUnitScreen
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.TrianglePosition
import com.lorlanix.models.effectiveProcessorNumber
import com.lorlanix.models.bigTriangleSpots
import com.lorlanix.models.cornerSpots
import com.lorlanix.models.groupRasterOriginX
import com.lorlanix.models.groupRasterOriginY
import com.lorlanix.models.triangleSpots
import com.lorlanix.models.hasTileGaps
import com.lorlanix.models.isStructuralTile
import com.lorlanix.models.isTileRemoved
import com.lorlanix.models.localOutputRaster
import com.lorlanix.models.panelNumberLabel
import com.lorlanix.models.portLabelKey
import com.lorlanix.models.procNumLabel
import com.lorlanix.models.processorGroupKey
import com.lorlanix.models.tileGaps
import com.lorlanix.routing.WiringAutoRouter
import com.lorlanix.ui.wiring.layoutPalette
import com.lorlanix.ui.wiring.portBadgeSpots
import com.lorlanix.ui.wiring.wiringPortColor
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/* ── Effect palettes ────────────────────────────────────────────────── */

private val lightPalette: List<Int> = listOf(
    0xFF5775A3.toInt(),
    0xFF4F8F66.toInt(),
    0xFF805CA3.toInt(),
    0xFF9E5757.toInt(),
    0xFFA87A47.toInt(),
    0xFF478C94.toInt(),
    0xFFA39447.toInt(),
    0xFFA8668C.toInt(),
)

/**
 * Indexed in step with lightPalette: a cell whose logical row plus column is even takes the light
 * entry and an odd one takes the dark entry at the same index, which gives the checkerboard. The
 * index is reduced modulo lightPalette.size, so both lists need the same length.
 */
private val darkPalette: List<Int> = listOf(
    0xFF2B4270.toInt(),
    0xFF245738.toInt(),
    0xFF472B6B.toInt(),
    0xFF662929.toInt(),
    0xFF6B471A.toInt(),
    0xFF1F5763.toInt(),
    0xFF665C1A.toInt(),
    0xFF6B3357.toInt(),
)

/**
 * Size cap in pixels. renderGridRaster applies it to the height only and rasterSurfaceFor applies
 * it to the longer side. Both scale the canvas down rather than crop, so drawing code keeps using
 * its unclamped logical coordinates.
 */
private const val MAX_RASTER_SIDE = 4096

/**
 * Cable and badge colour for each power phase in renderWiringRaster. A phase missing from this map
 * falls back to a fixed colour at the lookup site.
 */
private val phaseColorsInt: Map<PowerPhase, Int> = mapOf(
    PowerPhase.X to 0xFFE53935.toInt(),
    PowerPhase.Y to 0xFFFDD835.toInt(),
    PowerPhase.Z to 0xFF1E88E5.toInt(),
)

/** Diagonal white sheen, fading from translucent at the top-left to clear at the bottom-right. */
private fun sheenShader(x: Float, y: Float, w: Float, h: Float): Shader =
    LinearGradientShader(
        Offset(x, y),
        Offset(x + w, y + h),
        listOf(Color(0x40FFFFFF), Color(0x00FFFFFF)),
    )

/** Fills the area outside a rounded corner of a cell and strokes the corner arc. */
private fun drawCornerCutout(
    s: RasterSurface, corner: CornerPosition, cellX: Float, cellY: Float,
    cellH: Float, arcR: Float, fill: Paint, stroke: Paint,
) {
    // Only the bottom corners use this. Their arc sits in the lowest arcR of the cell, so the arc
    // centre is cellH - arcR below the cell top. Example: cellY 0, cellH 30, arcR 20 gives 10.
    val cornerTopY = if (corner.isTop) cellY else cellY + cellH - arcR
    val path = Path()
    val oval: Rect
    val startAngle: Float
    val sweepAngle: Float
    // arcR also serves as the cell width. For TL and BL the circle centre is at cellX + arcR. For
    // TR and BR it is at cellX, with the cell corner at cellX + arcR. Either way the quarter
    // circle spans the whole cell width.
    when (corner) {
        CornerPosition.TL -> {
            oval = Rect(cellX, cellY, cellX + 2 * arcR, cellY + 2 * arcR)
            startAngle = 270f
            sweepAngle = -90f
            path.moveTo(cellX, cellY)
            path.lineTo(cellX + arcR, cellY)
        }
        CornerPosition.TR -> {
            oval = Rect(cellX - arcR, cellY, cellX + arcR, cellY + 2 * arcR)
            startAngle = 270f
            sweepAngle = 90f
            path.moveTo(cellX + arcR, cellY)
            path.lineTo(cellX, cellY)
        }
        CornerPosition.BL -> {
            oval = Rect(cellX, cornerTopY - arcR, cellX + 2 * arcR, cornerTopY + arcR)
            startAngle = 180f
            sweepAngle = -90f
            path.moveTo(cellX, cellY + cellH)
            path.lineTo(cellX, cornerTopY)
        }
        CornerPosition.BR -> {
            oval = Rect(cellX - arcR, cornerTopY - arcR, cellX + arcR, cornerTopY + arcR)
            startAngle = 0f
            sweepAngle = 90f
            path.moveTo(cellX + arcR, cellY + cellH)
            path.lineTo(cellX + arcR, cornerTopY)
        }
    }
    // With forceMoveTo false the arc joins the straight segment, which ends exactly at the arc's
    // start point. close() then returns to the cell corner, so the filled shape is only the sliver
    // between the corner and the curve.
    path.arcTo(oval, startAngle, sweepAngle, false)
    path.close()
    s.canvas.drawPath(path, fill)
    val arcPath = Path()
    // A separate path starting its own contour at the arc, so the stroke outlines only the curved
    // edge and not the straight cell sides the fill path also holds.
    arcPath.arcTo(oval, startAngle, sweepAngle, true)
    s.canvas.drawPath(arcPath, stroke)
}

/* ── Geometry helpers ───────────────────────────────────────────────── */

private fun ScreenWall.rowH(vRow: Int, col: Int, panelH: Float, halfH: Float): Float {
    // Companion rows are half height without a logical-row lookup. For other rows, a null
    // logicalRow makes isHalfHeightPanel get the visual row index instead.
    val isComp = isCompanionRow(vRow, col)
    val logRow = if (isComp) null else logicalRow(vRow, col)
    val isHalf = !isComp && isHalfHeightPanel(logRow ?: vRow, col)
    return if (isComp || isHalf) halfH else panelH
}

/**
 * Sums rowH over every row above vRow, so each call costs time linear in the row index. The
 * per-cell loops in this file instead keep a running total while they walk the rows.
 */
private fun ScreenWall.rowY(vRow: Int, col: Int, panelH: Float, halfH: Float): Float {
    var y = 0f
    for (r in 0 until vRow) y += rowH(r, col, panelH, halfH)
    return y
}

/** Structural gaps stay as dark non-emitting panels; the other gaps are punched out
 * with the background colour. Only columns in [startCol, startCol + numCols) are drawn. */
private fun maskDisabledTiles(
    canvas: Canvas, w: ScreenWall, ox: Float, oy: Float, panelW: Float,
    bg: Int, startCol: Int = 0, numCols: Int = w.widthPanels,
) {
    // Walls without gaps return before any paint or path is built.
    if (!w.hasTileGaps) return
    val panelH = panelW * w.panelAspect.toFloat()
    val halfH = panelH * 0.5f
    // Non-structural gaps are filled with the caller's backdrop colour: 0xFF111111 from
    // renderGridRaster and 0xFF0A0D12 from drawProcScreen. Removed tiles therefore look like holes
    // in whichever surface they sit on.
    val removed = fillPaint(bg)
    val dark = fillPaint(0xFF242424.toInt())
    val edge = strokePaint(0x30FFFFFF, 1f)
    // Removed rectangles collect into one path that is filled once after the loop. Structural gaps
    // are drawn as soon as they are found.
    val gone = Path()
    for (g in w.tileGaps) {
        val t = g.cell
        if (t.col >= startCol && t.col < startCol + numCols) {
            // x is measured from startCol, so each tile of a split wall masks only its own columns
            // at their shifted position. Gaps in columns outside the range are skipped.
            val x = ox + (t.col - startCol) * panelW
            // topUnits and heightUnits are in panel-height units. Example: panelH 40, topUnits
            // 1.5, heightUnits 0.5 gives a rectangle from oy + 60 that is 20 tall.
            val y = oy + panelH * g.topUnits
            val r = rectXYWH(x, y, panelW, panelH * g.heightUnits)
            if (g.structural) {
                canvas.drawRect(r, dark)
                // Thin outline inset 1 px inside the dark structural rectangle, so these gaps stay
                // visible as panels.
                canvas.drawRect(rectXYWH(x + 1f, y + 1f, panelW - 2f, r.height - 2f), edge)
                continue
            }
            gone.addRect(r)
        }
    }
    canvas.drawPath(gone, removed)
}

/** Splits each wall into the canvas tiles it occupies: a column split gives two tiles,
 * a multi-row split gives one tile per row, otherwise the wall is a single tile. */
private fun buildPdfTiles(active: List<ScreenWall>): List<PdfTile> {
    // Every wall yields at least one tile, except a row split whose first row has no columns.
    // Tiles keep the wall's own startCol and numCols so column indices stay wall-relative.
    val tiles = mutableListOf<PdfTile>()
    for (w in active) {
        val splitCol = w.canvasSplitCol
        // A column split applies only when splitCol falls strictly between 0 and widthPanels. Any
        // other value drops through to the row-split or single-tile cases.
        if (splitCol != null && splitCol > 0 && splitCol < w.widthPanels) {
            // A groupCanvasY of 0 is treated as unset, and groupPanelRow is used instead.
            // buildPdfTiles and renderGridRaster repeat this rule.
            val splitY = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
            tiles += PdfTile(w, w.groupPanelCol, splitY, 0, splitCol)
            // The right-hand tile starts at the pixel x of column splitCol plus its own offset.
            // Example: groupPanelCol 0, splitCol 4, pixelsWide 128, no offset gives columns 0..3
            // at x 0 and columns 4 onward at x 512.
            tiles += PdfTile(
                w,
                w.groupPanelCol + splitCol * w.pixelsWide + w.canvasSplitOffsetX,
                splitY + w.canvasSplitOffsetY,
                splitCol,
                w.widthPanels - splitCol,
            )
            continue
        }
        if (w.canvasSplitRows > 1) {
            // Columns per row, rounded up. Example: 10 columns over 3 rows gives 4, so the rows
            // hold 4, 4 and 2 columns.
            val cpr = ceil(w.widthPanels.toDouble() / w.canvasSplitRows).toInt()
            val baseY = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
            for (i in 0 until w.canvasSplitRows) {
                val sc = i * cpr
                val nc = minOf(cpr, w.widthPanels - sc)
                // Rounding up can leave later rows empty. Example: 9 columns over 4 rows gives 3
                // per row, and the fourth row would start at column 9 with nothing left, so the
                // loop stops there.
                if (nc <= 0) break
                // Rows stack downward, each one a full wall pixelHeight plus canvasRowSpacingY
                // below the last.
                tiles += PdfTile(
                    w, w.groupPanelCol,
                    baseY + i * (w.pixelHeight + w.canvasRowSpacingY), sc, nc,
                )
            }
            continue
        }
        val effY = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
        // Without a split, the wall is one tile covering every column at its group position.
        tiles += PdfTile(w, w.groupPanelCol, effY, 0, w.widthPanels)
    }
    return tiles
}

/** Grouped, non-mirrored walls keep their group positions; otherwise walls are laid out
 * side by side from x = 0. */
private fun buildFlatWiringTiles(active: List<ScreenWall>): List<PdfTile> {
    val tiles = mutableListOf<PdfTile>()
    // Only the first wall's groupMirrorMode is checked. A multi-wall group keeps its group
    // positions plus manual offsets. A single wall, or a group in mirror mode, is laid out in
    // sequence below.
    if (active.size > 1 && active.firstOrNull()?.groupMirrorMode != true) {
        for (w in active) {
            tiles += PdfTile(
                w, w.groupPanelCol + w.manualCanvasOffsetX,
                w.groupPanelRow + w.manualCanvasOffsetY, 0, w.widthPanels,
            )
        }
        return tiles
    }
    // Each wall starts where the previous one's pixelWidth ends, so walls abut. A manual offset
    // shifts its own tile without moving the walls after it.
    var seqX = 0
    for (w in active) {
        tiles += PdfTile(w, seqX + w.manualCanvasOffsetX, w.manualCanvasOffsetY, 0, w.widthPanels)
        seqX += w.pixelWidth
    }
    return tiles
}

/**
 * Renders the grid layout for a group of [ScreenWall]s into a portable [RasterPixels]. The raster
 * is drawn 2× [cellW] wide and scaled down to at most 4096 px tall. Returns null when there is
 * nothing to draw.
 */
fun renderGridRaster(group: List<ScreenWall>, cellW: Int, text: TextMeasurer): RasterPixels? {
    // Empty walls are dropped before any geometry is computed, so they take up no space in the
    // bounding box.
    val active = group.filter { !it.isEmpty }
    if (active.isEmpty()) return null
    // Processor group IDs of single-raster walls whose group has more than one active wall. Tiles
    // of such a cluster share one coordinate badge.
    val singleRaster = active.filter { it.isSingleRasterGroup }
    val singleRasterGids = singleRaster.mapNotNull { it.processorGroupID }.distinct()
        .filter { gid -> active.count { it.processorGroupID == gid } > 1 }.toSet()
    // Filled while tiles draw. add returns true only for the first tile of each cluster, and that
    // tile gets the badge.
    val badgedClusterGids = mutableSetOf<UUID>()
    val tiles = buildPdfTiles(active)

    // Optional group box as [left, top, right, bottom] in canvas pixels, taken from the first
    // wall. A canvas crop has priority, placed at the raster origin with the crop's size.
    // Otherwise any manual canvas size or offset is used. Example: origin (0, 0) with crop x
    // 100..1100 and y 0..500 gives [0, 0, 1000, 500].
    val groupOvr = active.firstOrNull()?.groupCanvasCrop?.let { crop ->
        val ox = active.first().groupRasterOriginX
        val oy = active.first().groupRasterOriginY
        intArrayOf(ox, oy, ox + (crop.x2 - crop.x1), oy + (crop.y2 - crop.y1))
    } ?: active.firstOrNull()?.takeIf {
        it.manualCanvasWidth != null || it.manualCanvasHeight != null ||
            it.manualCanvasOffsetX != 0 || it.manualCanvasOffsetY != 0
    }?.let { first ->
        val bx = first.groupPanelCol
        val by = if (first.groupCanvasY != 0) first.groupCanvasY else first.groupPanelRow
        val pw = first.manualCanvasWidth ?: first.pixelWidth
        val ph = first.manualCanvasHeight ?: first.pixelHeight
        intArrayOf(
            bx + first.manualCanvasOffsetX, by + first.manualCanvasOffsetY,
            bx + first.manualCanvasOffsetX + pw, by + first.manualCanvasOffsetY + ph,
        )
    }

    // Bounds are the union of every tile and the group box. Without a group box, the MAX_VALUE and
    // 0 fallbacks drop out of the min and max. A tile's right edge is its x plus numCols panel
    // widths, and its bottom edge is the wall's full pixelHeight.
    fun unionMinX() = minOf(tiles.minOfOrNull { it.canvasXPx } ?: 0, groupOvr?.get(0) ?: Int.MAX_VALUE)
    fun unionMinY() = minOf(tiles.minOfOrNull { it.canvasYPx } ?: 0, groupOvr?.get(1) ?: Int.MAX_VALUE)
    fun unionMaxX() = maxOf(tiles.maxOfOrNull { it.canvasXPx + it.numCols * it.wall.pixelsWide } ?: 1, groupOvr?.get(2) ?: 0)
    fun unionMaxY() = maxOf(tiles.maxOfOrNull { it.canvasYPx + it.wall.pixelHeight } ?: 1, groupOvr?.get(3) ?: 0)

    val minX = unionMinX(); val minY = unionMinY()
    // Clamped to at least 1 so the scale division below cannot divide by zero.
    val physW = (unionMaxX() - minX).coerceAtLeast(1)
    val physH = (unionMaxY() - minY).coerceAtLeast(1)
    val renderW = cellW * 2
    // The width always fills 2 × cellW and the height follows the aspect ratio. Example: cellW
    // 300, physW 3000, physH 1500 gives scale 0.2, renderW 600 and renderH 300.
    val scale = renderW.toFloat() / physW
    val renderH = (physH * scale).toInt().coerceAtLeast(4)
    // keep the surface at most 4096 px tall
    val clampH = minOf(1f, MAX_RASTER_SIDE.toFloat() / renderH)

    // Example: renderH 8192 gives clampH 0.5, so a 600 × 8192 layout becomes a 300 × 4096 surface.
    // The canvas scale on the next lines lets all later code keep drawing at 600 × 8192.
    val s = RasterSurface((renderW * clampH).toInt().coerceAtLeast(1), (renderH * clampH).toInt().coerceAtLeast(1), text)
    val canvas = s.canvas
    s.clear(0xFF111111.toInt())
    if (clampH < 1f) canvas.scale(clampH, clampH)

    // Cell fills and sheens are drawn with anti-aliasing off. Both paints are reused across every
    // cell, and their colour or shader is reset for each one.
    val p = Paint().apply { isAntiAlias = false }
    val sheen = Paint().apply { isAntiAlias = false }

    val panelLinePaint = strokePaint(0xFFFFFFFF.toInt(), 1f)
    val canvasLinePaint = strokePaint(0x40FFFFFF, 1f)

    // tiles + labels + corner cutouts
    val labelWalls = tiles.map { it.wall }.distinctBy { it.id }
    tiles.forEach { tile ->
        val w = tile.wall
        val panelW = w.pixelsWide * scale
        val wallAR = w.panelAspect.toFloat()
        val panelH = panelW * wallAR
        val halfH = panelH * 0.5f
        val ox = (tile.canvasXPx - minX) * scale
        val oy = (tile.canvasYPx - minY) * scale
        // Palette slot for this wall, wrapped to the 8 palette entries.
        val ci = w.colorIndex % lightPalette.size

        // Outline width is 1.8% of the panel width with a floor of 0.5 px. Example: panelW 40
        // gives 0.72.
        panelLinePaint.strokeWidth = maxOf(0.5f, panelW * 0.018f)
        for (col in tile.startCol until tile.startCol + tile.numCols) {
            val lc = col - tile.startCol
            val vRowCount = w.visualRowCount(col)
            var y = 0f
            for (vRow in 0 until vRowCount) {
                val h = w.rowH(vRow, col, panelH, halfH)
                val px = lc * panelW
                // rows without a logical mapping take the first or last row's parity
                val lr = w.logicalRow(vRow, col) ?: if (vRow == 1) 0 else w.heightRows - 1
                // Cells outside the wall's canvas are drawn at alpha 68 of 255 so they look faded.
                // Cells inside are opaque.
                val valid = w.isColumnWithinCanvas(col) && w.isVisualRowWithinCanvas(vRow, col)
                val alpha = if (valid) 255 else 68
                val baseColor = if ((lr + col) % 2 == 0) lightPalette[ci] else darkPalette[ci]
                // Keeps the palette's RGB and replaces its top byte with the chosen alpha.
                p.color = Color((baseColor and 0x00FFFFFF) or (alpha shl 24))
                canvas.drawRect(rectXYWH(ox + px, oy + y, panelW, h), p)
                // The gradient's ends are the cell corners, so a new shader is built for each cell
                // and cleared after use.
                sheen.shader = sheenShader(ox + px, oy + y, panelW, h)
                canvas.drawRect(rectXYWH(ox + px, oy + y, panelW, h), sheen)
                sheen.shader = null
                // Outline inset by 1 px so neighbouring cells' outlines do not overlap.
                canvas.drawRect(rectXYWH(ox + px + 1, oy + y + 1, panelW - 2f, h - 2f), panelLinePaint)
                y += h
            }
        }

        // The cutout fill uses the surface backdrop colour cleared above, so cut-away corners look
        // like empty background.
        val cutFill = fillPaint(0xFF111111.toInt(), true)
        val cutStroke = strokePaint(0xFFFFFFFF.toInt(), maxOf(1.5f, panelW * 0.03f), true)
        w.cornerSpots.forEach { spot ->
            val cPos: CornerPosition = spot.pos
            val col = spot.col
            // Corner spots are stored per wall. Only those whose column falls in this tile are
            // drawn, placed relative to the tile's first column.
            if (col >= tile.startCol && col < tile.startCol + tile.numCols) {
                val lc = col - tile.startCol
                val vRow = spot.vRow
                val cellX = ox + lc * panelW
                val rowYCell = w.rowY(vRow, col, panelH, halfH)
                val cellY = oy + rowYCell
                val cellH = w.rowH(vRow, col, panelH, halfH)
                // The panel width is passed as the arc radius, so the rounded corner's quarter
                // circle spans the whole cell width.
                drawCornerCutout(s, cPos, cellX, cellY, cellH, panelW, cutFill, cutStroke)
            }
        }

        // Font is 22% of the panel width, clamped to 5..18. Example: panelW 40 gives 8.8.
        val fontSize = (panelW * 0.22f).coerceIn(5f, 18f)
        val lPad = panelW * 0.06f
        val bPad = panelH * 0.09f
        for (col in tile.startCol until tile.startCol + tile.numCols) {
            val lc = col - tile.startCol
            val vRowCount = w.visualRowCount(col)
            var y = 0f
            for (vRow in 0 until vRowCount) {
                val h = w.rowH(vRow, col, panelH, halfH)
                val lbl = panelNumberLabel(w, vRow, col, labelWalls)
                // The baseline sits bPad above the cell bottom and the text lPad in from its left
                // edge.
                s.drawString(lbl, ox + lc * panelW + lPad, oy + y + h - bPad, fontSize, 0xFFFFFFFF.toInt(), bold = true)
                y += h
            }
        }

        val gid = tile.wall.processorGroupID
        // A badge is drawn when the wall has no processor group, when its group is not a shared
        // single-raster cluster, or for the first tile of such a cluster. A split wall that is not
        // clustered gets a badge on each of its tiles.
        val showBadge = gid == null || gid !in singleRasterGids || badgedClusterGids.add(gid)
        if (showBadge) {
            val coordSize = (panelW * 0.16f).coerceIn(6f, 12f)
            // Shows the tile's canvas-pixel position, not its position in this raster.
            val coordStr = "(${tile.canvasXPx}, ${tile.canvasYPx})"
            val tw = s.measureTextWidth(coordStr, coordSize)
            // dark badge + coordinate text, top-left
            canvas.drawRect(Rect(ox + 2, oy + 2, ox + tw + 10, oy + coordSize + 8), fillPaint(0xCC000000.toInt()))
            s.drawString(coordStr, ox + 4, oy + coordSize + 4, coordSize, 0xFFFFFFFF.toInt())
        }
    }

    // canvas-offset shading (manual canvas space outside the canvas rect)
    val shade = fillPaint(0xA6111111.toInt())
    // Runs after every tile is drawn, so the shading also dims labels and badges outside the
    // canvas area.
    tiles.forEach { tile ->
        val w = tile.wall
        // Any non-zero offset or manual size triggers shading. The dashed-boundary pass below
        // needs a positive offset instead.
        val hasOffset = w.manualCanvasOffsetY != 0 || w.manualCanvasOffsetX != 0 ||
            w.manualCanvasWidth != null || w.manualCanvasHeight != null
        if (!hasOffset) return@forEach
        val ox = (tile.canvasXPx - minX) * scale
        val oy = (tile.canvasYPx - minY) * scale
        val tileW = tile.numCols * w.pixelsWide * scale
        val tileH = w.pixelHeight * scale
        val tR = ox + tileW
        val tB = oy + tileH
        // The canvas rect is clamped into the tile, so a canvas larger than the tile leaves
        // nothing to shade on that side.
        val cT = (oy + w.manualCanvasOffsetY * scale).coerceIn(oy, tB)
        val cH = (w.manualCanvasHeight ?: w.pixelHeight)
        val cBot = (oy + (w.manualCanvasOffsetY + cH) * scale).coerceIn(oy, tB)
        // Manual offsets count from the wall's column 0, so the canvas left edge is shifted into
        // this tile's frame. Example: offset 256, startCol 4, pixelsWide 128 gives -256, which
        // clamps to the tile's left edge.
        val cLocX = w.manualCanvasOffsetX - tile.startCol * w.pixelsWide
        val cL = (ox + cLocX * scale).coerceIn(ox, tR)
        val cWpx = (w.manualCanvasWidth ?: w.pixelWidth)
        val cR = (ox + (cLocX + cWpx) * scale).coerceIn(ox, tR)
        // Top and bottom bands span the full tile width. Left and right bands fill only between cT
        // and cBot, so the corners are not shaded twice.
        if (cT > oy) canvas.drawRect(Rect(ox, oy, tR, cT), shade)
        if (cBot < tB) canvas.drawRect(Rect(ox, cBot, tR, tB), shade)
        if (cL > ox) canvas.drawRect(Rect(ox, cT, cL, cBot), shade)
        if (cR < tR) canvas.drawRect(Rect(cR, cT, tR, cBot), shade)
    }

    // guide lines + disabled tile masking + canvas-boundary dashes (shared)
    canvasLinePaint.strokeWidth = maxOf(0.5f, renderW * 0.0015f)
    // Guide lines cover the group box when there is one, otherwise the whole unclamped render
    // area. Both are in the canvas's logical coordinates.
    val ggX = if (groupOvr != null) (groupOvr[0] - minX) * scale else 0f
    val ggY = if (groupOvr != null) (groupOvr[1] - minY) * scale else 0f
    val ggR = if (groupOvr != null) (groupOvr[2] - minX) * scale else renderW.toFloat()
    val ggB = if (groupOvr != null) (groupOvr[3] - minY) * scale else renderH.toFloat()
    canvas.drawLine(Offset(ggX, ggY), Offset(ggR, ggB), canvasLinePaint)
    canvas.drawLine(Offset(ggX, ggB), Offset(ggR, ggY), canvasLinePaint)
    // The circle is inscribed in the guide box, with a radius of half its shorter side.
    canvas.drawCircle(Offset((ggX + ggR) / 2f, (ggY + ggB) / 2f), minOf(ggR - ggX, ggB - ggY) / 2f, canvasLinePaint)
    // Masking runs after shading and guide lines, so removed tiles also hide those marks where
    // they overlap.
    tiles.forEach { t ->
        val w = t.wall
        maskDisabledTiles(canvas, w, (t.canvasXPx - minX) * scale, (t.canvasYPx - minY) * scale, w.pixelsWide * scale, 0xFF111111.toInt(), t.startCol, t.numCols)
    }
    // dashed canvas boundaries
    val dashPaint = strokePaint(0xFFFFFFFF.toInt(), maxOf(1.5f, renderW * 0.003f), dash = floatArrayOf(8f, 5f))
    tiles.forEach { t ->
        val w = t.wall
        // Only positive offsets or a manual size draw dashes. Walls with no offset get no
        // boundary.
        val hasOffset = w.manualCanvasOffsetY > 0 || w.manualCanvasOffsetX > 0 ||
            w.manualCanvasWidth != null || w.manualCanvasHeight != null
        if (!hasOffset) return@forEach
        val panelW = w.pixelsWide * scale
        val ox = (t.canvasXPx - minX) * scale
        val oy = (t.canvasYPx - minY) * scale
        val tW = t.numCols * panelW
        val cTop = oy + w.manualCanvasOffsetY * scale
        val cBot = oy + (w.manualCanvasOffsetY + (w.manualCanvasHeight ?: w.pixelHeight)) * scale
        val cLocX = w.manualCanvasOffsetX - t.startCol * w.pixelsWide
        val cL = ox + cLocX * scale
        val cR = cL + (w.manualCanvasWidth ?: w.pixelWidth) * scale
        // With a group box the dashes may run across the whole raster width. Without one they stay
        // within this tile's horizontal extent.
        val clipL = if (groupOvr != null) 0f else ox
        val clipR = if (groupOvr != null) renderW.toFloat() else ox + tW
        val cl = cL.coerceIn(clipL, clipR)
        val cr = cR.coerceIn(clipL, clipR)
        // Vertically the dashes are clamped only to the raster, not to the tile.
        val ct = cTop.coerceAtLeast(0f)
        val cb = cBot.coerceAtMost(renderH.toFloat())
        canvas.drawLine(Offset(cl, ct), Offset(cr, ct), dashPaint)
        canvas.drawLine(Offset(cl, cb), Offset(cr, cb), dashPaint)
        // A side edge is drawn only when the canvas edge is not past the clip, so an edge pushed
        // off one side is not drawn at the clip line.
        if (cL >= clipL) canvas.drawLine(Offset(cl, ct), Offset(cl, cb), dashPaint)
        if (cR <= clipR) canvas.drawLine(Offset(cr, ct), Offset(cr, cb), dashPaint)
    }

    // processor split lines
    active.singleOrNull()?.let { w ->
        val splits = w.displayProcessorSplits()
        if (splits.isNotEmpty()) {
            val splitPaint = strokePaint(0xE6FFFFFF.toInt(), maxOf(1.5f, renderW * 0.004f))
            for (col in splits) {
                // The split column's canvas x is the wall's group column plus the panels before
                // it, shifted by the same minX as the tiles.
                val colX = (w.groupPanelCol + col * w.pixelsWide - minX) * scale
                canvas.drawLine(Offset(colX, 0f), Offset(colX, renderH.toFloat()), splitPaint)
            }
        }
    }
    return s.pixels()
}

/** Renders the signal or power wiring overlay of a wall group as a raster.
 *  Null when no wall is active. */
fun renderWiringRaster(
    group: List<ScreenWall>,
    signal: Boolean,
    cellW: Int,               // logical cell width (doubled internally)
    maxH: Int,                // max output height (doubled internally)
    text: TextMeasurer,
    startSocaNum: Int = 1,
    viewFromRear: Boolean = false,
    processorOffset: Int = 0,
    filterWallID: UUID? = null,
    procNumberFor: ((Int) -> Double)? = null,
    movedPorts: Map<String, ProcPortLabel> = emptyMap()
): RasterPixels? {
    val allActive = group.filter { !it.isEmpty }
    if (allActive.isEmpty()) return null
    // Wiring comes from the first active wall of the whole group, even when filterWallID selects a
    // different wall.
    val primary = allActive.first()
    val wiring = primary.signalWiring
    val pwiring = primary.powerWiring
    // allWallByUUID always covers the full group, regardless of filterWallID.
    val allWallByUUID = allActive.associateBy { it.id }
    // When filterWallID is provided, only render that one panel type.
    val active = if (filterWallID != null) allActive.filter { it.id == filterWallID } else allActive
    if (active.isEmpty()) return null
    // Lookup keyed by the id's string form, for callers that hold a PanelCoord.
    val wallById = active.associateBy { it.id.toString() }
    val wallByUUID = active.associateBy { it.id }
    val tiles = buildFlatWiringTiles(active)
    // Bounds ignore manual canvas offsets. buildFlatWiringTiles adds them and every draw pass here
    // subtracts them again, so panels sit at their group or sequential positions.
    val minPosX = tiles.minOfOrNull { it.canvasXPx - it.wall.manualCanvasOffsetX } ?: 0
    val minPosY = tiles.minOfOrNull { it.canvasYPx - it.wall.manualCanvasOffsetY } ?: 0
    val canvasW = ((tiles.maxOfOrNull { it.canvasXPx - it.wall.manualCanvasOffsetX + it.numCols * it.wall.pixelsWide }
        ?: 1) - minPosX).coerceAtLeast(1)
    val canvasH = ((tiles.maxOfOrNull { it.canvasYPx - it.wall.manualCanvasOffsetY + it.wall.pixelHeight }
        ?: 1) - minPosY).coerceAtLeast(1)
    // Render wiring at 2× the cell width; maxH is ×2 as well.
    val s2 = cellW * 2
    val maxH2 = (maxH * 2).coerceAtLeast(40)
    // Adaptive scale: fills the wiring cell with detail — prefers the full column
    // width, height-capped so the panels stay readable.
    val scale = min(s2.toFloat() / canvasW, maxH2.toFloat() / canvasH.toFloat().coerceAtLeast(1f))
    val gridW = (canvasW * scale).toInt().coerceAtLeast(1)
    // Use the full computed height, clamped to 40..maxH2.
    val contentH = (canvasH * scale).toInt().coerceIn(40, maxH2)
    // Average scaled panel width over the drawn walls, used to size badges and the Y-junction
    // distance.
    val panelPxW = active.map { it.pixelsWide * scale }.average().toFloat()
    // Cable width is 12% of each wall's scaled panel width, averaged and clamped to 1.5..4 px.
    val strokeW = active.map { it.pixelsWide * scale * 0.12f }.average()
        .toFloat().coerceIn(1.5f, 4f)
    val dotR = strokeW * 1.2f
    // Badge size is used as a circle radius, 32% of the average panel width clamped to 10..38.
    val badgeSz = (panelPxW * 0.32f).coerceIn(10f, 38f)

    // Pre-pass: when rendering power wiring, check if any Y-cable branch start or
    // junction badge extends above or below the normal canvas area, and reserve
    // padding for it so it is not clipped off the edge.
    val yBranchTopPad: Int
    val yBranchBotPad: Int
    // Uses the same circuit filter and yCableLayoutPdf call as the drawing pass below, so the
    // reserved padding matches what is actually drawn.
    if (!signal && pwiring != null) {
        var tp = 0; var bp = 0
        val pChains = pwiring.distros.flatMap { it.socapexOutputs }.flatMap { it.circuits }
        for (cir in pChains) {
            if (filterWallID != null) {
                val frontWID = cir.panelChain.firstOrNull()?.wallID
                if (frontWID != filterWallID) continue
            }
            val branches = cir.yCableBranches ?: continue
            val layout = yCableLayoutPdf(
                panelPxW, wallByUUID, tiles, scale, minPosX, minPosY, contentH, branches
            ) ?: continue
            val (branchStarts, junction) = layout
            // Each pair is a centre y and the radius drawn around it: branch starts use dotR ×
            // 1.25 and the junction uses the badge radius.
            val allY = (branchStarts.map { it.second to dotR * 1.25f } + listOf(junction.second to badgeSz))
            for ((cy, r) in allY) {
                val t = cy - r
                val b = cy + r
                // Padding is the rounded-up overshoot past each edge. Example: a junction at y -12
                // with badge radius 20 reaches -32, so 32 px is reserved on top.
                if (t < 0f) tp = maxOf(tp, ceil(-t).toInt())
                if (b > contentH.toFloat()) bp = maxOf(bp, ceil(b - contentH.toFloat()).toInt())
            }
        }
        yBranchTopPad = tp
        yBranchBotPad = bp
    } else {
        yBranchTopPad = 0
        yBranchBotPad = 0
    }
    // The surface height adds both paddings. Panel rows still use contentH for their own layout
    // and range checks.
    val gridH = contentH + yBranchTopPad + yBranchBotPad
    val s = RasterSurface(gridW, gridH, text)
    val canvas = s.canvas

    s.clear(0xFF1A1A1A.toInt())

    // Shift the whole overlay down so Y-cable branches above the panel area
    // are visible without affecting the panel-row coordinates.
    if (yBranchTopPad > 0) canvas.translate(0f, yBranchTopPad.toFloat())

    // Mirror horizontally when viewing from the rear (left ↔ right).
    if (viewFromRear) {
        // Scaling x by -1 and then translating by -gridW maps each x to gridW - x. The save here
        // is popped before text is drawn.
        canvas.save()
        canvas.scale(-1f, 1f)
        canvas.translate(-gridW.toFloat(), 0f)
    }

    // Panel tiles.
    val basePaint = Paint().apply { isAntiAlias = false }
    run drawTiles@{
        val lineBorderPaint = strokePaint(0xFF222222.toInt(), 1f)
        for (tile in tiles) {
            val wall = tile.wall
            val panelW = wall.pixelsWide * scale
            val panelH = panelW * wall.panelAspect.toFloat()
            val halfH  = panelH * 0.5f
            // Manual offsets are removed here just as in the bounds computation, so the panel
            // origin matches minPosX and minPosY.
            val ox = (tile.canvasXPx - tile.wall.manualCanvasOffsetX - minPosX) * scale
            val oy = (tile.canvasYPx - tile.wall.manualCanvasOffsetY - minPosY) * scale
            val ci = wall.colorIndex % lightPalette.size
            for (c in tile.startCol until tile.startCol + tile.numCols) {
                val lc = c - tile.startCol
                val nVR = wall.visualRowCount(c)
                var cumY = 0f
                for (vr in 0 until nVR) {
                    val rh = wall.rowH(vr, c, panelH, halfH)
                    val cellX = lc * panelW
                    val cellY = cumY
                    // Removed tiles leave the backdrop showing. cumY still advances so the rows
                    // below keep their place.
                    if (wall.isTileRemoved(c, vr)) { cumY += rh; continue }
                    if (wall.isStructuralTile(c, vr)) {
                        // Structural tiles are a flat dark fill without palette colour or border.
                        canvas.drawRect(rectXYWH(ox+cellX, oy+cellY, panelW, rh), fillPaint(0xFF242424.toInt()))
                        cumY += rh; continue
                    }
                    val inArr  = wall.isColumnWithinCanvas(c) && wall.isVisualRowWithinCanvas(vr, c)
                    // Cells inside the canvas get alpha 0x8C and cells outside get 0x30. Both are
                    // translucent over the backdrop.
                    val alpha  = if (inArr) 0x8C else 0x30
                    val logRow = wall.logicalRow(vr, c)
                    // Same fallback as the grid raster: an unmapped visual row 1 counts as logical
                    // row 0, and any other unmapped row counts as the last logical row.
                    val defLog = logRow ?: if (vr == 1) 0 else wall.heightRows - 1
                    val isLight = (defLog + c) % 2 == 0
                    basePaint.color = Color(((if (isLight) lightPalette[ci] else darkPalette[ci]) and 0x00FFFFFF) or (alpha shl 24))
                    canvas.drawRect(rectXYWH(ox+cellX, oy+cellY, panelW, rh), basePaint)
                    canvas.drawRect(rectXYWH(ox+cellX+0.5f, oy+cellY+0.5f, panelW-1f, rh-1f), lineBorderPaint)
                    cumY += rh
                }
            }
        }

        // Corner cutouts at each wall's corner spots that fall inside this tile.
        for (tile in tiles) {
            val wall = tile.wall
            val panelW = wall.pixelsWide * scale
            val panelH = panelW * wall.panelAspect.toFloat()
            val halfH  = panelH * 0.5f
            val ox = (tile.canvasXPx - tile.wall.manualCanvasOffsetX - minPosX) * scale
            val oy = (tile.canvasYPx - tile.wall.manualCanvasOffsetY - minPosY) * scale
            // The fill matches the 0xFF1A1A1A backdrop, so cut-away corners blend into the empty
            // area.
            val cornerFill = fillPaint(0xFF1A1A1A.toInt(), true)
            val cornerStroke = strokePaint(0xFFFFFFFF.toInt(), kotlin.math.max(1.5f, panelW * 0.03f), true)
            for (spot in wall.cornerSpots) {
                val corner = spot.pos
                val c = spot.col
                if (c < tile.startCol || c >= tile.startCol + tile.numCols) continue
                val lc = c - tile.startCol
                val vr = spot.vRow
                // The cell's x is relative to the tile's own first column.
                val cellX = ox + lc * panelW
                val cellY = oy + wall.rowY(vr, c, panelH, halfH)
                val rh = wall.rowH(vr, c, panelH, halfH)
                drawCornerCutout(s, corner, cellX, cellY, rh, panelW, cornerFill, cornerStroke)
            }
        }
    }

    if (signal && wiring != null) {
        // Tile tints — drawn first so cables overdraw on top.
        val ov = Paint().apply { isAntiAlias = false }
        for (tile in tiles) {
            val wall = tile.wall
            val panelW = wall.pixelsWide * scale
            val panelH = panelW * wall.panelAspect.toFloat()
            val halfH  = panelH * 0.5f
            val ox = (tile.canvasXPx - tile.wall.manualCanvasOffsetX - minPosX) * scale
            val oy = (tile.canvasYPx - tile.wall.manualCanvasOffsetY - minPosY) * scale
            for (c in tile.startCol until tile.startCol + tile.numCols) {
                val lc = c - tile.startCol
                val nVR = wall.visualRowCount(c)
                var cumY = 0f
                for (vr in 0 until nVR) {
                    val rh = wall.rowH(vr, c, panelH, halfH)
                    val key = PanelCoord(c, vr, wall.id)
                    // Cells without an assigned port get no tint.
                    wiring.portID(key)?.let { pid ->
                        val movedLbl = movedPorts[portLabelKey(wall.id, pid)]
                        val id = movedLbl?.portID ?: pid
                        // Processor number precedence: the moved label, then procNumberFor on the
                        // original port's processor index, then index + processorOffset + 1.
                        // Example: index 2 with offset 4 gives 7.0.
                        val pn = movedLbl?.procNumber
                            ?: procNumberFor?.invoke(pid.processorIndex)
                            ?: (pid.processorIndex + processorOffset + 1).toDouble()
                        // Keeps the port colour's RGB and uses a fixed 0xA0 alpha so the panel
                        // shows through.
                        ov.color = Color((wiringPortColor(id, wall, pn).toArgb() and 0x00FFFFFF) or 0xA0000000.toInt())
                        canvas.drawRect(rectXYWH(ox + lc * panelW + 1, oy + cumY + 1, panelW - 2, rh - 2), ov)
                    }
                    cumY += rh
                }
            }
        }
        val sigStroke = active.map { it.pixelsWide * scale * 0.12f }.average()
            .toFloat().coerceIn(1.5f, 4f)
        val linePaint = strokePaint(0, sigStroke)
        val sigDotPaint = Paint().apply { isAntiAlias = false }
        // Badges are collected and drawn after all cables, so every cable sits under every badge.
        data class SigBadge(val bx: Float, val by: Float, val line1: String, val line2: String, val argb: Int, val scale: Float = 1f)
        val sigBadges = mutableListOf<SigBadge>()
        // With a filter, only assignments whose chain starts on the selected wall are kept. Their
        // indices line up with badgeSpots below.
        val relevantAssignments = if (filterWallID != null)
            wiring.assignments.filter { it.panelChain.firstOrNull()?.wallID == filterWallID }
        else wiring.assignments
        val firstPanelPxW = active.first().pixelsWide * scale
        val sigBadgeSz = (firstPanelPxW * 0.38f).coerceIn(10f, 40f)
        // portBadgeSpots gets callbacks for panel centre and size and returns one entry per
        // assignment index. An entry may be null, and that assignment then gets no badge.
        val badgeSpots = portBadgeSpots(
            relevantAssignments,
            { c -> panelCenterById(wallById, tiles, scale, minPosX, minPosY, contentH, c) },
            { c -> panelSizeById(wallById, scale, c) },
            sigBadgeSz,
        )
        relevantAssignments.forEachIndexed { ai, a ->
            val front = a.panelChain.firstOrNull()?.wallID
            // Looked up among the active walls only. A front panel on a filtered-out wall gives
            // null, and the colour and label are then computed without a wall.
            val fgwall = front?.let { wallById[it.toString()] }
            val movedLbl = front?.let { movedPorts[portLabelKey(it, a.portID)] }
            val pid = movedLbl?.portID ?: a.portID
            val pn = movedLbl?.procNumber
                ?: procNumberFor?.invoke(a.portID.processorIndex)
                ?: (a.portID.processorIndex + processorOffset + 1).toDouble()
            val argb = wiringPortColor(pid, fgwall, pn).toArgb()
            linePaint.color = Color(argb)
            sigDotPaint.color = Color(argb)
            // Straight segments between consecutive panel centers of the chain.
            val pts = a.panelChain.mapNotNull { c ->
                val w = wallById[c.wallID.toString()] ?: return@mapNotNull null
                panelCenter(tiles, scale, minPosX, minPosY, contentH, w, c.col, c.row)
            }
            for (i in 0 until pts.size - 1) {
                val (x1, y1) = pts[i]; val (x2, y2) = pts[i + 1]
                canvas.drawLine(Offset(x1, y1), Offset(x2, y2), linePaint)
            }
            // Chain dots have a radius of 1.8 × the cable width.
            val sigDotR = sigStroke * 1.8f
            for ((px, py) in pts) canvas.drawCircle(Offset(px, py), sigDotR, sigDotPaint)
            val spot = badgeSpots[ai]
            if (pts.isNotEmpty() && spot != null) {
                val bx = spot.x
                val by = spot.y
                // The front wall's own port label is used when there is a wall, otherwise the
                // port's short label.
                val portLbl = fgwall?.cvtPortLabel(pid.portNumber) ?: pid.shortLabel
                // Same precedence as pn, kept for the badge's "P" line.
                val procNum = movedLbl?.procNumber
                    ?: procNumberFor?.invoke(a.portID.processorIndex)
                    ?: (a.portID.processorIndex + processorOffset + 1).toDouble()
                sigBadges.add(SigBadge(bx, by, "P${procNumLabel(procNum)}", portLbl, argb, spot.scale))
            }
        }
        // Draw spread badges first, then text on top.
        for (bd in sigBadges) {
            // Circles are drawn inside the mirror transform, so they land at the mirrored cable
            // positions.
            canvas.drawCircle(Offset(bd.bx, bd.by), sigBadgeSz * bd.scale, fillPaint(bd.argb))
        }
        // Close the viewFromRear mirror scope before drawing text so the labels
        // are not mirrored; their x is mirrored by hand instead.
        if (viewFromRear) canvas.restore()
        for (bd in sigBadges) {
            // The same x mapping as the mirror transform, gridW - x, so text centres over its
            // mirrored circle while staying readable.
            val rawX = if (viewFromRear) gridW - bd.bx else bd.bx
            // Font is 52% of the badge radius scaled by the spot's scale, clamped to 5..18.
            val fSz  = (sigBadgeSz * bd.scale * 0.52f).coerceIn(5f, 18f)
            val lineH = fSz * 1.05f
            val w1   = s.measureTextWidth(bd.line1, fSz, bold = true)
            // The processor line sits just above the badge centre and the port line one line
            // height below it. Both are centred on rawX by measured width.
            s.drawString(bd.line1, rawX - w1 / 2f, bd.by - lineH * 0.05f, fSz, 0xFF111111.toInt(), bold = true)
            val w2   = s.measureTextWidth(bd.line2, fSz, bold = true)
            s.drawString(bd.line2, rawX - w2 / 2f, bd.by + lineH, fSz, 0xFF111111.toInt(), bold = true)
        }
        return s.pixels()
    } else if (!signal && pwiring != null) {
        // Power cables are drawn at 80% of the base stroke width.
        val linePaint = strokePaint(0, strokeW * 0.8f)
        val dotPaint = Paint().apply { isAntiAlias = false }
        val ov = Paint().apply { isAntiAlias = false }
        // Numbering starts at startSocaNum and advances only after an output that has at least one
        // panel.
        var socaNum = startSocaNum
        data class SocaBadge(val bx: Float, val by: Float, val label: String, val argb: Int)
        val powerBadges = mutableListOf<SocaBadge>()
        // Sort SOCAs by their leftmost panel position before numbering.
        val sortedSocas = pwiring.distros
            .flatMap { dg -> dg.socapexOutputs.map { soc -> dg to soc } }
            .sortedBy { (_, soc) ->
                soc.circuits
                    .flatMap { circ ->
                        circ.panelChain.mapNotNull { c -> allWallByUUID[c.wallID]?.let { wall -> wall.groupPanelCol + c.col * wall.pixelsWide } }
                    }
                    .minOrNull() ?: Int.MAX_VALUE
            }
        // The sort key uses allWallByUUID, so order and numbering do not change when filterWallID
        // limits what is drawn. Outputs with no resolvable panel sort last. sortedBy keeps ties in
        // their original order.
        for ((_, soc) in sortedSocas) {
            // Checked on all circuits before filtering, so a filtered render keeps the same
            // numbers as the full one.
            val socHasPanels = soc.circuits.any { it.panelChain.isNotEmpty() }
            soc.circuits.forEachIndexed { circIdx, circuit ->
                if (filterWallID != null) {
                    val frontWID = circuit.panelChain.firstOrNull()?.wallID
                    if (frontWID != filterWallID) return@forEachIndexed
                }
                val argb = phaseColorsInt[circuit.phase] ?: 0xFF888888.toInt()
                linePaint.color = Color(argb)
                dotPaint.color = Color(argb)
                // The circuit number is its 1-based index within the output and counts circuits
                // skipped by the filter. Example: the second circuit of the third numbered output
                // is "S3C2".
                val soca = "S${socaNum}C${circIdx + 1}"
                val branches = circuit.yCableBranches
                if (branches != null) {
                    // Draw geometric Y topology: one polyline per branch.
                    var firstCenter: Pair<Float, Float>? = null
                    for (branch in branches) {
                        // drawPanelOverlay tints each panel and returns its centre. Panels that
                        // cannot be placed, or whose centre is outside contentH, drop out of the
                        // polyline.
                        val branchPts = branch.mapNotNull { c ->
                            drawPanelOverlay(wallByUUID, tiles, scale, minPosX, minPosY, ov, canvas, contentH, c, argb)
                        }
                        // Remembers the first point of the first branch that has one, for the
                        // badge fallback below.
                        if (firstCenter == null) firstCenter = branchPts.firstOrNull()
                        for (i in 0 until branchPts.size - 1) drawCableLine(canvas, linePaint, branchPts[i], branchPts[i + 1])
                        for ((px, py) in branchPts) canvas.drawCircle(Offset(px, py), dotR, dotPaint)
                    }
                    // S-label badge anchored at the Y junction.
                    val layout = yCableLayoutPdf(
                        panelPxW, wallByUUID, tiles, scale, minPosX, minPosY, contentH, branches
                    )
                    if (layout != null) {
                        val (branchStarts, junction) = layout
                        // Each branch joins the junction at its first panel, the panel
                        // startAndDirection used.
                        for (bs in branchStarts) {
                            drawCableLine(canvas, linePaint, junction, bs)
                        }
                        // The junction dot is 1.25 × the panel dot radius, the size the pre-pass
                        // reserved for.
                        canvas.drawCircle(Offset(junction.first, junction.second), dotR * 1.25f, dotPaint)
                        powerBadges.add(SocaBadge(junction.first, junction.second, soca, argb))
                    } else {
                        // Fallback: place at first branch's first panel.
                        firstCenter?.let { c0 ->
                            powerBadges.add(SocaBadge(c0.first, c0.second, soca, argb))
                        }
                    }
                } else {
                    val pts = circuit.panelChain.mapNotNull { c ->
                        drawPanelOverlay(wallByUUID, tiles, scale, minPosX, minPosY, ov, canvas, contentH, c, argb)
                    }
                    for (i in 0 until pts.size - 1) drawCableLine(canvas, linePaint, pts[i], pts[i + 1])
                    for ((px, py) in pts) canvas.drawCircle(Offset(px, py), dotR, dotPaint)
                    // Plain chains put their badge on the first drawn panel.
                    pts.firstOrNull()?.let { (bx, by) ->
                        powerBadges.add(SocaBadge(bx, by, soca, argb))
                    }
                }
            }
            if (socHasPanels) socaNum++
        }
        // Draw spread badges first, then text on top.
        for (bd in powerBadges) canvas.drawCircle(Offset(bd.bx, bd.by), badgeSz, fillPaint(bd.argb))
        // Close the viewFromRear mirror scope before drawing text — same reason
        // as the signal branch above.
        if (viewFromRear) canvas.restore()
        for (bd in powerBadges) {
            val rawX = if (viewFromRear) gridW - bd.bx else bd.bx
            // Font is 56% of the badge radius, clamped to 6..18. The baseline sits 0.38 × the font
            // size below the centre so the label is roughly centred on the circle vertically.
            val fontSz = (badgeSz * 0.56f).coerceIn(6f, 18f)
            val tw = s.measureTextWidth(bd.label, fontSz, bold = true)
            s.drawString(bd.label, rawX - tw / 2f, bd.by + fontSz * 0.38f, fontSz, 0xFF111111.toInt(), bold = true)
        }
        return s.pixels()
    }

    // Reached when the selected wiring kind is absent. Only the tiles are drawn, and the mirror
    // save is popped here.
    if (viewFromRear) canvas.restore()
    return s.pixels()
}

/**
 * Default processor colours, used by drawProcScreen when no palette pair is given: the light entry
 * for even cells and the dark entry at the same index for odd ones.
 */
private val procLightPalette = listOf(
    0xFFF7DF1E.toInt(),  // amber
    0xFF22C55E.toInt(),  // green
    0xFF60A5FA.toInt(),  // blue
    0xFFF87171.toInt(),  // red
    0xFFC084FC.toInt(),  // purple
)

/**
 * Must keep the same length as procLightPalette, since the index is reduced modulo that list's
 * size.
 */
private val procDarkPalette = listOf(
    0xFFB8860B.toInt(),
    0xFF166534.toInt(),
    0xFF1D4ED8.toInt(),
    0xFFB91C1C.toInt(),
    0xFF6D5BAD.toInt(),
)

/**
 * Draws one processor screen in absolute raster coordinates. It clips to the overlap of the
 * screen's raster rect and the wall's canvas, then draws in the wall's own pixel space: fills,
 * grid, labels, cutouts, then masks. Each step paints over the last, so the order matters.
 */
private fun drawProcScreen(
    s: RasterSurface,
    sc: ProcUnitScreen,
    screenWall: ScreenWall,
    layerAlpha: Float = 1f,
    palette: Pair<Int, Int>? = null,
) {
    // All geometry comes from the wall's local output raster, not the wall as placed in the group.
    val wall    = screenWall.localOutputRaster
    val canvas  = s.canvas
    val panelW  = wall.pixelsWide.toFloat()
    val panelH  = (panelW * wall.panelAspect).toFloat()
    val halfH   = panelH * 0.5f

    // Canvas size in config pixels
    val canvasW = (wall.manualCanvasWidth  ?: wall.pixelWidth).toFloat()
    val canvasH = (wall.manualCanvasHeight ?: wall.pixelHeight).toFloat()

    // Map config-pixel space → absolute PDF page space
    val origX = (sc.rasterX - sc.srcXpx).toFloat()
    val origY = (sc.rasterY - sc.srcYpx).toFloat()

    // Canvas bounds in PDF space (intersect with the proc unit's raster region)
    val canvLeft   = max(sc.rasterX.toFloat(), origX + wall.manualCanvasOffsetX)
    val canvTop    = max(sc.rasterY.toFloat(), origY + wall.manualCanvasOffsetY)
    val canvRight  = min((sc.rasterX + sc.pixelWidth).toFloat(),  origX + wall.manualCanvasOffsetX + canvasW)
    val canvBottom = min((sc.rasterY + sc.pixelHeight).toFloat(), origY + wall.manualCanvasOffsetY + canvasH)
    val clip = Rect(canvLeft, canvTop, canvRight, canvBottom)
    // Returns before any save when the overlap is empty, so the save/restore pairs below stay
    // balanced.
    if (canvRight - canvLeft <= 0f || canvBottom - canvTop <= 0f) return

    canvas.save()
    // The extra layer composites everything drawn below at layerAlpha, which is how ghost screens
    // are dimmed. The second restore below pops it.
    if (layerAlpha < 1f) {
        canvas.saveLayer(clip, Paint().also { it.alpha = layerAlpha })
    }
    // The clip is applied inside the layer, so drawing outside the visible region is discarded
    // before compositing.
    canvas.clipRect(clip)

    // Translate drawing into canvas-local space
    canvas.translate(origX, origY)

    val colorIdx = sc.colorIndex % procLightPalette.size
    val rectPaint      = Paint().apply { isAntiAlias = false }
    val sheenPaint     = Paint().apply { isAntiAlias = false }

    // 1. Fill tiles
    for (col in 0 until wall.widthPanels) {
        var yOff = 0f
        for (vRow in 0 until wall.visualRowCount(col)) {
            val rh = wall.rowH(vRow, col, panelH, halfH)
            val lx = col * panelW
            val logicalRow = wall.logicalRow(vRow, col) ?: if (vRow == 1) 0 else wall.heightRows - 1
            val isInCanvas = wall.isColumnWithinCanvas(col) && wall.isVisualRowWithinCanvas(vRow, col)
            val alpha = if (isInCanvas) 255 else 68
            val isLightTile = (logicalRow + col) % 2 == 0
            // A given palette pair's first value colours even cells and its second value odd
            // cells. Otherwise the processor palette slot chosen by the screen's colorIndex is
            // used.
            val rgb        = palette
                ?.let { p -> if (isLightTile) p.first else p.second }
                ?: if (isLightTile) procLightPalette[colorIdx] else procDarkPalette[colorIdx]
            rectPaint.color = Color((rgb and 0x00FFFFFF) or (alpha shl 24))
            canvas.drawRect(rectXYWH(lx, yOff, panelW, rh), rectPaint)
            // Only cells inside the canvas get the sheen. Cells outside stay flat at alpha 68.
            if (isInCanvas) {
                sheenPaint.shader = sheenShader(lx, yOff, panelW, rh)
                canvas.drawRect(rectXYWH(lx, yOff, panelW, rh), sheenPaint)
                sheenPaint.shader = null
            }
            yOff += rh
        }
    }

    // 2. Grid lines on all tiles
    val gridPaint = strokePaint(0xFFFFFFFF.toInt(), 4f)
    for (col in 0 until wall.widthPanels) {
        var yOff = 0f
        for (vRow in 0 until wall.visualRowCount(col)) {
            val rh = wall.rowH(vRow, col, panelH, halfH)
            canvas.drawRect(rectXYWH(col * panelW + 1f, yOff + 1f, panelW - 2f, rh - 2f), gridPaint)
            yOff += rh
        }
    }

    // 3. Panel number labels
    val fontSize = (panelW * 0.22f).coerceIn(8f, 48f)
    for (col in 0 until wall.widthPanels) {
        var yOff = 0f
        for (vRow in 0 until wall.visualRowCount(col)) {
            val rh = wall.rowH(vRow, col, panelH, halfH)
            val label = panelNumberLabel(wall, vRow, col)
            s.drawString(label, col * panelW + panelW * 0.06f, yOff + rh - panelH * 0.07f, fontSize, 0xFFFFFFFF.toInt(), bold = true)
            yOff += rh
        }
    }

    // 4. Cutout holes
    drawTileCutouts(s, wall, panelW)

    // 5. Mask disabled tiles
    maskDisabledTiles(canvas, wall, 0f, 0f, panelW, 0xFF0A0D12.toInt())

    canvas.restore()
    if (layerAlpha < 1f) canvas.restore()
}

/** Blacks out the cut-away part of corner and triangle tiles and outlines its edge. */
private fun drawTileCutouts(s: RasterSurface, wall: ScreenWall, panelW: Float) {
    val canvas = s.canvas
    val panelH = panelW * wall.panelAspect.toFloat()
    val halfH = panelH * 0.5f
    val lastCol = wall.widthPanels - 1
    val fill = fillPaint(0xFF000000.toInt(), true)
    val stroke = strokePaint(0xFFFFFFFF.toInt(), 2f, true)
    // Corner tiles: cut back to the rounded corner.
    wall.cornerSpots.forEach { spot ->
        val corner = spot.pos
        // The tile is panel-width square, so the quarter circle's radius is the panel width.
        val r = panelW
        val x = spot.col * panelW
        val y = wall.rowY(spot.vRow, spot.col, panelH, halfH)
        val h = wall.rowH(spot.vRow, spot.col, panelH, halfH)
        // For bottom corners, the top of the square band at the bottom of the row. For top
        // corners, the row top.
        val halfRowY = if (corner.isTop) y else y + h - r
        drawCornerCutout(s, corner, x, y, h, r, fill, stroke)
        // When the row is taller than the tile, draw the seam where the tile ends.
        if (corner.isTop && h > r + 1f) {
            canvas.drawLine(Offset(x, y + r), Offset(x + r, y + r), stroke)
        } else if (!corner.isTop && halfRowY > y + 1f) {
            canvas.drawLine(Offset(x, halfRowY), Offset(x + r, halfRowY), stroke)
        }
    }
    // Triangle tiles: a panel-sized triangle at the top or bottom of the cell.
    wall.triangleSpots.forEach { spot ->
        val tile = spot.pos
        val r = panelW
        val x = spot.col * panelW
        val y = wall.rowY(spot.vRow, spot.col, panelH, halfH)
        val h = wall.rowH(spot.vRow, spot.col, panelH, halfH)
        // Same square-band placement as the corners: the triangle occupies the top or bottom r of
        // the row.
        val halfRowY = if (tile.isTop) y else y + h - r
        val panelTopY = if (tile.isTop) y else halfRowY
        val path = Path()
        when (tile) {
            // Each case fills the half-square on the named corner's side of the diagonal.
            TrianglePosition.TL -> { path.moveTo(x, panelTopY); path.lineTo(x + panelW, panelTopY); path.lineTo(x, panelTopY + r) }
            TrianglePosition.TR -> { path.moveTo(x, panelTopY); path.lineTo(x + panelW, panelTopY); path.lineTo(x + panelW, panelTopY + r) }
            TrianglePosition.BL -> { path.moveTo(x, panelTopY); path.lineTo(x, panelTopY + r); path.lineTo(x + panelW, panelTopY + r) }
            TrianglePosition.BR -> { path.moveTo(x + panelW, panelTopY); path.lineTo(x, panelTopY + r); path.lineTo(x + panelW, panelTopY + r) }
        }
        path.close()
        canvas.drawPath(path, fill)
        when (tile) {
            // The stroked diagonal is the hypotenuse between the filled half and the remaining
            // panel.
            TrianglePosition.TL, TrianglePosition.BR ->
                canvas.drawLine(Offset(x + panelW, panelTopY), Offset(x, panelTopY + r), stroke)
            TrianglePosition.TR, TrianglePosition.BL ->
                canvas.drawLine(Offset(x, panelTopY), Offset(x + panelW, panelTopY + r), stroke)
        }

        // Same seam rule as for corner tiles.
        if (tile.isTop && h > r + 1f) {
            canvas.drawLine(Offset(x, y + r), Offset(x + panelW, y + r), stroke)
        } else if (!tile.isTop && halfRowY > y + 1f) {
            canvas.drawLine(Offset(x, halfRowY), Offset(x + panelW, halfRowY), stroke)
        }
    }
    // Big triangle tiles: a triangle spanning the whole cell.
    wall.bigTriangleSpots.forEach { spot ->
        val tile = spot.pos
        val x = spot.col * panelW
        val y = wall.rowY(spot.vRow, spot.col, panelH, halfH)
        val w = panelW
        val h = wall.rowH(spot.vRow, spot.col, panelH, halfH)
        val path = Path()
        when (tile) {
            BigTrianglePosition.TL -> { path.moveTo(x, y); path.lineTo(x + w, y); path.lineTo(x, y + h) }
            BigTrianglePosition.TR -> { path.moveTo(x, y); path.lineTo(x + w, y); path.lineTo(x + w, y + h) }
            BigTrianglePosition.BL -> { path.moveTo(x, y); path.lineTo(x, y + h); path.lineTo(x + w, y + h) }
            BigTrianglePosition.BR -> { path.moveTo(x + w, y); path.lineTo(x, y + h); path.lineTo(x + w, y + h) }
        }
        path.close()
        canvas.drawPath(path, fill)
        when (tile) {
            BigTrianglePosition.TL, BigTrianglePosition.BR ->
                canvas.drawLine(Offset(x + w, y), Offset(x, y + h), stroke)
            BigTrianglePosition.TR, BigTrianglePosition.BL ->
                canvas.drawLine(Offset(x, y), Offset(x + w, y + h), stroke)
        }
    }
}

/**
 * Draws a coordinate pill and an optional processor tag pill for each block of processing units.
 */
private fun drawProcAnnotations(
    s: RasterSurface,
    blocks: List<Pair<List<ProcUnitScreen>, String?>>,
    rasterH: Int,
    dim: Boolean = false,
    /** Optional label size; when null it is derived from [rasterH]. */
    fontPx: Float? = null,
    /** Raster rect of the title block; labels are moved clear of it. */
    avoid: Rect? = null
) {
    // Each block is one or more screens plus an optional tag. The coordinate chip and tag are
    // positioned from the block's bounding box.
    if (blocks.isEmpty()) return
    // Font defaults to 2.2% of the raster height, clamped to 10..26. Example: rasterH 1000 gives
    // 22.
    val fs = fontPx ?: (rasterH * 0.022f).coerceIn(10f, 26f)
    val pillH = fs * 1.45f
    val pad = fs * 0.35f
    // Dim mode lowers the opacity of both the pill fill and the text.
    val fill = fillPaint(if (dim) 0x77000000.toInt() else 0xC8000000.toInt(), true)
    val ink = if (dim) 0x99FFFFFF.toInt() else 0xFFFFFFFF.toInt()
    blocks.forEach { (block, procTag) ->
        val x = block.minOf { it.rasterX }
        val y = block.minOf { it.rasterY }
        val right = block.maxOf { it.rasterX + it.pixelWidth }.toFloat()
        // Coordinate chip at the block's top-left corner.
        val coord = "($x, $y)"
        // Uses the same width formula as annotationPill, so the overlap test below matches the
        // drawn chip.
        val coordW = s.measureTextWidth(coord, fs, true) + fs * 0.9f
        // The coordinate chip moves below the title pill when they would overlap.
        val chipY = clearOfTitle(avoid, pillH, pad, x + pad, y + pad, coordW)
        annotationPill(s, fs, pillH, fill, ink, x + pad, chipY, coord)
        // Processor tag chip, centred over the block. If it would overlap the coordinate chip,
        // put it beside that chip when it fits, otherwise on the next row; then keep it clear
        // of the title.
        if (procTag != null) {
            val tagW = s.measureTextWidth(procTag, fs, true) + fs * 0.9f
            var tagX = (x + right) / 2f - tagW / 2f
            var tagY = y + pad
            // The tag is moved only when its centred left edge would overlap the coordinate chip
            // and that chip is still on the top row. Example: block x 0..400, fs 20, coordW 100,
            // tagW 300 gives tagX 50 < 114. 114 + 300 exceeds 393, so the tag drops one row below
            // the chip.
            if (tagX < x + pad + coordW + pad && chipY <= y + pad) {
                if (x + pad + coordW + pad + tagW <= right - pad) tagX = x + pad + coordW + pad
                else { tagX = x + pad; tagY = chipY + pillH + pad * 0.6f }
            }
            val safeTagY = clearOfTitle(avoid, pillH, pad, tagX, tagY, tagW)
            annotationPill(s, fs, pillH, fill, ink, tagX, safeTagY, procTag)
        }
    }
}

// Allocates a raster surface with its long edge capped at 4096 px, fills the backdrop, and
// scales the canvas uniformly so callers can keep drawing in logical coordinates.
private fun rasterSurfaceFor(rasterW: Int, rasterH: Int, text: TextMeasurer): RasterSurface {
    // Scales the longer side down to the cap. Example: 8000 × 2000 gives 0.512 and a 4096 × 1024
    // surface, rounded up.
    val scale = minOf(1f, MAX_RASTER_SIDE.toFloat() / maxOf(rasterW, rasterH))
    val surface = RasterSurface(ceil(rasterW * scale).toInt().coerceAtLeast(1),
        ceil(rasterH * scale).toInt().coerceAtLeast(1), text)
    // Backdrop colour that drawProcScreen's mask and the processor cutouts are drawn to match.
    surface.clear(0xFF0A0D12.toInt())
    if (scale < 1f) surface.canvas.scale(scale, scale)
    return surface
}

// Dashed outline around the whole raster, scaled to its larger side.
private fun drawRasterBoundary(s: RasterSurface, rasterW: Int, rasterH: Int) {
    // Stroke and dash lengths scale with the larger side. Example: 4000 gives a 4.8 px stroke and
    // 40/24 dashes.
    val bigDim = max(rasterW, rasterH).toFloat()
    s.canvas.drawRect(
        Rect(0f, 0f, rasterW.toFloat(), rasterH.toFloat()),
        strokePaint(
            argb = 0x55FFFFFF,
            width = max(2f, bigDim * 0.0012f),
            dash = floatArrayOf(bigDim * 0.010f, bigDim * 0.006f)
        )
    )
}

/** Dark pill with white title text at the top-center of a processor free-body.
 *  Returns its rect so the annotation callouts can dodge it. */
private fun drawTitlePill(s: RasterSurface, cx: Float, minY: Float, rasterH: Int, title: String): Rect {
    // Title font is 3% of the raster height, clamped to 14..44.
    val titleFs = (rasterH * 0.030f).coerceIn(14f, 44f)
    val tw     = s.measureTextWidth(title, titleFs, bold = true)
    val pillW  = tw + titleFs * 1.2f
    val pillH  = titleFs * 1.5f
    val pillX  = cx - pillW / 2f
    // The pill starts half a font size below the top of the screens it labels.
    val pillY  = minY + titleFs * 0.5f
    s.canvas.drawRoundRect(
        pillX, pillY, pillX + pillW, pillY + pillH, pillH / 2f, pillH / 2f,
        fillPaint(0xC8000000.toInt(), antiAlias = true)
    )
    s.drawString(title, cx - tw / 2f, pillY + titleFs * 1.1f, titleFs, 0xFFFFFFFF.toInt(), bold = true)
    // Returned so drawProcAnnotations can move chips below it.
    return rectXYWH(pillX, pillY, pillW, pillH)
}


/**
 * Render one processor's free-body into a single raster — its own screens at
 * full opacity plus any ghost screens drawn dimmed underneath, the free-body
 * boundary, the "Processor N" title, and the screen-annotation callouts.
 * Returns null when the raster would be empty.
 */
fun renderProcessorRaster(
    unit: ProcessorUnit,
    rasterW: Int, rasterH: Int,
    allWalls: List<ScreenWall>,
    text: TextMeasurer,
    coordFontPx: Float? = null
): RasterPixels? {
    // A zero or negative size returns null before any surface is made.
    if (rasterW <= 0 || rasterH <= 0) return null
    val s = rasterSurfaceFor(rasterW, rasterH, text)
    val bigDim = max(rasterW, rasterH).toFloat()
    val wallById = allWalls.associateBy { it.id }
    // Ghost and own screens are split so ghosts can be drawn dimmed first and then covered by the
    // processor's own screens.
    val ownScreens = unit.screens.filter { !it.isGhost }
    val ghostScreens = unit.screens.filter { it.isGhost }

    // Ghost screens — dimmed underneath with a dashed outline.
    ghostScreens.forEach { sc ->
        val wall = wallById[sc.wallID] ?: return@forEach
        // Ghosts use the default processor palette, composited at 28% opacity.
        drawProcScreen(s, sc, wall, layerAlpha = 0.28f)
        // The dashed outline follows the screen's full raster rect and is not clipped to the
        // wall's canvas the way the fill is.
        s.canvas.drawRect(
            rectXYWH(
                sc.rasterX.toFloat(), sc.rasterY.toFloat(),
                sc.pixelWidth.toFloat(), sc.pixelHeight.toFloat()
            ),
            strokePaint(
                0x66FFFFFF, width = max(1.5f, bigDim * 0.0008f),
                dash = floatArrayOf(bigDim * 0.006f, bigDim * 0.004f)
            )
        )
    }
    // This processor's own screens.
    ownScreens.forEach { sc ->
        val wall = wallById[sc.wallID] ?: return@forEach
        // Own screens get layoutPalette's colours and are drawn after the ghosts, so they cover
        // them where they overlap.
        drawProcScreen(s, sc, wall, palette = layoutPalette(unit, sc))
    }
    // The boundary is drawn over all screens but before the title and pills.
    drawRasterBoundary(s, rasterW, rasterH)

    // Centered "Processor N" label — painted FIRST so the annotation
    // callouts know where it sits and can dodge around it instead of crossing.
    // Sits at the top-center of the freebody bounding rect.
    var titleRect: Rect? = null
    // With no own screens there is no title, titleRect stays null and chips are not displaced.
    if (ownScreens.isNotEmpty()) {
        val minX = ownScreens.minOf { it.rasterX }.toFloat()
        val maxX = ownScreens.maxOf { it.rasterX + it.pixelWidth }.toFloat()
        val cx = (minX + maxX) / 2f
        val minY = ownScreens.minOf { it.rasterY }.toFloat()
        titleRect = drawTitlePill(s, cx, minY, rasterH, "Processor ${procNumLabel(unit.number)}")
    }

    // Annotations: ghosts (source P-label or "clone", dimmed) then the processor's own.
    // Pass the title rect so the callouts route around it.
    val ghostTag = unit.cloneOfNumber?.let { n -> "P${procNumLabel(n)}" } ?: "clone"
    // Each screen is its own block, so every screen gets its own coordinate chip. Ghost chips are
    // drawn first so own chips paint over them.
    drawProcAnnotations(
        s,
        ghostScreens.map { listOf(it) to ghostTag },
        rasterH, dim = true, fontPx = coordFontPx, avoid = titleRect
    )
    drawProcAnnotations(s, ownScreens.map { listOf(it) to null }, rasterH, fontPx = coordFontPx, avoid = titleRect)

    return s.pixels()
}

/**
 * Render ≥1 processors sharing one clone network into a single raster — each
 * processor with its own palette, no ghosts, the free-body frame, and a shared
 * "Processors …" title. The annotation callouts name each screen with its
 * processor. Returns null for an empty input.
 */
fun renderCloneFamilyRaster(
    units: List<ProcessorUnit>,
    rasterW: Int, rasterH: Int,
    allWalls: List<ScreenWall>,
    text: TextMeasurer,
    coordFontPx: Float? = null
): RasterPixels? {
    if (rasterW <= 0 || rasterH <= 0 || units.isEmpty()) return null
    val s = rasterSurfaceFor(rasterW, rasterH, text)
    val wallById = allWalls.associateBy { it.id }
    // Each unit uses its own palette. Units later in the list cover earlier ones where screens
    // overlap.
    units.forEach { u ->
        u.screens.filter { !it.isGhost }.forEach { sc ->
            val wall = wallById[sc.wallID] ?: return@forEach
            drawProcScreen(s, sc, wall, palette = layoutPalette(u, sc))
        }
    }
    drawRasterBoundary(s, rasterW, rasterH)

    // Family title first so callouts know its rect and can dodge. Centered over
    // the union of the cloned screens at the top edge.
    var titleRect: Rect? = null
    // Ghost screens are ignored throughout, both for the title position and for the annotations.
    val all = units.flatMap { u -> u.screens.filter { !it.isGhost } }
    if (all.isNotEmpty()) {
        val minX = all.minOf { it.rasterX }.toFloat()
        val maxX = all.maxOf { it.rasterX + it.pixelWidth }.toFloat()
        val cx = (minX + maxX) / 2f
        val minY = all.minOf { it.rasterY }.toFloat()
        // Numbers are joined with " + ". Example: units 1 and 2 give "Processors 1 + 2  ·  one
        // shared feed".
        val title = "Processors " +
            units.joinToString(" + ") { procNumLabel(it.number) } + "  ·  one shared feed"
        titleRect = drawTitlePill(s, cx, minY, rasterH, title)
    }

    // Annotations: every cloned screen, named by its processor.
    val blocks = units.flatMap { u ->
        u.screens.filter { !it.isGhost }.map { sc -> listOf(sc) to "P${procNumLabel(u.number)}" }
    }
    drawProcAnnotations(s, blocks, rasterH, fontPx = coordFontPx, avoid = titleRect)
    return s.pixels()
}

fun logoWithShadow(logo: RasterPixels, shadowPx: Int = 4): RasterPixels {
    // A margin of three shadow widths on each side. It holds the blur spread and the shadow
    // offset.
    val pad = shadowPx * 3
    val w = logo.width + 2 * pad
    val h = logo.height + 2 * pad
    // Separable Gaussian blur of the logo's alpha (the shadow shape).
    val sigma = 0.45 * shadowPx
    // The kernel reaches three sigmas. Example: shadowPx 4 gives sigma 1.8, radius 6, 13 taps and
    // a pad of 12.
    val radius = ceil(sigma * 3).toInt()
    val kernel = DoubleArray(2 * radius + 1) { i ->
        val d = (i - radius).toDouble()
        exp(-d * d / (2 * sigma * sigma))
    }
    // Normalised so the taps sum to 1, so a solid area keeps its full alpha after blurring.
    val kSum = kernel.sum()
    kernel.indices.forEach { kernel[it] /= kSum }
    val src = DoubleArray(w * h)
    // Only the logo's alpha is copied, placed shadowPx further right and down than the logo
    // itself, which offsets the shadow.
    for (y in 0 until logo.height) for (x in 0 until logo.width) {
        src[(y + pad + shadowPx) * w + (x + pad + shadowPx)] =
            ((logo.argb[y * logo.width + x] ushr 24) and 0xff) / 255.0
    }
    val tmp = DoubleArray(w * h)
    // Horizontal pass. Taps beyond the image edge add nothing, which fades the shadow at the
    // border.
    for (y in 0 until h) for (x in 0 until w) {
        var acc = 0.0
        for (k in -radius..radius) {
            val xx = x + k
            if (xx in 0 until w) acc += src[y * w + xx] * kernel[k + radius]
        }
        tmp[y * w + x] = acc
    }
    val out = IntArray(w * h)
    // Peak shadow opacity is 58/255.
    val shadowA = 58 / 255.0
    // The vertical pass and compositing share one loop, so the blurred alpha is used as soon as it
    // is complete.
    for (y in 0 until h) for (x in 0 until w) {
        var acc = 0.0
        for (k in -radius..radius) {
            val yy = y + k
            if (yy in 0 until h) acc += tmp[yy * w + x] * kernel[k + radius]
        }
        val sAlpha = acc * shadowA
        // Logo on top of the shadow (source-over), straight (unpremultiplied) alpha.
        val lx = x - pad; val ly = y - pad
        val logoPx = if (lx in 0 until logo.width && ly in 0 until logo.height)
            logo.argb[ly * logo.width + lx] else 0
        val lAlpha = ((logoPx ushr 24) and 0xff) / 255.0
        // Source-over alpha: logo alpha plus the shadow alpha the logo leaves uncovered.
        val outA = lAlpha + sAlpha * (1 - lAlpha)
        out[y * w + x] = if (outA <= 0.0) 0 else {
            // The shadow adds no colour, so each channel is the logo's channel weighted by its
            // alpha and divided by the output alpha. Example: a pixel with no logo and shadow
            // alpha 0.2 comes out black at alpha 51.
            val ch = { shift: Int ->
                val lc = (logoPx shr shift) and 0xff
                ((lc * lAlpha) / outA).roundToInt().coerceIn(0, 255)
            }
            (((outA * 255).roundToInt().coerceIn(0, 255)) shl 24) or (ch(16) shl 16) or
                (ch(8) shl 8) or ch(0)
        }
    }
    return RasterPixels(w, h, out)
}

// Processor number for a grid cell. Unless `backupOwnNumber` is set, indices at or past `base`
// are counted from `base`.
private fun procNumberAt(
    backupOwnNumber: Boolean, base: Int, gk: String?, startNumber: Int,
    processors: List<ProcessorConfig>, idx: Int,
): Double {
    // Indices from base onward restart at 0 unless backups keep their own numbers. Example: base
    // 4, idx 5, startNumber 10 and no group key gives 12.0.
    val localIdx = if (backupOwnNumber || idx < base) idx else idx - base
    // With a group key, effectiveProcessorNumber gets the default number, the key, the local index
    // and the configs.
    return if (gk != null) effectiveProcessorNumber(localIdx + startNumber + 1, gk, localIdx, processors)
    else (localIdx + startNumber + 1).toDouble()
}

// Cable origin for a branch: first panel center + a direction pointing away from the 2nd panel.
private fun startAndDirection(
    wallByUUID: Map<UUID, ScreenWall>, tiles: List<PdfTile>, scale: Float,
    contentX: Int, contentY: Int, contentH: Int, branch: List<PanelCoord>,
): Pair<Pair<Float, Float>, Pair<Float, Float>>? {
    // Panels on unknown walls or with centres outside contentH are skipped, so the first usable
    // panel becomes the start.
    val centers = branch.mapNotNull { pc ->
        wallByUUID[pc.wallID]?.let { panelCenter(tiles, scale, contentX, contentY, contentH, it, pc.col, pc.row) }
    }
    if (centers.isEmpty()) return null
    val start = centers.first()
    // A unit vector from the second centre to the first, pointing away from the chain. A single
    // panel, or two coincident centres, gives (0, -1), which points up. Example: start (100, 50)
    // and next (100, 80) give (0, -1).
    val dir = if (centers.size >= 2) {
        val dx = start.first - centers[1].first; val dy = start.second - centers[1].second
        val mag = sqrt((dx * dx + dy * dy).toDouble()).toFloat()
        if (mag > 0.001f) Pair(dx / mag, dy / mag) else Pair(0f, -1f)
    } else Pair(0f, -1f)
    return Pair(start, dir)
}

private fun drawCableLine(canvas: Canvas, linePaint: Paint, a: Pair<Float, Float>, b: Pair<Float, Float>) =
    canvas.drawLine(Offset(a.first, a.second), Offset(b.first, b.second), linePaint)

// Center pixel of a logical panel cell, or null when no tile shows the wall or the center
// falls outside the drawn canvas height.
private fun panelCenter(
    tiles: List<PdfTile>, scale: Float, contentX: Int, contentY: Int, contentH: Int,
    wall: ScreenWall, col: Int, row: Int,
): Pair<Float, Float>? {
    // Prefers the tile holding the column. Otherwise it uses the wall's first tile and computes x
    // relative to that tile's startCol.
    val tile = tiles.firstOrNull { it.wall.id == wall.id && col in it.startCol until (it.startCol + it.numCols) }
        ?: tiles.firstOrNull { it.wall.id == wall.id } ?: return null
    val panelW = wall.pixelsWide * scale
    val panelH = panelW * wall.panelAspect.toFloat()
    val halfH = panelH * 0.5f
    // Offsets are removed exactly as in the draw passes, so centres line up with the drawn cells.
    val ox = (tile.canvasXPx - tile.wall.manualCanvasOffsetX - contentX) * scale
    val oy = (tile.canvasYPx - tile.wall.manualCanvasOffsetY - contentY) * scale
    val cx = ox + (col - tile.startCol) * panelW + panelW / 2f
    val cy = oy + wall.rowY(row, col, panelH, halfH) + wall.rowH(row, col, panelH, halfH) / 2f
    // Only y is range-checked. Example: contentH 200 and a centre at y 210 returns null, which
    // drops the panel from cable chains.
    return if (cy >= 0f && cy < contentH) Pair(cx, cy) else null
}

// Joins several cable branches at a shared junction, stepped out from their average start along
// their average direction. Returns the per-branch start points plus the junction, or null when
// fewer than two branches have a start.
private fun yCableLayoutPdf(
    panelPxW: Float,
    wallByUUID: Map<UUID, ScreenWall>, tiles: List<PdfTile>, scale: Float,
    contentX: Int, contentY: Int, contentH: Int,
    branches: List<List<PanelCoord>>,
): Pair<List<Pair<Float, Float>>, Pair<Float, Float>>? {
    // Branches with no usable panel are left out before counting.
    val infos = branches.mapNotNull { branch ->
        startAndDirection(wallByUUID, tiles, scale, contentX, contentY, contentH, branch)
    }
    if (infos.size < 2) return null
    // The junction sits 0.6 panel widths from the average start along the average direction.
    val yPtDist = panelPxW * 0.6f
    val n = infos.size.toFloat()
    val avgX = infos.sumOf { it.first.first.toDouble() }.toFloat() / n
    val avgY = infos.sumOf { it.first.second.toDouble() }.toFloat() / n
    val avgDirX = infos.sumOf { it.second.first.toDouble() }.toFloat() / n
    val avgDirY = infos.sumOf { it.second.second.toDouble() }.toFloat() / n
    // The averaged direction is not normalised, so opposite directions cancel and the junction
    // sits at the average start. Example: starts (100, 50) and (200, 50), both pointing (0, -1),
    // with panelPxW 40 give (150, 26).
    val yPt = Pair(avgX + avgDirX * yPtDist, avgY + avgDirY * yPtDist)
    return Pair(infos.map { it.first }, yPt)
}

// Center pixel of a panel coord by wall UUID string.
private fun panelCenterById(
    wallById: Map<String, ScreenWall>, tiles: List<PdfTile>, scale: Float,
    contentX: Int, contentY: Int, contentH: Int, c: PanelCoord,
): Pair<Float, Float>? =
    wallById[c.wallID.toString()]?.let { panelCenter(tiles, scale, contentX, contentY, contentH, it, c.col, c.row) }

// Physical pixel size of one panel cell by wall UUID string.
private fun panelSizeById(wallById: Map<String, ScreenWall>, scale: Float, c: PanelCoord): Pair<Float, Float>? =
    wallById[c.wallID.toString()]?.let { w ->
        val pw = w.pixelsWide * scale
        // Height comes from rowH with the coord's row as a visual row, so half-height and
        // companion rows report half the panel height.
        val ph = pw * w.panelAspect.toFloat()
        Pair(pw, w.rowH(c.row, c.col, ph, ph * 0.5f))
    }

// Tints one panel's footprint (1px inset) and returns the cell center for connecting cables.
private fun drawPanelOverlay(
    wallByUUID: Map<UUID, ScreenWall>, tiles: List<PdfTile>, scale: Float,
    contentX: Int, contentY: Int,
    ov: Paint, canvas: Canvas, contentH: Int, coord: PanelCoord, argb: Int,
): Pair<Float, Float>? {
    val wall = wallByUUID[coord.wallID] ?: return null
    // Uses the same tile choice as panelCenter, so the tint and the returned centre describe the
    // same cell.
    val tile = tiles.firstOrNull { it.wall.id == wall.id && coord.col in it.startCol until it.startCol + it.numCols }
        ?: tiles.firstOrNull { it.wall.id == wall.id } ?: return null
    val panelW = wall.pixelsWide * scale
    val panelH = panelW * wall.panelAspect.toFloat()
    val halfH = panelH * 0.5f
    val ox = (tile.canvasXPx - tile.wall.manualCanvasOffsetX - contentX) * scale
    val oy = (tile.canvasYPx - tile.wall.manualCanvasOffsetY - contentY) * scale
    val x = ox + (coord.col - tile.startCol) * panelW
    val y = oy + wall.rowY(coord.row, coord.col, panelH, halfH)
    val h = wall.rowH(coord.row, coord.col, panelH, halfH)
    // The tint is drawn even when panelCenter then returns null for a centre outside contentH.
    ov.color = Color((argb and 0x00FFFFFF) or 0xA0000000.toInt())
    canvas.drawRect(rectXYWH(x + 1, y + 1, panelW - 2, h - 2), ov)
    return panelCenter(tiles, scale, contentX, contentY, contentH, wall, coord.col, coord.row)
}

// A filled rounded annotation pill with its label. Returns the pill width.
private fun annotationPill(
    surface: RasterSurface, fs: Float, pillH: Float, fill: Paint, ink: Int,
    x: Float, y: Float, label: String,
): Float {
    // The width is the text plus 0.9 × the font size, and the text is inset by half of that
    // padding, so it sits centred.
    val pillW = surface.measureTextWidth(label, fs, true) + fs * 0.9f
    surface.canvas.drawRoundRect(x, y, x + pillW, y + pillH, pillH / 2f, pillH / 2f, fill)
    surface.drawString(label, x + fs * 0.45f, y + fs * 1.05f, fs, ink, true)
    // Returned for callers that need the width. drawProcAnnotations computes the same width itself
    // beforehand.
    return pillW
}

// Moves a pill below the title rect when the two would overlap; otherwise keeps its y.
private fun clearOfTitle(
    avoid: Rect?, pillH: Float, pad: Float, lx: Float, ly: Float, lw: Float,
): Float =
    if (avoid != null && lx < avoid.right && lx + lw > avoid.left &&
        ly < avoid.bottom && ly + pillH > avoid.top
    ) avoid.bottom + pad * 0.6f else ly

private fun procLabel(unit: ProcessorUnit): CharSequence =
    procNumLabel(unit.number)

/**
 * Build the processor-number lookup for one content-page group. The lookup maps an
 * index to its processor number, using the group's first non-empty wall, a base of at
 * least 1, the given [offset] and [configs], and whether the spec
 * [com.lorlanix.models.ProcessorType] has `backupGetsOwnProcessorNumber` set.
 */
fun pdfProcNumberFor(
    group: List<ScreenWall>,
    offset: Int,
    configs: List<ProcessorConfig>,
): (Int) -> Double {
    // The first non-empty wall supplies the group key and processor type. With no such wall, the
    // key is null and backups do not keep their own numbers.
    val primary = group.firstOrNull { !it.isEmpty }
    val gk = primary?.let { processorGroupKey(it.subgroupID, it.processorGroupID, it.id) }
    // The base is at least 1 even when the router reports 0, so the numbering restart in
    // procNumberAt always has a positive threshold.
    val base = maxOf(1, WiringAutoRouter.baseProcessorCount(group.filter { !it.isEmpty }))
    val backupOwnNumber = primary?.processorType?.backupGetsOwnProcessorNumber ?: false
    // The lambda captures these values once, so later changes to the group or configs do not reach
    // a lookup already returned.
    return { idx -> procNumberAt(backupOwnNumber, base, gk, offset, configs, idx) }
}
