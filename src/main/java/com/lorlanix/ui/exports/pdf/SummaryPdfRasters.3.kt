package com.lorlanix.ui.exports.pdf

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextMeasurer
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PowerPhase
import com.lorlanix.models.ProcPortLabel
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.getCornerSpots
import com.lorlanix.models.isStructuralTile
import com.lorlanix.models.isTileRemoved
import com.lorlanix.models.portLabelKey
import com.lorlanix.models.procNumLabel
import com.lorlanix.ui.wiring.portBadgeSpots
import com.lorlanix.ui.wiring.wiringPortColor
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Both palettes are built from the same swatch list, so they share a length and one colorIndex
 * selects the matching light/dark pair.
 */
private val lightPalette: List<Int> = WallColor.swatches.map { Color(it.colorRGB).toArgb() }
private val darkPalette: List<Int> = WallColor.swatches.map { Color(it.darkRGB).toArgb() }
private val phaseColorsInt: Map<PowerPhase, Int> = com.lorlanix.ui.wiring.phaseColors.mapValues { it.value.toArgb() }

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
    // Wiring is read from the first non-empty wall only; every other wall in the group is assumed
    // to be covered by that one wiring model.
    val allActive = group.filter { !it.isEmpty }
    if (allActive.isEmpty()) return null
    val primary = allActive.first()
    val wiring = primary.signalWiring
    val pwiring = primary.powerWiring
    // allWallByUUID always covers the full group, regardless of filterWallID.
    val allWallByUUID = allActive.associateBy { it.id }
    // When filterWallID is provided, only render that one panel type.
    val active = if (filterWallID != null) allActive.filter { it.id == filterWallID } else allActive
    // A filterWallID that matches no active wall yields null, the same as an all-empty group.
    if (active.isEmpty()) return null
    val wallById = active.associateBy { it.id.toString() }
    val wallByUUID = active.associateBy { it.id }
    // Bounds below subtract manualCanvasOffset so manual nudges do not shift panels in this
    // overview; the same subtraction must be repeated wherever a tile origin is computed.
    val tiles = buildFlatWiringTiles(active)
    val minPosX = tiles.minOfOrNull { it.canvasXPx - it.wall.manualCanvasOffsetX } ?: 0
    val minPosY = tiles.minOfOrNull { it.canvasYPx - it.wall.manualCanvasOffsetY } ?: 0
    // coerceAtLeast(1) keeps canvasW and canvasH nonzero so the scale division below cannot divide
    // by zero when there are no tiles.
    val canvasW = ((tiles.maxOfOrNull { it.canvasXPx - it.wall.manualCanvasOffsetX + it.numCols * it.wall.pixelsWide }
        ?: 1) - minPosX).coerceAtLeast(1)
    val canvasH = ((tiles.maxOfOrNull { it.canvasYPx - it.wall.manualCanvasOffsetY + it.wall.pixelHeight }
        ?: 1) - minPosY).coerceAtLeast(1)
    // Render wiring at 2× the cell width; maxH is ×2 as well.
    val s2 = cellW * 2
    // The floor of 40 matches the lower clamp on contentH, so coerceIn(40, maxH2) always has a
    // valid range.
    val maxH2 = (maxH * 2).coerceAtLeast(40)
    // Adaptive scale: fills the wiring cell with detail — prefers the full column
    // width, height-capped so the panels stay readable.
    val scale = min(s2.toFloat() / canvasW, maxH2.toFloat() / canvasH.toFloat().coerceAtLeast(1f))
    val gridW = (canvasW * scale).toInt().coerceAtLeast(1)
    // Use the full computed height, clamped to 40..maxH2.
    val contentH = (canvasH * scale).toInt().coerceIn(40, maxH2)
    val panelPxW = active.map { it.pixelsWide * scale }.average().toFloat()
    val strokeW = active.map { it.pixelsWide * scale * 0.12f }.average()
        .toFloat().coerceIn(1.5f, 4f)
    val dotR = strokeW * 1.2f
    val badgeSz = (panelPxW * 0.32f).coerceIn(10f, 38f)

    // Pre-pass: when rendering power wiring, check if any Y-cable branch start or
    // junction badge extends above or below the normal canvas area, and reserve
    // padding for it so it is not clipped off the edge.
    val yBranchTopPad: Int
    val yBranchBotPad: Int
    // This pre-pass must apply the same filter and layout call as the power drawing below, or
    // badges drawn there could fall outside the reserved padding.
    if (!signal && pwiring != null) {
        var tp = 0; var bp = 0
        val pChains = pwiring.distros.flatMap { it.socapexOutputs }.flatMap { it.circuits }
        for (cir in pChains) {
            if (filterWallID != null) {
                val frontWID = cir.panelChain.firstOrNull()?.wallID
                if (frontWID != filterWallID) continue
            }
            val branches = cir.yCableBranches ?: continue
            val layout = renderWiringRasterYCableLayoutPdf(
                panelPxW, wallByUUID, tiles, scale, minPosX, minPosY, contentH, branches
            ) ?: continue
            val (branchStarts, junction) = layout
            val allY = (branchStarts.map { it.second to dotR * 1.25f } + listOf(junction.second to badgeSz))
            for ((cy, r) in allY) {
                val t = cy - r
                val b = cy + r
                // Example: a junction at cy=-3 with badge radius 10 has its top at -13, which
                // reserves tp=13 px above the content.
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
    // Content coordinates stay in 0..contentH. The padding only grows the surface and is offset by
    // the translate below.
    val gridH = contentH + yBranchTopPad + yBranchBotPad
    val s = RasterSurface(gridW, gridH, text)
    val canvas = s.canvas

    s.clear(0xFF1A1A1A.toInt())

    // Shift the whole overlay down so Y-cable branches above the panel area
    // are visible without affecting the panel-row coordinates.
    if (yBranchTopPad > 0) canvas.translate(0f, yBranchTopPad.toFloat())

    // Mirror horizontally when viewing from the rear (left ↔ right).
    if (viewFromRear) {
        canvas.save()
        canvas.scale(-1f, 1f)
        // Scaling by -1 and then translating by -gridW maps x to gridW - x. Text drawn after
        // restore() repeats this mapping by hand with rawX.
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
                    // Removed cells draw nothing but still advance cumY, so the rows below keep
                    // their vertical positions.
                    if (isTileRemoved(wall, c, vr)) { cumY += rh; continue }
                    if (isStructuralTile(wall, c, vr)) {
                        // Structural tiles get a flat dark fill with no border or palette color.
                        canvas.drawRect(rectXYWH(ox+cellX, oy+cellY, panelW, rh), fillPaint(0xFF242424.toInt()))
                        cumY += rh; continue
                    }
                    val inArr  = wall.isColumnWithinCanvas(c) && wall.isVisualRowWithinCanvas(vr, c)
                    val alpha  = if (inArr) 0x8C else 0x30
                    val logRow = wall.logicalRow(vr, c)
                    // When a visual row has no logical row, visual row 1 falls back to 0 and any
                    // other row falls back to the bottom row. This keeps the checkerboard parity
                    // defined.
                    val defLog = logRow ?: if (vr == 1) 0 else wall.heightRows - 1
                    // The light/dark choice alternates with row plus column, which produces a
                    // checkerboard.
                    val isLight = (defLog + c) % 2 == 0
                    // The swatch's own alpha is replaced: 0x8C for cells inside the canvas and
                    // 0x30 for cells outside it.
                    basePaint.color = Color(((if (isLight) lightPalette[ci] else darkPalette[ci]) and 0x00FFFFFF) or (alpha shl 24))
                    canvas.drawRect(rectXYWH(ox+cellX, oy+cellY, panelW, rh), basePaint)
                    // A half-pixel inset with 1 px less width and height keeps the 1 px border
                    // inside the cell instead of straddling its neighbour.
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
            val cornerFill = fillPaint(0xFF1A1A1A.toInt(), true)
            // The cutout stroke grows with panel width but never goes below 1.5 px.
            val cornerStroke = strokePaint(0xFFFFFFFF.toInt(), kotlin.math.max(1.5f, panelW * 0.03f), true)
            for (spot in getCornerSpots(wall)) {
                val corner = spot.pos as CornerPosition
                val c = spot.col
                if (c < tile.startCol || c >= tile.startCol + tile.numCols) continue
                val lc = c - tile.startCol
                val vr = spot.vRow
                // The cell's x is relative to the tile's own first column.
                val cellX = ox + lc * panelW
                val cellY = oy + wall.rowY(vr, c, panelH, halfH)
                val rh = wall.rowH(vr, c, panelH, halfH)
                // Cutouts are drawn after all tiles so they overpaint the cell fills.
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
                    wiring.portID(key)?.let { pid ->
                        val movedLbl = movedPorts[portLabelKey(wall.id, pid)]
                        val id = movedLbl?.portID ?: pid
                        val pn = movedLbl?.procNumber
                            ?: procNumberFor?.invoke(pid.processorIndex)
                            ?: (pid.processorIndex + processorOffset + 1).toDouble()
                        // The port color is forced to alpha 0xA0 so the panel checkerboard stays
                        // visible beneath the tint.
                        ov.color = Color((wiringPortColor(id, wall, pn).toArgb() and 0x00FFFFFF) or 0xA0000000.toInt())
                        // A 1 px inset on each side leaves the tile border uncovered.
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
        data class SigBadge(val bx: Float, val by: Float, val line1: String, val line2: String, val argb: Int, val scale: Float = 1f)
        val sigBadges = mutableListOf<SigBadge>()
        val relevantAssignments = if (filterWallID != null)
            wiring.assignments.filter { it.panelChain.firstOrNull()?.wallID == filterWallID }
        else wiring.assignments
        val firstPanelPxW = active.first().pixelsWide * scale
        // Badge size follows the first active wall's panel width only, even when walls have mixed
        // panel sizes.
        val sigBadgeSz = (firstPanelPxW * 0.38f).coerceIn(10f, 40f)
        // badgeSpots is indexed in step with relevantAssignments, so both lists must use the same
        // filtering and the same order.
        val badgeSpots = portBadgeSpots(
            relevantAssignments,
            { c -> renderWiringRasterBadgePos(wallById, tiles, scale, minPosX, minPosY, contentH, c) },
            { c -> renderWiringRasterBadgeNeighbor(wallById, scale, c) },
            sigBadgeSz,
        )
        relevantAssignments.forEachIndexed { ai, a ->
            val front = a.panelChain.firstOrNull()?.wallID
            val fgwall = front?.let { wallById[it.toString()] }
            val movedLbl = front?.let { movedPorts[portLabelKey(it, a.portID)] }
            val pid = movedLbl?.portID ?: a.portID
            // A moved label's procNumber takes precedence. Otherwise the processor number comes
            // from the original portID's processorIndex, not the moved one.
            val pn = movedLbl?.procNumber
                ?: procNumberFor?.invoke(a.portID.processorIndex)
                ?: (a.portID.processorIndex + processorOffset + 1).toDouble()
            val argb = wiringPortColor(pid, fgwall, pn).toArgb()
            linePaint.color = Color(argb)
            sigDotPaint.color = Color(argb)
            // Straight segments between consecutive panel centers of the chain.
            val pts = a.panelChain.mapNotNull { c ->
                val w = wallById[c.wallID.toString()] ?: return@mapNotNull null
                renderWiringRasterPanelCenter(tiles, scale, minPosX, minPosY, contentH, w, c.col, c.row)
            }
            // A chain with fewer than two resolvable panels draws no segments, only dots.
            for (i in 0 until pts.size - 1) {
                val (x1, y1) = pts[i]; val (x2, y2) = pts[i + 1]
                canvas.drawLine(Offset(x1, y1), Offset(x2, y2), linePaint)
            }
            val sigDotR = sigStroke * 1.8f
            for ((px, py) in pts) canvas.drawCircle(Offset(px, py), sigDotR, sigDotPaint)
            val spot = badgeSpots[ai]
            // A null spot or an unresolvable chain means the port gets no badge.
            if (pts.isNotEmpty() && spot != null) {
                val bx = spot.x
                val by = spot.y
                val portLbl = fgwall?.cvtPortLabel(pid.portNumber) ?: pid.shortLabel
                val procNum = movedLbl?.procNumber
                    ?: procNumberFor?.invoke(a.portID.processorIndex)
                    ?: (a.portID.processorIndex + processorOffset + 1).toDouble()
                sigBadges.add(SigBadge(bx, by, "P${procNumLabel(procNum)}", portLbl, argb, spot.scale))
            }
        }
        // Draw spread badges first, then text on top.
        for (bd in sigBadges) {
            canvas.drawCircle(Offset(bd.bx, bd.by), sigBadgeSz * bd.scale, fillPaint(bd.argb))
        }
        // Close the viewFromRear mirror scope before drawing text so the labels
        // are not mirrored; their x is mirrored by hand instead.
        if (viewFromRear) canvas.restore()
        for (bd in sigBadges) {
            val rawX = if (viewFromRear) gridW - bd.bx else bd.bx
            val fSz  = (sigBadgeSz * bd.scale * 0.52f).coerceIn(5f, 18f)
            val lineH = fSz * 1.05f
            val w1   = s.measureTextWidth(bd.line1, fSz, secondary = true)
            // The two lines are centered on the badge x. line1 sits just above the center and
            // line2 one line height below it.
            s.drawString(bd.line1, rawX - w1 / 2f, bd.by - lineH * 0.05f, fSz, 0xFF111111.toInt(), bold = true)
            val w2   = s.measureTextWidth(bd.line2, fSz, secondary = true)
            s.drawString(bd.line2, rawX - w2 / 2f, bd.by + lineH, fSz, 0xFF111111.toInt(), bold = true)
        }
        return s.pixels()
    } else if (!signal && pwiring != null) {
        val linePaint = strokePaint(0, strokeW * 0.8f)
        val dotPaint = Paint().apply { isAntiAlias = false }
        val ov = Paint().apply { isAntiAlias = false }
        // socaNum counts every SOCA that has panels, including ones skipped by filterWallID. A
        // filtered render therefore shows the same S-numbers as the full render.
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
        for ((_, soc) in sortedSocas) {
            val socHasPanels = soc.circuits.any { it.panelChain.isNotEmpty() }
            soc.circuits.forEachIndexed { circIdx, circuit ->
                if (filterWallID != null) {
                    val frontWID = circuit.panelChain.firstOrNull()?.wallID
                    if (frontWID != filterWallID) return@forEachIndexed
                }
                // A phase missing from the phase colors is drawn grey.
                val argb = phaseColorsInt[circuit.phase] ?: 0xFF888888.toInt()
                linePaint.color = Color(argb)
                dotPaint.color = Color(argb)
                val soca = "S${socaNum}C${circIdx + 1}"
                val branches = circuit.yCableBranches
                if (branches != null) {
                    // Draw geometric Y topology: one polyline per branch.
                    var firstCenter: Pair<Float, Float>? = null
                    for (branch in branches) {
                        val branchPts = branch.mapNotNull { c ->
                            renderWiringRasterDrawPanelOverlay(wallByUUID, tiles, scale, minPosX, minPosY, ov, canvas, contentH, c, argb)
                        }
                        // firstCenter is the first panel of the first branch that resolved any
                        // panel. It is only used when the junction layout returns null.
                        if (firstCenter == null) firstCenter = branchPts.firstOrNull()
                        for (i in 0 until branchPts.size - 1) renderWiringRasterLine(canvas, linePaint, branchPts[i], branchPts[i + 1])
                        for ((px, py) in branchPts) canvas.drawCircle(Offset(px, py), dotR, dotPaint)
                    }
                    // S-label badge anchored at the Y junction.
                    val layout = renderWiringRasterYCableLayoutPdf(
                        panelPxW, wallByUUID, tiles, scale, minPosX, minPosY, contentH, branches
                    )
                    if (layout != null) {
                        val (branchStarts, junction) = layout
                        for (bs in branchStarts) {
                            renderWiringRasterLine(canvas, linePaint, junction, bs)
                        }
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
                        renderWiringRasterDrawPanelOverlay(wallByUUID, tiles, scale, minPosX, minPosY, ov, canvas, contentH, c, argb)
                    }
                    for (i in 0 until pts.size - 1) renderWiringRasterLine(canvas, linePaint, pts[i], pts[i + 1])
                    for ((px, py) in pts) canvas.drawCircle(Offset(px, py), dotR, dotPaint)
                    pts.firstOrNull()?.let { (bx, by) ->
                        powerBadges.add(SocaBadge(bx, by, soca, argb))
                    }
                }
            }
            // Circuit numbers restart at C1 for each SOCA and come from the position in the list,
            // so skipped circuits still consume an index.
            if (socHasPanels) socaNum++
        }
        // Draw spread badges first, then text on top.
        for (bd in powerBadges) canvas.drawCircle(Offset(bd.bx, bd.by), badgeSz, fillPaint(bd.argb))
        // Close the viewFromRear mirror scope before drawing text — same reason
        // as the signal branch above.
        if (viewFromRear) canvas.restore()
        for (bd in powerBadges) {
            val rawX = if (viewFromRear) gridW - bd.bx else bd.bx
            val fontSz = (badgeSz * 0.56f).coerceIn(6f, 18f)
            val tw = s.measureTextWidth(bd.label, fontSz, secondary = true)
            s.drawString(bd.label, rawX - tw / 2f, bd.by + fontSz * 0.38f, fontSz, 0xFF111111.toInt(), bold = true)
        }
        return s.pixels()
    }

    // The mirror is restored only on this path, when neither wiring kind was drawn, so that save()
    // and restore() stay balanced.
    if (viewFromRear) canvas.restore()
    return s.pixels()
}
