package com.lorlanix.ui.exports.pdf

import com.lorlanix.models.BrickFrameSystem
import com.lorlanix.models.CurveMode
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import com.lorlanix.routing.curvePolyline
import kotlin.math.ceil

/** Tier label for a link running at [mhz]. */
private fun pdfBarcoTier(mhz: Int): String = when {
    // Thresholds are inclusive, so 165 gives SL and 166 gives DL. Above 600 the label counts 600
    // MHz links, so 700 gives 4K×2.
    mhz <= 165 -> "SL"
    mhz <= 330 -> "DL"
    mhz <= 600 -> "4K"
    else -> "4K×${ceil(mhz / 600.0).toInt()}"
}

/** Capacity figure (1/2/4) for a link running at [mhz]. */
private fun pdfAwCap(mhz: Int): Int = when {
    // Inclusive thresholds: 330 gives 1 and 600 gives 2. Anything above 600 gives 4.
    mhz <= 330 -> 1
    mhz <= 600 -> 2
    else -> 4
}

/**
 * The wall in plan view, fit into [x,y,w,h]. Top-left origin; converted at the draw boundary
 * via [PdfCanvas.bY].
 */
private fun drawCurvePlan(
    cv: PdfCanvas, wall: ScreenWall, x: Float, y: Float, w: Float, h: Float,
) {
    val intra = wall.curveModeResolved == CurveMode.INTRA_PANEL
    val pts = curvePolyline(wall.panelWidthMM, wall.curveAngles, intra)
    // A polyline needs at least two points. With fewer, nothing is drawn, not even the frame.
    if (pts.size < 2) return
    cv.strokeRect(x, y, w, h, thickness = 0.85f)
    val pad = 10f
    val minX = pts.minOf { it.first }
    val maxX = pts.maxOf { it.first }
    val minY = pts.minOf { it.second }
    val maxY = pts.maxOf { it.second }
    // The spans are floored at 1 so a straight or degenerate curve with no extent on one axis
    // cannot divide by zero.
    val sw = (maxX - minX).coerceAtLeast(1.0)
    val sh = (maxY - minY).coerceAtLeast(1.0)
    // One scale is used on both axes to keep the plan's proportions. The smaller fit wins so the
    // shape stays inside the padded box.
    val scale = minOf((w - 2 * pad) / sw, (h - 2 * pad) / sh)
    val drawW = (sw * scale).toFloat()
    val drawH = (sh * scale).toFloat()
    // This centres the scaled shape in the box and shifts it so that minX lands at the left of the
    // drawn extent.
    val ox = x + (w - drawW) / 2f - (minX * scale).toFloat()
    val oy = y + (h - drawH) / 2f - (minY * scale).toFloat()
    val cb = cv.cb
    cb.saveState()
    cb.setStrokeColor(PdfColor(0x7B, 0x4F, 0xD9))
    cb.setLineWidth(1.4f)
    cb.moveTo(curvePlanSx(ox, scale, pts[0]), cv.bY(curvePlanSy(oy, scale, pts[0])))
    for (i in 1 until pts.size) {
        cb.lineTo(curvePlanSx(ox, scale, pts[i]), cv.bY(curvePlanSy(oy, scale, pts[i])))
    }
    cb.stroke()
    cb.setFillColor(PdfColor(0x55, 0x40, 0x88))
    for (p in pts) {
        cb.circle(curvePlanSx(ox, scale, p), cv.bY(curvePlanSy(oy, scale, p)), 1.3f)
        cb.fill()
    }
    cb.restoreState()
}

private fun brickDrawGeom(
    wall: ScreenWall,
    brick: BrickFrameSystem,
    maxW: Float,
    maxH: Float,
): BrickDrawGeom {
    val layout = brick.layoutFor(wall.widthPanels, wall.heightRows, wall.rigging == RiggingMethod.HANGING)
    // The range always includes row 0 and at least heightRows. Pieces that reach above or below
    // the screen widen it, and each piece spans two rows, hence row + 2.
    val minRow = minOf(0, layout.minOfOrNull { it.row } ?: 0)
    val maxRow = maxOf(wall.heightRows, layout.maxOfOrNull { it.row + 2 } ?: 0)
    val band = 8f
    // Without a half bar the grid spans an even column count, so size the scale and panel width
    // from that, not the raw input.
    val totalCols = if (brick.hasHalfBar) wall.widthPanels else ((wall.widthPanels + 1) / 2) * 2
    // The extents are floored at 1 mm so a zero-size wall cannot divide by zero in the scale.
    val hMM = (totalCols * wall.panelWidthMM).coerceAtLeast(1.0)
    val vMM = ((maxRow - minRow) * wall.panelHeightMM).coerceAtLeast(1.0)
    // The band is reserved out of maxH before fitting, so the bars never push the drawing past
    // maxH.
    val scale = minOf(maxW / hMM, (maxH - band) / vMM).toFloat()
    return BrickDrawGeom(layout, minRow, maxRow, scale, band, totalCols)
}

/**
 * Natural drawn height (pts) of the brick frame elevation — the stacks plus the bar band.
 */
private fun brickFrameDrawingHeight(wall: ScreenWall, brick: BrickFrameSystem, maxW: Float, maxH: Float): Float {
    val g = brickDrawGeom(wall, brick, maxW, maxH)
    // This uses the same geometry as drawBrickFrameLayout, so the reserved height matches what is
    // drawn.
    return ((g.maxRow - g.minRow) * wall.panelHeightMM * g.scale).toFloat() + g.band
}

/**
 * Brick frame wall elevation — each stack as a real piece (1×2 or 2×2), the screen cell grid and
 * the bars, at the top (hanging) or under the stacks (floor). [viewFromRear] mirrors the columns.
 */
private fun drawBrickFrameLayout(
    cv: PdfCanvas,
    wall: ScreenWall,
    brick: BrickFrameSystem,
    x: Float,
    y: Float,
    maxW: Float,
    maxH: Float,
    viewFromRear: Boolean = false,
) {
    val g = brickDrawGeom(wall, brick, maxW, maxH)
    val flown = wall.rigging == RiggingMethod.HANGING
    val pw = (wall.panelWidthMM * g.scale).toFloat()
    val ph = (wall.panelHeightMM * g.scale).toFloat()
    val gridTop = y + if (flown) g.band else 0f
    // The lead count is 1 only when an odd width is padded to an even column count without a half
    // bar. Otherwise it is 0.
    val lead = g.totalCols - wall.widthPanels // lead-in column count (0 on an even pair count)
    val screenL = brickFrameLayoutColX(lead, x, viewFromRear, g, pw, 0, wall.widthPanels)
    val screenT = brickFrameLayoutRowY(gridTop, g, ph, 0)
    val screenW = wall.widthPanels * pw
    val screenH = wall.heightRows * ph
    val cb = cv.cb

    // Stack fills: blue for a 2-wide piece, gold for a 1-wide one.
    for (p in g.layout) {
        val fill = if (p.widthPanels == 2) PdfColor(0xD6, 0xE4, 0xF5) else PdfColor(0xF8, 0xDF, 0xB0)
        cv.fillRect(
            brickFrameLayoutColX(lead, x, viewFromRear, g, pw, p.col, p.widthPanels),
            brickFrameLayoutRowY(gridTop, g, ph, p.row),
            p.widthPanels * pw, 2 * ph, color = fill,
        )
    }

    // Stack slots outside the screen rows: light grey plus a diagonal hatch, drawn before the
    // screen grid so the grid overdraws them.
    for (p in g.layout) {
        for (r in p.row until p.row + 2) {
            // Only slots outside the screen rows 0 until heightRows get the grey and hatch
            // treatment.
            if (r >= 0 && r < wall.heightRows) continue
            val hx = brickFrameLayoutColX(lead, x, viewFromRear, g, pw, p.col, p.widthPanels)
            val hy = brickFrameLayoutRowY(gridTop, g, ph, r)
            val hw = p.widthPanels * pw
            cv.fillRect(hx, hy, hw, ph, 0.97f)
            // 45° hatch clipped to the slot.
            cb.saveState()
            cb.rectangle(hx, cv.bY(hy, ph), hw, ph)
            cb.clip()
            cb.newPath()
            cb.setStrokeColor(PdfColor(0xB0, 0xB0, 0xB0))
            cb.setLineWidth(0.4f)
            // Starting one panel height left of the slot lets the 45° strokes, which run ph
            // across, also cover its left corner. The clip trims the overhang.
            var d = -ph
            while (d < hw) {
                cb.moveTo(hx + d, cv.bY(hy + ph))
                cb.lineTo(hx + d + ph, cv.bY(hy))
                d += 4f
            }
            cb.stroke()
            cb.restoreState()
        }
    }

    // Faint 1-panel screen grid inside the frame (the 1-up cells, thin so the pair outlines read).
    cb.saveState()
    cb.setStrokeColor(PdfColor.WHITE)
    cb.setLineWidth(0.5f)
    for (c in 1 until wall.widthPanels) {
        cb.moveTo(screenL + c * pw, cv.bY(screenT))
        cb.lineTo(screenL + c * pw, cv.bY(screenT + screenH))
    }
    for (r in 1 until wall.heightRows) {
        cb.moveTo(screenL, cv.bY(screenT + r * ph))
        cb.lineTo(screenL + screenW, cv.bY(screenT + r * ph))
    }
    cb.stroke()
    cb.restoreState()

    // The piece outlines on top of the grid, drawn after it so they overdraw its inner lines.
    val frameStroke = PdfColor(0x2B, 0x3A, 0x55)
    for (p in g.layout) {
        cv.strokeRectRgb(
            brickFrameLayoutColX(lead, x, viewFromRear, g, pw, p.col, p.widthPanels),
            brickFrameLayoutRowY(gridTop, g, ph, p.row),
            p.widthPanels * pw, 2 * ph, stroke = frameStroke, thickness = 1.1f,
        )
    }

    // "1x2" / "2x2" labels at each piece's top-left, only when the pieces are big enough to read.
    if (pw >= 14f && ph >= 8f) {
        // The text size follows the panel height but stays between 4.5 and 7 pt.
        val pt = (ph * 0.55f).coerceIn(4.5f, 7f)
        for (p in g.layout) {
            cv.label(
                if (p.widthPanels == 2) "2x2" else "1x2",
                brickFrameLayoutColX(lead, x, viewFromRear, g, pw, p.col, p.widthPanels) + 2f,
                brickFrameLayoutRowY(gridTop, g, ph, p.row) + 2f,
                pt, color = frameStroke,
            )
        }
    }

    // Hanging bars run at the wall's top; otherwise the bars run just under the stacks.
    val barY = if (flown) y + 1f else brickFrameLayoutRowY(gridTop, g, ph, g.maxRow) + 2f
    // A full bar over each 2-panel pair, and a half bar on the first column.
    val counts = brick.countsFor(wall.widthPanels, wall.heightRows)
    // Bar b covers columns widthPanels-2-2b and the next one, so bars step leftward from the right
    // edge in pairs. With 7 panels and 3 bars they start at columns 5, 3 and 1, leaving column 0
    // for the half bar.
    for (b in 0 until counts.bars) {
        cv.fillRect(
            brickFrameLayoutColX(lead, x, viewFromRear, g, pw, wall.widthPanels - 2 - b * 2, 2) + 1f,
            barY,
            2 * pw - 2f, g.barThick, color = PdfColor(0x22, 0x22, 0x22)
        )
    }
    if (counts.halfBars > 0) {
        cv.fillRect(
            brickFrameLayoutColX(lead, x, viewFromRear, g, pw, 0, 1) + 1f, barY,
            pw - 2f, g.barThick, color = PdfColor(0x6B, 0x6B, 0x6B)
        )
    }
}
