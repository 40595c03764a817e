package com.lorlanix.ui.screen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import com.lorlanix.models.BigTrianglePosition
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.TrianglePosition
import com.lorlanix.models.bigTriangleSpots
import com.lorlanix.models.cornerSpots
import com.lorlanix.models.triangleSpots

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
        // The cast throws ClassCastException if a spot's pos is not a CornerPosition.
        val corner = spot.pos as CornerPosition
        val col = spot.col
        val vRow = spot.vRow
        val tileX = col * panelW
        val tileY = rowYAt(vRow, col, wall, panelH, halfPanelH)
        val rowH = rowHAt(vRow, col, wall, panelH, halfPanelH)
        // Top edge of the r × r square holding the arc: the cell top
        // for top corners, r above the cell bottom for bottom corners.
        val centerY = if (corner.isTop()) tileY else tileY + rowH - capRadius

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
        if (corner.isTop()) {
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
        // The cast throws ClassCastException if a spot's pos is not a TrianglePosition.
        val tile = spot.pos as TrianglePosition
        val col = spot.col
        val vRow = spot.vRow
        val tileX = col * panelW
        val tileY = rowYAt(vRow, col, wall, panelH, halfPanelH)
        val rowH = rowHAt(vRow, col, wall, panelH, halfPanelH)
        // Top edge of the r × r square: the cell top for top tiles,
        // r above the cell bottom for bottom tiles.
        val squareTop = if (tile.isTop()) tileY else tileY + rowH - legLength
        // This holds the same value as squareTop in both branches.
        val sectionY = if (tile.isTop()) tileY else squareTop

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
        if (tile.isTop()) {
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
        // The cast throws ClassCastException if a spot's pos is not a BigTrianglePosition.
        val tile = spot.pos as BigTrianglePosition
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
    val vSrcPxToScreen = (panelW * wall.panelAspect.toFloat()) / wall.pixelsTall.coerceAtLeast(1f)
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
