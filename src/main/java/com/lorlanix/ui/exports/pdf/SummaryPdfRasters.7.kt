package com.lorlanix.ui.exports.pdf

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.effectiveProcessorNumber
import com.lorlanix.models.procNumLabel
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * The canvas grows by pad = 3*shadowPx on every side. For shadowPx = 4: pad 12, shadow shifted 4
 * px, blur radius 6, so the reach is 4 + 6 = 10 px, which stays inside the 12 px margin.
 */
fun logoWithShadow(logo: RasterPixels, shadowPx: Int = 4): RasterPixels {
    val pad = shadowPx * 3
    val w = logo.width + 2 * pad
    val h = logo.height + 2 * pad
    // Separable Gaussian blur of the logo's alpha (the shadow shape).
    val sigma = 0.45 * shadowPx
    // Taps stop at 3 sigma. For shadowPx = 4: sigma 1.8, radius ceil(5.4) = 6, so 13 taps.
    val radius = ceil(sigma * 3).toInt()
    val kernel = DoubleArray(2 * radius + 1) { i ->
        val d = (i - radius).toDouble()
        exp(-d * d / (2 * sigma * sigma))
    }
    // The kernel is normalized to sum 1, so a solid area of alpha keeps its value after blurring.
    val kSum = kernel.sum()
    kernel.indices.forEach { kernel[it] /= kSum }
    val src = DoubleArray(w * h)
    for (y in 0 until logo.height) for (x in 0 until logo.width) {
        // The shadow source is the logo alpha shifted down and right by shadowPx inside the padded
        // canvas.
        src[(y + pad + shadowPx) * w + (x + pad + shadowPx)] =
            ((logo.argb[y * logo.width + x] ushr 24) and 0xff) / 255.0
    }
    val tmp = DoubleArray(w * h)
    for (y in 0 until h) for (x in 0 until w) {
        var acc = 0.0
        for (k in -radius..radius) {
            val xx = x + k
            // Taps that fall off the canvas count as zero alpha, not clamped edge pixels.
            if (xx in 0 until w) acc += src[y * w + xx] * kernel[k + radius]
        }
        tmp[y * w + x] = acc
    }
    val out = IntArray(w * h)
    // This is the peak shadow opacity. A fully opaque logo area casts a shadow of at most 58/255
    // alpha.
    val shadowA = 58 / 255.0
    for (y in 0 until h) for (x in 0 until w) {
        var acc = 0.0
        for (k in -radius..radius) {
            val yy = y + k
            if (yy in 0 until h) acc += tmp[yy * w + x] * kernel[k + radius]
        }
        val sAlpha = acc * shadowA
        // Logo on top of the shadow (source-over), straight (unpremultiplied) alpha.
        val lx = x - pad; val ly = y - pad
        // The logo sits unshifted at (pad, pad), so it covers the top-left part of its shadow.
        val logoPx = if (lx in 0 until logo.width && ly in 0 until logo.height)
            logo.argb[ly * logo.width + lx] else 0
        val lAlpha = ((logoPx ushr 24) and 0xff) / 255.0
        val outA = lAlpha + sAlpha * (1 - lAlpha)
        // Fully transparent pixels are written as 0, which also avoids dividing by a zero outA.
        // Shadow pixels add no color, so where the logo is absent the result is black at sAlpha.
        out[y * w + x] = if (outA <= 0.0) 0 else {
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
    processors: List<ProcessorUnit>, idx: Int,
): Double {
    // With a shared numbering scheme, idx 5 and base 4 give localIdx 1. With backupOwnNumber set,
    // idx is used as is.
    val localIdx = if (backupOwnNumber || idx < base) idx else idx - base
    return if (gk != null) effectiveProcessorNumber(localIdx + startNumber + 1, gk, localIdx, processors)
    else (localIdx + startNumber + 1).toDouble()
}

// Cable origin for a branch: first panel center + a direction pointing away from the 2nd panel.
private fun startAndDirection(
    wallByUUID: Map<UUID, ScreenWall>, tiles: List<PdfTile>, scale: Float,
    contentX: Int, contentY: Int, contentH: Int, branch: List<PanelCoord>,
): Pair<Pair<Float, Float>, Pair<Float, Float>>? {
    val centers = branch.mapNotNull { pc ->
        wallByUUID[pc.wallID]?.let { panelCenter(tiles, scale, contentX, contentY, contentH, it, pc.col, pc.row) }
    }
    if (centers.isEmpty()) return null
    val start = centers.first()
    val dir = if (centers.size >= 2) {
        val dx = start.first - centers[1].first; val dy = start.second - centers[1].second
        val mag = sqrt((dx * dx + dy * dy).toDouble()).toFloat()
        // Two coincident centers give no usable direction, so the fallback points straight up,
        // toward negative canvas y.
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
    // The first choice is a tile whose column span holds col. Otherwise any tile of the wall is
    // used, measured from that tile's startCol.
    val tile = tiles.firstOrNull { it.wall.id == wall.id && col in it.startCol until (it.startCol + it.numCols) }
        ?: tiles.firstOrNull { it.wall.id == wall.id } ?: return null
    val panelW = wall.pixelsWide * scale
    val panelH = panelW * wall.panelAspect.toFloat()
    val halfH = panelH * 0.5f
    val ox = (tile.canvasXPx - tile.wall.manualCanvasOffsetX - contentX) * scale
    val oy = (tile.canvasYPx - tile.wall.manualCanvasOffsetY - contentY) * scale
    val cx = ox + (col - tile.startCol) * panelW + panelW / 2f
    val cy = oy + rowY(wall, row, col, panelH, halfH) + rowH(wall, row, col, panelH, halfH) / 2f
    // Only the vertical position is bounds-checked. cx may fall outside the content width.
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
    val infos = branches.mapNotNull { branch ->
        startAndDirection(wallByUUID, tiles, scale, contentX, contentY, contentH, branch)
    }
    if (infos.size < 2) return null
    // The junction sits 0.6 panel widths out from the average start.
    val yPtDist = panelPxW * 0.6f
    val n = infos.size.toFloat()
    val avgX = infos.sumOf { it.first.first.toDouble() }.toFloat() / n
    val avgY = infos.sumOf { it.first.second.toDouble() }.toFloat() / n
    // Directions are averaged without renormalizing. Opposite branches cancel, which pulls the
    // junction back toward the average start.
    val avgDirX = infos.sumOf { it.second.first.toDouble() }.toFloat() / n
    val avgDirY = infos.sumOf { it.second.second.toDouble() }.toFloat() / n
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
        val ph = pw * w.panelAspect.toFloat()
        // The half height is passed so that rowH can size a short row the same way as in
        // panelCenter.
        Pair(pw, rowH(w, c.row, c.col, ph, ph * 0.5f))
    }

// Tints one panel's footprint (1px inset) and returns the cell center for connecting cables.
private fun drawPanelOverlay(
    wallByUUID: Map<UUID, ScreenWall>, tiles: List<PdfTile>, scale: Float,
    contentX: Int, contentY: Int,
    ov: Paint, canvas: Canvas, contentH: Int, coord: PanelCoord, argb: Int,
): Pair<Float, Float>? {
    val wall = wallByUUID[coord.wallID] ?: return null
    val tile = tiles.firstOrNull { it.wall.id == wall.id && coord.col in it.startCol until it.startCol + it.numCols }
        ?: tiles.firstOrNull { it.wall.id == wall.id } ?: return null
    val panelW = wall.pixelsWide * scale
    val panelH = panelW * wall.panelAspect.toFloat()
    val halfH = panelH * 0.5f
    val ox = (tile.canvasXPx - tile.wall.manualCanvasOffsetX - contentX) * scale
    val oy = (tile.canvasYPx - tile.wall.manualCanvasOffsetY - contentY) * scale
    val x = ox + (coord.col - tile.startCol) * panelW
    val y = oy + rowY(wall, coord.row, coord.col, panelH, halfH)
    val h = rowH(wall, coord.row, coord.col, panelH, halfH)
    // The color's own alpha is replaced with 0xA0 (160/255), so every overlay tints at the same
    // strength.
    ov.color = Color((argb and 0x00FFFFFF) or 0xA0000000.toInt())
    // The 1 px inset on each side leaves a 2 px seam between neighboring panels.
    canvas.drawRect(rectXYWH(x + 1, y + 1, panelW - 2, h - 2), ov)
    return panelCenter(tiles, scale, contentX, contentY, contentH, wall, coord.col, coord.row)
}

// A filled rounded annotation pill with its label. Returns the pill width.
private fun annotationPill(
    surface: RasterSurface, fs: Float, pillH: Float, fill: Paint, ink: Int,
    x: Float, y: Float, label: String,
): Float {
    // The width adds 0.45*fs of padding on each side of the label.
    val pillW = surface.measureTextWidth(label, fs, true) + fs * 0.9f
    surface.canvas.drawRoundRect(x, y, x + pillW, y + pillH, pillH / 2f, pillH / 2f, fill)
    surface.drawString(label, x + fs * 0.45f, y + fs * 1.05f, fs, ink, true)
    return pillW
}

// Moves a pill below the title rect when the two would overlap; otherwise keeps its y.
private fun clearOfTitle(
    avoid: Rect?, pillH: Float, pad: Float, lx: Float, ly: Float, lw: Float,
): Float =
    if (avoid != null && lx < avoid.right && lx + lw > avoid.left &&
        ly < avoid.bottom && ly + pillH > avoid.top
    ) avoid.bottom + pad * 0.6f else ly

private fun procLabel(it: ProcessorUnit): CharSequence =
    procNumLabel(it.number)
