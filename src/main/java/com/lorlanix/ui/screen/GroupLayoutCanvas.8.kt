/*
 * Draws the overlays of a group layout canvas and builds its tile list: a faint dashed grid with
 * one cell per panel, dashed processor-zone dividers with P-number labels, and per-wall coordinate
 * labels. The drawing helpers are DrawScope extensions that turn wall pixel coordinates into
 * canvas units by multiplying by panelW / refPixelsWide. The zone overlay reads its processor
 * type, mirror flag and group id from the first active wall, and takes zone bounds from
 * WiringAutoRouter. buildCanvasTiles turns the output of canvasRemapTiles into CanvasTile values.
 */
package com.lorlanix.ui.screen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.canvasRemapTiles
import com.lorlanix.routing.WiringAutoRouter
import java.util.UUID
import kotlin.math.ceil

// ── Drawing helpers ───────────────────────────────────────────────────────────

private fun DrawScope.drawBackgroundGrid(panelW: Float) {
    // A width of 4 or less draws nothing, which also keeps the divisions below away from zero or
    // negative widths.
    if (panelW <= 4f) return
    val color = Color.White.copy(alpha = 0.06f)
    val dash  = PathEffect.dashPathEffect(floatArrayOf(3f, 3f), 0f)
    // One extra column and row beyond the ceiling, iterated inclusively, carries lines past the
    // far edges; width 100 with panelW 30 gives cols 5 and lines from 0 to 150.
    val cols  = ceil(size.width  / panelW).toInt() + 1
    val rows  = ceil(size.height / panelW).toInt() + 1
    for (c in 0..cols) drawLine(color, Offset(c * panelW, 0f), Offset(c * panelW, size.height), 0.5f, pathEffect = dash)
    for (r in 0..rows) drawLine(color, Offset(0f, r * panelW), Offset(size.width, r * panelW), 0.5f, pathEffect = dash)
}

private fun DrawScope.drawGroupProcessorZones(
    active: List<ScreenWall>, refPixelsWide: Int,
    panelW: Float, measurer: TextMeasurer, accent: Color = Color.Yellow
) {
    // An empty list or a single wall has no split to show.
    if (active.size <= 1) return

    // Mirror-mode groups skip the processor zone split.
    if (active.first().groupMirrorMode) return

    // Walls with no group id draw no zones, and a group needing at most one base processor is left
    // undivided.
    val groupID        = active.first().processorGroupID ?: return
    val pg             = ProcessorGroup(groupID, active)
    if (pg.baseProcessorCount <= 1) return

    // Canvas height in pixels is the largest groupPanelRow plus pixelHeight among the walls.
    val canvasPixelH = active.maxOfOrNull { it.groupPanelRow + it.pixelHeight } ?: return
    if (canvasPixelH <= 0) return

    val proc    = active.first().processorType
    val maxPH   = proc.maxPixelHeight
    // Bands of maxPixelHeight stack vertically; canvasPixelH 2500 with maxPH 1080 gives 3 bands
    // and horizontal dividers at 1080 and 2160 pixels.
    val hZones  = ceil(canvasPixelH.toDouble() / maxPH).toInt()

    // Dashed divider lines in the accent colour; labels are drawn more transparent.
    val dashColor = accent.copy(alpha = 0.9f)
    val dash      = PathEffect.dashPathEffect(floatArrayOf(6f, 4f), 0f)
    val lw        = 2.5f

    val zones = WiringAutoRouter.processorZonesPhysical(active)
    if (zones.isEmpty()) return
    // A panel's refPixelsWide pixels span panelW canvas units.
    val scale = panelW / refPixelsWide

    // Vertical divider — one line per boundary at the midpoint between adjacent zones.
    for (i in 0 until zones.size - 1) {
        // A divider sits midway between one zone's right edge and the next zone's left edge; maxX
        // 1919 and minX 1920 put it at 1919.5 times scale.
        val x = (zones[i].maxX + zones[i + 1].minX) / 2f * scale
        drawLine(dashColor, Offset(x, 0f), Offset(x, size.height), lw, pathEffect = dash)
    }
    for (row in 1 until hZones) {
        val y = row.toFloat() * maxPH * scale
        drawLine(dashColor, Offset(0f, y), Offset(size.width, y), lw, pathEffect = dash)
    }

    // Each zone label at its own zone's X, repeated for every horizontal zone row.
    val fs    = panelW.coerceIn(9f, 14f)
    val style = TextStyle(color = accent.copy(alpha = 0.7f), fontSize = fs.sp, fontFamily = FontFamily.Monospace)
    for (row in 0 until hZones.coerceAtLeast(1)) {
        zones.forEachIndexed { idx, zone ->
            val xZ = zone.minX * scale
            val yZ = row.toFloat() * maxPH * scale
            // With one band, a label shows the zone's own processorIndex. With several bands,
            // labels count row by row, so with 3 zones, band 1 and zone 0 read P4.
            val pNum = if (hZones <= 1) zone.processorIndex + 1
                       else {
                           // hZones>1: processors are numbered row by row across the zones.
                           row * zones.size + idx + 1
                       }
            val lr = measurer.measure("P$pNum", style)
            drawText(lr, topLeft = Offset(xZ + 4f, yZ + 4f))
        }
    }
}

/**
 * Draws the coordinate labels of the given walls; a single-raster group is
 * labelled only once.
 */
private fun DrawScope.drawScreenCoords(
    active: List<ScreenWall>,
    refPixelsWide: Int,
    panelW: Float,
    measurer: TextMeasurer
) {
    val labelColor = Color.White.copy(alpha = 0.92f)
    // The font is 45% of the panel width, clamped to 8–12 sp, so panelW 20 gives 9 sp.
    val fs = (panelW * 0.45f).coerceIn(8f, 12f)
    val style = TextStyle(
        color = labelColor,
        fontSize = fs.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace
    )
    val pad = 3f   // px inset for the labels

    // Single-raster groups are labelled once per group; other walls are
    // labelled individually.
    val seenSingleRasterGroups = mutableSetOf<UUID>()
    for (w in active) {
        if (w.isSingleRasterGroup()) {
            // The key is the group id, or the wall's own id if it has none. A failed add means the
            // group is already labelled, so the wall is skipped.
            val gid = w.processorGroupID ?: w.id
            if (!seenSingleRasterGroups.add(gid)) continue
        }
        drawScreenCoordsDraw(refPixelsWide, panelW, measurer, style, this, pad, w)
    }
}

// ── Canvas tile builder ───────────────────────────────────────────────────────

private fun buildCanvasTiles(walls: List<ScreenWall>, allWalls: List<ScreenWall>): List<CanvasTile> =
    canvasRemapTiles(walls, allWalls).map { t ->
        CanvasTile(
            t.key,
            t.wallId,
            t.sourceWall,
            t.canvasX,
            t.canvasY,
            t.displayPanels,
            t.label,
            t.isPart2,
            t.displayRows,
            t.sourceStartCol,
            t.sourceStartRow,
            t.sourceWall.cornerTiles.filterTo(mutableSetOf()) { t.holdsCorner(it.isLeft, it.isTop) },
            t.sourceWall.triangleTiles.filterTo(mutableSetOf()) { t.holdsCorner(it.isLeft, it.isTop) },
            t.sourceWall.bigTriangleTiles.filterTo(mutableSetOf()) { t.holdsCorner(it.isLeft, it.isTop) },
            t.displayColorIndex,
            t.firstRowHalf,
            t.lastRowHalf
        )
    }
