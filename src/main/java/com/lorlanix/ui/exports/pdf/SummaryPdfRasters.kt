package com.lorlanix.ui.exports.pdf

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shader
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.PowerPhase
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.hasTileGaps
import com.lorlanix.models.tileGaps
import kotlin.math.ceil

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
 * Upper bound on a raster's width or height in pixels.
 */
private const val MAX_RASTER_SIDE = 4096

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
    // For bottom corners the arc centre sits arcR above the cell bottom; for top corners the cell
    // top is used.
    val cornerTopY = if (corner.isTop) cellY else cellY + cellH - arcR
    val path = Path()
    val oval: Rect
    val startAngle: Float
    val sweepAngle: Float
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
    // forceMoveTo is false so the arc joins the edge lines and the path closes into a filled
    // cutout.
    path.arcTo(oval, startAngle, sweepAngle, false)
    path.close()
    s.canvas.drawPath(path, fill)
    val arcPath = Path()
    // A separate path with forceMoveTo true strokes only the arc, without the straight edges.
    arcPath.arcTo(oval, startAngle, sweepAngle, true)
    s.canvas.drawPath(arcPath, stroke)
}

/* ── Geometry helpers ───────────────────────────────────────────────── */

private fun ScreenWall.rowH(vRow: Int, col: Int, panelH: Float, halfH: Float): Float {
    val isComp = isCompanionRow(vRow, col)
    val logRow = if (isComp) null else logicalRow(vRow, col)
    // A companion row is half height on its own; the logical-row lookup is only made for the other
    // rows.
    val isHalf = !isComp && isHalfHeightPanel(logRow ?: vRow, col)
    return if (isComp || isHalf) halfH else panelH
}

/**
 * Sums the heights of the rows above, so companion and half-height rows shift every row below them
 * by half a panel.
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
    if (!w.hasTileGaps) return
    val panelH = panelW * w.panelAspect.toFloat()
    val halfH = panelH * 0.5f
    val removed = fillPaint(bg)
    val dark = fillPaint(0xFF242424.toInt())
    val edge = strokePaint(0x30FFFFFF, 1f)
    val gone = Path()
    for (g in w.tileGaps) {
        val t = g.cell
        // Gaps outside the drawn column range are skipped, and x is taken relative to startCol so
        // a split tile draws from its own left edge.
        if (t.col >= startCol && t.col < startCol + numCols) {
            val x = ox + (t.col - startCol) * panelW
            val y = oy + panelH * g.topUnits
            val r = rectXYWH(x, y, panelW, panelH * g.heightUnits)
            if (g.structural) {
                canvas.drawRect(r, dark)
                // The outline is inset by 1 on each side so the 1-pixel stroke stays inside the
                // dark panel.
                canvas.drawRect(rectXYWH(x + 1f, y + 1f, panelW - 2f, r.height - 2f), edge)
                continue
            }
            // Removed gaps are collected into one path and filled once after the loop.
            gone.addRect(r)
        }
    }
    // Structural gaps were drawn in the loop; this fills only the punched-out ones with the
    // background.
    canvas.drawPath(gone, removed)
}

/** Splits each wall into the canvas tiles it occupies: a column split gives two tiles,
 * a multi-row split gives one tile per row, otherwise the wall is a single tile. */
private fun buildPdfTiles(active: List<ScreenWall>): List<PdfTile> {
    val tiles = mutableListOf<PdfTile>()
    for (w in active) {
        val splitCol = w.canvasSplitCol
        // A split at 0 or at widthPanels would leave one tile empty, so only a strictly interior
        // split column produces two tiles.
        if (splitCol != null && splitCol > 0 && splitCol < w.widthPanels) {
            tiles += PdfTile(w, w.groupPanelCol, w.groupCanvasY, 0, splitCol)
            // The second half starts splitCol panels of pixel width to the right of the group
            // column, plus the configured split offset.
            tiles += PdfTile(
                w,
                w.groupPanelCol + splitCol * w.pixelsWide + w.canvasSplitOffsetX,
                w.groupCanvasY + w.canvasSplitOffsetY,
                splitCol,
                w.widthPanels - splitCol,
            )
            continue
        }
        if (w.canvasSplitRows > 1) {
            // Columns per row round up so every column lands in some row; e.g. 10 panels over 3
            // rows gives 4, 4 and 2 columns.
            val cpr = ceil(w.widthPanels.toDouble() / w.canvasSplitRows).toInt()
            // A canvas Y of zero is treated as unset, so the wall falls back to its group panel
            // row.
            val baseY = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
            for (i in 0 until w.canvasSplitRows) {
                val sc = i * cpr
                val nc = minOf(cpr, w.widthPanels - sc)
                // Rounding up can use all columns before the last row, e.g. 4 panels over 3 rows
                // gives 2 and 2, so the third row is skipped rather than added empty.
                if (nc <= 0) break
                tiles += PdfTile(
                    w, w.groupPanelCol,
                    baseY + i * (w.pixelHeight + w.canvasRowSpacingY), sc, nc,
                )
            }
            continue
        }
        val effY = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
        tiles += PdfTile(w, w.groupPanelCol, effY, 0, w.widthPanels)
    }
    return tiles
}

/** Grouped, non-mirrored walls keep their group positions; otherwise walls are laid out
 * side by side from x = 0. */
private fun buildFlatWiringTiles(active: List<ScreenWall>): List<PdfTile> {
    val tiles = mutableListOf<PdfTile>()
    // Only the first wall's mirror flag decides the layout for all walls; a single wall always
    // takes the sequential path.
    if (active.size > 1 && active.firstOrNull()?.groupMirrorMode != true) {
        for (w in active) {
            tiles += PdfTile(
                w, w.groupPanelCol + w.manualCanvasOffsetX,
                w.groupPanelRow + w.manualCanvasOffsetY, 0, w.widthPanels,
            )
        }
        return tiles
    }
    var seqX = 0
    for (w in active) {
        tiles += PdfTile(w, seqX + w.manualCanvasOffsetX, w.manualCanvasOffsetY, 0, w.widthPanels)
        // Each wall starts where the previous one ended in pixels; manual offsets shift a tile but
        // do not move later walls.
        seqX += w.pixelWidth
    }
    return tiles
}
