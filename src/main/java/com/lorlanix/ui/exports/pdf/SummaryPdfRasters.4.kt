package com.lorlanix.ui.exports.pdf

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import com.lorlanix.models.ProcUnitScreen
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.localOutputRaster
import com.lorlanix.models.panelNumberLabel
import kotlin.math.max
import kotlin.math.min

private val lightPalette = listOf(
    0xFFF7DF1E.toInt(),  // amber
    0xFF22C55E.toInt(),  // green
    0xFF60A5FA.toInt(),  // blue
    0xFFF87171.toInt(),  // red
    0xFFC084FC.toInt(),  // purple
)

private val darkPalette = listOf(
    0xFFB8860B.toInt(),
    0xFF166534.toInt(),
    0xFF1D4ED8.toInt(),
    0xFFB91C1C.toInt(),
    0xFF6D5BAD.toInt(),
)

private fun drawProcScreen(
    s: RasterSurface,
    sc: ProcUnitScreen,
    screenWall: ScreenWall,
    layerAlpha: Float = 1f,
    palette: Pair<Int, Int>? = null,
) {
    val wall    = screenWall.localOutputRaster()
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
    // An empty or inverted clip means the screen's raster region and the wall canvas don't
    // overlap, so nothing is drawn and no save/restore is left unbalanced.
    if (canvRight - canvLeft <= 0f || canvBottom - canvTop <= 0f) return

    canvas.save()
    // The faded layer is pushed after save(), so it is popped by the second restore() below; both
    // counts depend on the same layerAlpha test.
    if (layerAlpha < 1f) {
        canvas.saveLayer(clip, Paint().also { it.alpha = layerAlpha })
    }
    canvas.clipRect(clip)

    // Translate drawing into canvas-local space
    canvas.translate(origX, origY)

    // Wraps any colour index into the five palette slots, so index 7 uses slot 2; a negative index
    // would give a negative slot.
    val colorIdx = sc.colorIndex % lightPalette.size
    val rectPaint      = Paint().apply { isAntiAlias = false }
    val sheenPaint     = Paint().apply { isAntiAlias = false }

    // 1. Fill tiles
    for (col in 0 until wall.widthPanels) {
        var yOff = 0f
        for (vRow in 0 until wall.visualRowCount(col)) {
            val rh = wall.rowH(vRow, col, panelH, halfH)
            val lx = col * panelW
            // When no logical row maps to this visual row, row 1 is treated as row 0 and any other
            // as the last row, keeping the checkerboard parity defined.
            val logicalRow = wall.logicalRow(vRow, col) ?: if (vRow == 1) 0 else wall.heightRows - 1
            val isInCanvas = wall.isColumnWithinCanvas(col) && wall.isVisualRowWithinCanvas(vRow, col)
            // Tiles outside the canvas keep their hue but drop to 68/255 opacity and get no sheen.
            val alpha = if (isInCanvas) 255 else 68
            val isLightTile = (logicalRow + col) % 2 == 0
            val rgb        = palette
                ?.let { p -> if (isLightTile) p.first else p.second }
                ?: if (isLightTile) lightPalette[colorIdx] else darkPalette[colorIdx]
            // Only the low 24 bits of the palette colour are kept; the computed alpha replaces the
            // top byte.
            rectPaint.color = Color((rgb and 0x00FFFFFF) or (alpha shl 24))
            canvas.drawRect(rectXYWH(lx, yOff, panelW, rh), rectPaint)
            if (isInCanvas) {
                sheenPaint.shader = sheenShader(lx, yOff, panelW, rh)
                canvas.drawRect(rectXYWH(lx, yOff, panelW, rh), sheenPaint)
                // The shader is cleared so the next tile never reuses the previous tile's
                // gradient.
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
            // Inset by 1 on each side so the 4-wide stroke stays mostly inside its own tile.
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
            val label = wall.panelNumberLabel(vRow, col)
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
