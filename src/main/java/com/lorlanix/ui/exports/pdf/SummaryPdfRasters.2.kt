package com.lorlanix.ui.exports.pdf

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.text.TextMeasurer
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.getCornerSpots
import com.lorlanix.models.getGroupRasterOriginX
import com.lorlanix.models.getGroupRasterOriginY
import com.lorlanix.models.panelNumberLabel
import java.util.UUID

/**
 * Renders the grid layout for a group of [ScreenWall]s into a portable [RasterPixels]. The raster
 * is drawn 2× [cellW] wide and scaled down to at most 4096 px tall. Returns null when there is
 * nothing to draw.
 */
fun renderGridRaster(group: List<ScreenWall>, cellW: Int, text: TextMeasurer): RasterPixels? {
    val active = group.filter { !it.isEmpty }
    if (active.isEmpty()) return null
    val singleRaster = active.filter { it.isSingleRasterGroup }
    val singleRasterGids = singleRaster.mapNotNull { it.processorGroupID }.distinct()
        .filter { gid -> active.count { it.processorGroupID == gid } > 1 }.toSet()
    val badgedClusterGids = mutableSetOf<UUID>()
    val tiles = buildPdfTiles(active)

    // The group canvas crop wins over per-wall manual canvas settings. The resulting array is
    // [left, top, right, bottom] in canvas pixels.
    val groupOvr = active.firstOrNull()?.groupCanvasCrop?.let { crop ->
        val ox = active.first().getGroupRasterOriginX()
        val oy = active.first().getGroupRasterOriginY()
        intArrayOf(ox, oy, ox + (crop.x2 - crop.x1), oy + (crop.y2 - crop.y1))
    } ?: active.firstOrNull()?.takeIf {
        it.manualCanvasWidth != null || it.manualCanvasHeight != null ||
            it.manualCanvasOffsetX != 0 || it.manualCanvasOffsetY != 0
    }?.let { first ->
        val bx = first.groupPanelCol
        // A non-zero groupCanvasY replaces the panel-row origin. A zero value falls back to
        // groupPanelRow.
        val by = if (first.groupCanvasY != 0) first.groupCanvasY else first.groupPanelRow
        val pw = first.manualCanvasWidth ?: first.pixelWidth
        val ph = first.manualCanvasHeight ?: first.pixelHeight
        intArrayOf(
            bx + first.manualCanvasOffsetX, by + first.manualCanvasOffsetY,
            bx + first.manualCanvasOffsetX + pw, by + first.manualCanvasOffsetY + ph,
        )
    }

    // With no override, the Int.MAX_VALUE and 0 sentinels leave the min and max to the tiles
    // alone. With no tiles, the bounds default to 0..1.
    fun unionMinX() = minOf(tiles.minOfOrNull { it.canvasXPx } ?: 0, groupOvr?.get(0) ?: Int.MAX_VALUE)
    fun unionMinY() = minOf(tiles.minOfOrNull { it.canvasYPx } ?: 0, groupOvr?.get(1) ?: Int.MAX_VALUE)
    fun unionMaxX() = maxOf(tiles.maxOfOrNull { it.canvasXPx + it.numCols * it.wall.pixelsWide } ?: 1, groupOvr?.get(2) ?: 0)
    fun unionMaxY() = maxOf(tiles.maxOfOrNull { it.canvasYPx + it.wall.pixelHeight } ?: 1, groupOvr?.get(3) ?: 0)

    val minX = unionMinX(); val minY = unionMinY()
    // The extent is coerced to at least 1 so the scale division below can never divide by zero.
    val physW = (unionMaxX() - minX).coerceAtLeast(1)
    val physH = (unionMaxY() - minY).coerceAtLeast(1)
    val renderW = cellW * 2
    // Width is fixed to renderW and height follows the aspect ratio. For example, physW=1920,
    // physH=1080, cellW=300 gives scale 0.3125 and renderH 337.
    val scale = renderW.toFloat() / physW
    val renderH = (physH * scale).toInt().coerceAtLeast(4)
    // keep the surface at most 4096 px tall
    val clampH = minOf(1f, 4096f / renderH)

    val s = RasterSurface((renderW * clampH).toInt().coerceAtLeast(1), (renderH * clampH).toInt().coerceAtLeast(1), text)
    val canvas = s.canvas
    s.clear(0xFF111111.toInt())
    // All later coordinates stay in renderW/renderH space, and this scale maps them onto the
    // smaller surface.
    if (clampH < 1f) canvas.scale(clampH, clampH)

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
        val ci = w.colorIndex % lightPalette.size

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
                val valid = w.isColumnWithinCanvas(col) && w.isVisualRowWithinCanvas(vRow, col)
                // Panels outside the canvas are drawn at alpha 68 of 255, roughly 27%, instead of
                // being skipped. This keeps the grid shape visible.
                val alpha = if (valid) 255 else 68
                val baseColor = if ((lr + col) % 2 == 0) lightPalette[ci] else darkPalette[ci]
                // This replaces the palette colour's alpha byte with the computed alpha.
                p.color = Color((baseColor and 0x00FFFFFF) or (alpha shl 24))
                canvas.drawRect(rectXYWH(ox + px, oy + y, panelW, h), p)
                sheen.shader = sheenShader(ox + px, oy + y, panelW, h)
                canvas.drawRect(rectXYWH(ox + px, oy + y, panelW, h), sheen)
                // The shader is cleared so the shared sheen paint carries no gradient into later
                // draws.
                sheen.shader = null
                // The outline is inset by 1px on each side so adjacent panel borders do not
                // overlap.
                canvas.drawRect(rectXYWH(ox + px + 1, oy + y + 1, panelW - 2f, h - 2f), panelLinePaint)
                y += h
            }
        }

        val cutFill = fillPaint(0xFF111111.toInt(), true)
        val cutStroke = strokePaint(0xFFFFFFFF.toInt(), maxOf(1.5f, panelW * 0.03f), true)
        getCornerSpots(w).forEach { spot ->
            val cPos: CornerPosition = spot.pos
            val col = spot.col
            // Corner spots on columns outside this tile's column range belong to another tile of
            // the same wall and are skipped here.
            if (col >= tile.startCol && col < tile.startCol + tile.numCols) {
                val lc = col - tile.startCol
                val vRow = spot.vRow
                val cellX = ox + lc * panelW
                val rowYCell = w.rowY(vRow, col, panelH, halfH)
                val cellY = oy + rowYCell
                val cellH = w.rowH(vRow, col, panelH, halfH)
                drawCornerCutout(s, cPos, cellX, cellY, cellH, panelW, cutFill, cutStroke)
            }
        }

        // For example, panelW=40 gives 8.8, while very small or very large panels clamp to 5..18.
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
                s.drawString(lbl, ox + lc * panelW + lPad, oy + y + h - bPad, fontSize, 0xFFFFFFFF.toInt(), bold = true)
                y += h
            }
        }

        val gid = tile.wall.processorGroupID
        // Walls without a processor group, or in a group not shared by several single-raster
        // walls, always get a badge. Otherwise only the first tile of each group gets one, because
        // Set.add returns true only on the first insert.
        val showBadge = gid == null || gid !in singleRasterGids || badgedClusterGids.add(gid)
        if (showBadge) {
            val coordSize = (panelW * 0.16f).coerceIn(6f, 12f)
            val coordStr = "(${tile.canvasXPx}, ${tile.canvasYPx})"
            val tw = s.measureTextWidth(coordStr, coordSize)
            // dark badge + coordinate text, top-left
            canvas.drawRect(Rect(ox + 2, oy + 2, ox + tw + 10, oy + coordSize + 8), fillPaint(0xCC000000.toInt()))
            s.drawString(coordStr, ox + 4, oy + coordSize + 4, coordSize, 0xFFFFFFFF.toInt())
        }
    }

    // canvas-offset shading (manual canvas space outside the canvas rect)
    val shade = fillPaint(0xA6111111.toInt())
    tiles.forEach { tile ->
        val w = tile.wall
        // Any non-zero offset, including a negative one, triggers shading. The dash pass below
        // uses only positive offsets.
        val hasOffset = w.manualCanvasOffsetY != 0 || w.manualCanvasOffsetX != 0 ||
            w.manualCanvasWidth != null || w.manualCanvasHeight != null
        if (!hasOffset) return@forEach
        val ox = (tile.canvasXPx - minX) * scale
        val oy = (tile.canvasYPx - minY) * scale
        val tileW = tile.numCols * w.pixelsWide * scale
        val tileH = w.pixelHeight * scale
        val tR = ox + tileW
        val tB = oy + tileH
        // Each edge of the canvas rect is clamped into the tile, so the four shade bands never
        // extend outside the tile.
        val cT = (oy + w.manualCanvasOffsetY * scale).coerceIn(oy, tB)
        val cH = (w.manualCanvasHeight ?: w.pixelHeight)
        val cBot = (oy + (w.manualCanvasOffsetY + cH) * scale).coerceIn(oy, tB)
        // The wall-level X offset becomes tile-local by subtracting the columns before startCol.
        val cLocX = w.manualCanvasOffsetX - tile.startCol * w.pixelsWide
        val cL = (ox + cLocX * scale).coerceIn(ox, tR)
        val cWpx = (w.manualCanvasWidth ?: w.pixelWidth)
        val cR = (cL + cWpx * scale).coerceIn(ox, tR)
        // The four bands are top, bottom, left and right. Left and right span only cT..cBot, so
        // the corners are not shaded twice.
        if (cT > oy) canvas.drawRect(Rect(ox, oy, tR, cT), shade)
        if (cBot < tB) canvas.drawRect(Rect(ox, cBot, tR, tB), shade)
        if (cL > ox) canvas.drawRect(Rect(ox, cT, cL, cBot), shade)
        if (cR < tR) canvas.drawRect(Rect(cR, cT, tR, cBot), shade)
    }

    // guide lines + disabled tile masking + canvas-boundary dashes (shared)
    canvasLinePaint.strokeWidth = maxOf(0.5f, renderW * 0.0015f)
    val ggX = if (groupOvr != null) (groupOvr[0] - minX) * scale else 0f
    val ggY = if (groupOvr != null) (groupOvr[1] - minY) * scale else 0f
    // With no override, the guide cross and circle span the whole unclamped render area.
    val ggR = if (groupOvr != null) (groupOvr[2] - minX) * scale else renderW.toFloat()
    val ggB = if (groupOvr != null) (groupOvr[3] - minY) * scale else renderH.toFloat()
    canvas.drawLine(Offset(ggX, ggY), Offset(ggR, ggB), canvasLinePaint)
    canvas.drawLine(Offset(ggX, ggB), Offset(ggR, ggY), canvasLinePaint)
    // The circle radius is half the shorter side, so it fits inside the guide rect.
    canvas.drawCircle(Offset((ggX + ggR) / 2f, (ggY + ggB) / 2f), minOf(ggR - ggX, ggB - ggY) / 2f, canvasLinePaint)
    tiles.forEach { t ->
        val w = t.wall
        maskDisabledTiles(canvas, w, (t.canvasXPx - minX) * scale, (t.canvasYPx - minY) * scale, w.pixelsWide * scale, 0xFF111111.toInt(), t.startCol, t.numCols)
    }
    // dashed canvas boundaries
    val dashPaint = strokePaint(0xFFFFFFFF.toInt(), maxOf(1.5f, renderW * 0.003f), dash = floatArrayOf(8f, 5f))
    tiles.forEach { t ->
        val w = t.wall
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
        // With a group override, dashes may run across the full render width instead of stopping
        // at the tile's edges.
        val clipL = if (groupOvr != null) 0f else ox
        val clipR = if (groupOvr != null) renderW.toFloat() else ox + tW
        val cl = cL.coerceIn(clipL, clipR)
        val cr = cR.coerceIn(clipL, clipR)
        val ct = cTop.coerceAtLeast(0f)
        val cb = cBot.coerceAtMost(renderH.toFloat())
        canvas.drawLine(Offset(cl, ct), Offset(cr, ct), dashPaint)
        canvas.drawLine(Offset(cl, cb), Offset(cr, cb), dashPaint)
        // A vertical edge is drawn only when the real boundary falls inside the clip range. A
        // clamped edge is not a true canvas edge.
        if (cL >= clipL) canvas.drawLine(Offset(cl, ct), Offset(cl, cb), dashPaint)
        if (cR <= clipR) canvas.drawLine(Offset(cr, ct), Offset(cr, cb), dashPaint)
    }

    // processor split lines
    active.singleOrNull()?.let { w ->
        val splits = w.displayProcessorSplits()
        if (splits.isNotEmpty()) {
            val splitPaint = strokePaint(0xE6FFFFFF.toInt(), maxOf(1.5f, renderW * 0.004f))
            for (col in splits) {
                val colX = (w.groupPanelCol + col * w.pixelsWide - minX) * scale
                canvas.drawLine(Offset(colX, 0f), Offset(colX, renderH.toFloat()), splitPaint)
            }
        }
    }
    return s.pixels()
}
