package com.lorlanix.ui.screen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.TileCell
import com.lorlanix.models.hasTileGaps
import com.lorlanix.models.tileGaps
import com.lorlanix.models.isHalfTileCell
import com.lorlanix.models.isStructuralTileRow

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
