package com.lorlanix.ui.exports.pdf

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.TextMeasurer
import com.lorlanix.models.BigTrianglePosition
import com.lorlanix.models.ProcUnitScreen
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.TrianglePosition
import com.lorlanix.models.getBigTriangleSpots
import com.lorlanix.models.getCornerSpots
import com.lorlanix.models.getTriangleSpots
import kotlin.math.ceil

/** Blacks out the cut-away part of corner and triangle tiles and outlines its edge. */
private fun drawTileCutouts(s: RasterSurface, wall: ScreenWall, panelW: Float) {
    val canvas = s.canvas
    // For example panelW 100 with panelAspect 0.5 gives panelH 50 and halfH 25.
    val panelH = panelW * wall.panelAspect.toFloat()
    val halfH = panelH * 0.5f
    val lastCol = wall.widthPanels - 1
    val fill = fillPaint(0xFF000000.toInt(), true)
    val stroke = strokePaint(0xFFFFFFFF.toInt(), 2f, true)
    // Corner tiles: cut back to the rounded corner.
    getCornerSpots(wall).forEach { spot ->
        val corner = spot.pos
        val r = panelW
        val x = spot.col * panelW
        val y = wall.rowY(spot.vRow, spot.col, panelH, halfH)
        val h = wall.rowH(spot.vRow, spot.col, panelH, halfH)
        // For bottom corners the tile sits in the last r pixels of the row, so a row taller than
        // the tile leaves the cut-away at its foot.
        val halfRowY = if (corner.isTop()) y else y + h - r
        drawCornerCutout(s, corner, x, y, h, r, fill, stroke)
        // When the row is taller than the tile, draw the seam where the tile ends.
        if (corner.isTop() && h > r + 1f) {
            canvas.drawLine(Offset(x, y + r), Offset(x + r, y + r), stroke)
        } else if (!corner.isTop() && halfRowY > y + 1f) {
            canvas.drawLine(Offset(x, halfRowY), Offset(x + r, halfRowY), stroke)
        }
    }
    // Triangle tiles: a panel-sized triangle at the top or bottom of the cell.
    getTriangleSpots(wall).forEach { spot ->
        val tile = spot.pos
        val r = panelW
        val x = spot.col * panelW
        val y = wall.rowY(spot.vRow, spot.col, panelH, halfH)
        val h = wall.rowH(spot.vRow, spot.col, panelH, halfH)
        val halfRowY = if (tile.isTop()) y else y + h - r
        // Top tiles sit at the row's top; bottom tiles sit at halfRowY, so the triangle always
        // spans one panel square whatever the row height.
        val panelTopY = if (tile.isTop()) y else halfRowY
        val path = Path()
        when (tile) {
            TrianglePosition.TL -> { path.moveTo(x, panelTopY); path.lineTo(x + panelW, panelTopY); path.lineTo(x, panelTopY + r) }
            TrianglePosition.TR -> { path.moveTo(x, panelTopY); path.lineTo(x + panelW, panelTopY); path.lineTo(x + panelW, panelTopY + r) }
            TrianglePosition.BL -> { path.moveTo(x, panelTopY); path.lineTo(x, panelTopY + r); path.lineTo(x + panelW, panelTopY + r) }
            TrianglePosition.BR -> { path.moveTo(x + panelW, panelTopY); path.lineTo(x, panelTopY + r); path.lineTo(x + panelW, panelTopY + r) }
        }
        path.close()
        canvas.drawPath(path, fill)
        when (tile) {
            // The outline follows the hypotenuse: TL and BR run from top-right to bottom-left, TR
            // and BL from top-left to bottom-right.
            TrianglePosition.TL, TrianglePosition.BR ->
                canvas.drawLine(Offset(x + panelW, panelTopY), Offset(x, panelTopY + r), stroke)
            TrianglePosition.TR, TrianglePosition.BL ->
                canvas.drawLine(Offset(x, panelTopY), Offset(x + panelW, panelTopY + r), stroke)
        }

        if (tile.isTop() && h > r + 1f) {
            canvas.drawLine(Offset(x, y + r), Offset(x + panelW, y + r), stroke)
        } else if (!tile.isTop() && halfRowY > y + 1f) {
            canvas.drawLine(Offset(x, halfRowY), Offset(x + panelW, halfRowY), stroke)
        }
    }
    // Big triangle tiles: a triangle spanning the whole cell.
    getBigTriangleSpots(wall).forEach { spot ->
        val tile = spot.pos
        val x = spot.col * panelW
        val y = wall.rowY(spot.vRow, spot.col, panelH, halfH)
        val w = panelW
        // Unlike the small triangles, height follows the whole row, so on a half-height row the
        // triangle is flatter than 45°.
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
    // block.minOf and maxOf below throw on an empty list; this guard only covers an empty outer
    // list, so each block must hold at least one unit.
    if (blocks.isEmpty()) return
    // For example a 1000 px raster gives 22 px, and the 10–26 px clamp keeps labels readable on
    // tiny rasters and modest on huge ones.
    val fs = fontPx ?: (rasterH * 0.022f).coerceIn(10f, 26f)
    val pillH = fs * 1.45f
    val pad = fs * 0.35f
    val fill = fillPaint(if (dim) 0x77000000.toInt() else 0xC8000000.toInt(), true)
    val ink = if (dim) 0x99FFFFFF.toInt() else 0xFFFFFFFF.toInt()
    blocks.forEach { (block, procTag) ->
        val x = block.minOf { it.rasterX }
        val y = block.minOf { it.rasterY }
        // Right edge is the furthest unit edge, so the tag centres over the block's full width
        // rather than its left-most unit.
        val right = block.maxOf { it.rasterX + it.pixelWidth }.toFloat()
        // Coordinate chip at the block's top-left corner.
        val coord = "($x, $y)"
        val coordW = s.measureTextWidth(coord, fs, true) + fs * 0.9f
        val chipY = drawProcAnnotationsClearOfTitle(avoid, pillH, pad, x + pad, y + pad, coordW)
        drawProcAnnotationsPill(s, fs, pillH, fill, ink, x + pad, chipY, coord)
        // Processor tag chip, centred over the block. If it would overlap the coordinate chip,
        // put it beside that chip when it fits, otherwise on the next row; then keep it clear
        // of the title.
        if (procTag != null) {
            val tagW = s.measureTextWidth(procTag, fs, true) + fs * 0.9f
            var tagX = (x + right) / 2f - tagW / 2f
            var tagY = y + pad
            // The tag only moves when it would start left of the coordinate chip's right edge and
            // that chip is still on the block's first row.
            if (tagX < x + pad + coordW + pad && chipY <= y + pad) {
                // Beside the chip only if the tag still ends a pad short of the block's right
                // edge; otherwise it drops below the chip.
                if (x + pad + coordW + pad + tagW <= right - pad) tagX = x + pad + coordW + pad
                else { tagX = x + pad; tagY = chipY + pillH + pad * 0.6f }
            }
            val safeTagY = drawProcAnnotationsClearOfTitle(avoid, pillH, pad, tagX, tagY, tagW)
            drawProcAnnotationsPill(s, fs, pillH, fill, ink, tagX, safeTagY, procTag)
        }
    }
}

// Allocates a raster surface with its long edge capped at 4096 px, fills the backdrop, and
// scales the canvas uniformly so callers can keep drawing in logical coordinates.
private fun rasterSurfaceFor(rasterW: Int, rasterH: Int, text: TextMeasurer): RasterSurface {
    // Only shrinks, never enlarges: a 8000×2000 raster gives scale 0.512 and a 4096×1024 surface,
    // while anything up to 4096 on its long edge keeps scale 1.
    val scale = minOf(1f, 4096f / maxOf(rasterW, rasterH))
    // ceil keeps the scaled surface from losing a partial pixel, and coerceAtLeast(1) keeps a zero
    // or tiny size from producing an empty surface.
    val surface = RasterSurface(ceil(rasterW * scale).toInt().coerceAtLeast(1),
        ceil(rasterH * scale).toInt().coerceAtLeast(1), text)
    surface.clear(0xFF0A0D12.toInt())
    // Drawing after this stays in unscaled raster coordinates, so callers never see the cap.
    if (scale < 1f) surface.canvas.scale(scale, scale)
    return surface
}
