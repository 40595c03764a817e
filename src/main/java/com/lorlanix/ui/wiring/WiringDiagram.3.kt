package com.lorlanix.ui.wiring

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PowerWiringData
import com.lorlanix.models.ProcPortLabel
import com.lorlanix.models.ProcessorSplitAxis
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.XDPortID
import com.lorlanix.models.XDSection
import com.lorlanix.models.hasTileGaps
import com.lorlanix.models.isStructuralTile
import com.lorlanix.models.isTileDisabled
import com.lorlanix.models.isTileRemoved
import com.lorlanix.models.procNumLabel
import com.lorlanix.ui.groupLabel

import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * Paints the wiring diagram for a wall group: wall backgrounds, signal or power fills,
 * grid lines, wall labels, wiring lines and port / circuit badges. No clipping is done here.
 */
fun DrawScope.drawWiringGrid(
    groupWalls: List<ScreenWall>,
    wiring: SignalWiringData?,
    powerWiring: PowerWiringData?,
    signalMode: Boolean,
    selectedPortID: XDPortID?,
    selectedCircuitID: String?,
    panelW: Float,
    offsetX: Float,
    offsetY: Float,
    viewFromRear: Boolean,
    textMeasurer: TextMeasurer,
    wall: ScreenWall,
    allWalls: List<ScreenWall>,
    globalProcessorOffset: Int,
    screenGapPx: Float,
    procNumberFor: ((Int) -> Double)? = null,
    portLabelFor: ((UUID, XDPortID) -> ProcPortLabel?)? = null,
    cameraStyle: Boolean,
    faultPorts: Set<XDPortID> = emptySet(),
) {
    val totalCols = groupWalls.sumOf { it.widthPanels }
    val numWalls = groupWalls.size

    // Sized at least 1 so a group with no columns still gets a valid array; colWall maps each
    // global column to the index of the wall that owns it.
    val colWall = IntArray(maxOf(totalCols, 1))
    val colOffStart = IntArray(numWalls)
    run {
        var c = 0
        groupWalls.forEachIndexed { wi, w ->
            colOffStart[wi] = c
            // The bound check stops a write past the array when the widths sum to zero but a wall
            // still reports columns; otherwise c ends equal to totalCols.
            repeat(w.widthPanels) { if (c < colWall.size) colWall[c++] = wi }
        }
    }
    val useEditorCoords = wiringUseEditorCoords(groupWalls)
    val totalWidthCols = wiringContentW(groupWalls)
    val refPx = wiringRefPx(groupWalls)

    // unitStart holds each wall's running start in grid-column units, and unitTotal the whole
    // group's width in those units. With two walls of 4 columns at 1.0 and 1.5 units each, the
    // starts are 0 and 4, and the total is 10.
    val unitStart = FloatArray(numWalls)
    var unitTotal = 0f
    groupWalls.forEachIndexed { wi, w ->
        unitStart[wi] = unitTotal
        unitTotal += w.widthPanels * wiringGridColUnits(refPx, w)
    }

    // ── Wall backgrounds — alternating-colour checkerboard under the wiring.
    //   Skipped in camera style. ──
    if (!cameraStyle) run {
        var colOff = 0
        for (w in groupWalls) {
            val c1 = wallLightColor(w.colorIndex); val c2 = wallDarkColor(w.colorIndex)
            val wpw = wiringGridWallPanelW(panelW, refPx, w)
            for (col in 0 until w.widthPanels) {
                val globalCol = colOff + col
                val x = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
                    colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
                    unitStart, unitTotal, numWalls, screenGapPx, refPx, globalCol)
                val vRows = w.visualRowCount(col); var rowY = wiringGridWallYTop(useEditorCoords, offsetY, panelW, refPx, w)
                for (vRow in 0 until vRows) {
                    val rh = wiringRowH(w, vRow, col, wpw)
                    // When a visual row has no logical row, visual row 1 falls back to logical row
                    // 0 and every other row to the last logical row. This keeps the checkerboard
                    // parity defined for companion rows.
                    val logRow = w.logicalRow(vRow, col) ?: if (vRow == 1) 0 else w.heightRows - 1
                    // The parity of logical row plus column alternates the two wall colours. Cells
                    // whose sum is even take the light colour.
                    val isLight = (logRow + col) % 2 == 0
                    // A disabled tile gets no checkerboard colour: a structural slot is drawn
                    // as a translucent grey plate, any other disabled tile is left empty.
                    if (isTileDisabled(w, col, vRow)) {
                        if (isStructuralTile(w, col, vRow)) {
                            drawRect(
                                color = Color.Gray.copy(alpha = 0.18f),
                                topLeft = Offset(x + 1f, rowY + 1f),
                                size = Size(wpw - 2f, rh - 2f),
                            )
                        }
                        // rowY must still advance past a skipped tile, or every cell below it
                        // would be drawn one row too high.
                        rowY += rh
                        continue
                    }
                    val inCanvas = w.isColumnWithinCanvas(col) && w.isVisualRowWithinCanvas(vRow, col)
                    // Cells outside the wall's canvas are drawn faint, so the active area stands
                    // out.
                    val alpha = if (inCanvas) 0.55f else 0.15f
                    drawRect(
                        color = (if (isLight) c1 else c2).copy(alpha = alpha),
                        topLeft = Offset(x + 1f, rowY + 1f),
                        size = Size(wpw - 2f, rh - 2f),
                    )
                    rowY += rh
                }
            }
            colOff += w.widthPanels
        }
    }

    // ── Per-port lane colour/offset, computed once and shared by the signal fill,
    //   the signal lines and the badge pass. ──
    val interleaveLanes = ullInterleaveLanes(groupWalls, wiring)

    // ── Signal mode: colour each assigned panel-cell ──
    if (signalMode && wiring != null) {
        var colOff = 0
        for (w in groupWalls) {
            val wpw = wiringGridWallPanelW(panelW, refPx, w)
            for (col in 0 until w.widthPanels) {
                val globalCol = colOff + col
                val x = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
                    colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
                    unitStart, unitTotal, numWalls, screenGapPx, refPx, globalCol)
                val vRows = w.visualRowCount(col); var rowY = wiringGridWallYTop(useEditorCoords, offsetY, panelW, refPx, w)
                for (vRow in 0 until vRows) {
                    val rh = wiringRowH(w, vRow, col, wpw)
                    val coord = PanelCoord(col, vRow, w.id)
                    // Cells with no port assignment are left unfilled in signal mode.
                    val pid = wiring.portID(coord)
                    if (pid != null) {
                        // A moved processor port is coloured by its relocated label.
                        val movedLabel = portLabelFor?.invoke(w.id, pid)
                        // The colour comes from the relocated port, but fault and selection checks
                        // below still use the port's own ID.
                        val renderPortID = movedLabel?.portID ?: pid
                        // A shared-lane port takes its lane colour; otherwise the processor colour.
                        val lane = interleaveLanes[renderPortID]
                        // A faulted port tints its panel fill red.
                        val baseColor =
                            if (pid in faultPorts) Color(0xFFFF1744)
                            else if (lane != null) lane.color
                            else wiringPortColor(renderPortID, w,
                                movedLabel?.procNumber ?: procNumberFor?.invoke(pid.processorIndex)
                                    ?: (pid.processorIndex + globalProcessorOffset + 1).toDouble())
                        // A fault outranks selection. Shared-lane ports get stronger alphas
                        // because their lane colours are meant to be told apart.
                        val alpha = when {
                            pid in faultPorts -> 0.45f
                            selectedPortID == pid -> if (lane != null) 0.85f else 0.55f
                            else -> if (lane != null) 0.62f else 0.28f
                        }
                        drawRect(
                            color = baseColor.copy(alpha = alpha),
                            topLeft = Offset(x + 1f, rowY + 1f),
                            size = Size(wpw - 2f, rh - 2f),
                        )
                    }
                    rowY += rh
                }
            }
            colOff += w.widthPanels
        }
    }

    // ── Power mode: tint each circuit's panels by phase; with a circuit selected,
    //   it is drawn brighter and the others dimmer. ──
    if (!signalMode && powerWiring != null) {
        for (distro in powerWiring.distros) {
            for (soc in distro.socapexOutputs) {
                for (circuit in soc.circuits) {
                    // The selected ID is compared as a string, so a null selection matches no
                    // circuit.
                    val isSelected = selectedCircuitID == circuit.id.toString()
                    // With nothing selected, every circuit shows at a middle alpha. With a
                    // selection, the chosen circuit is brightened and the rest dimmed.
                    val baseAlpha = when {
                        selectedCircuitID == null -> 0.45f
                        isSelected -> 0.70f
                        else -> 0.20f
                    }
                    val base = phaseColors[circuit.phase] ?: Color.Gray
                    val baseColor = base.copy(alpha = baseAlpha)
                    circuit.panelChain.forEach { coord ->
                        val cell = panelCenterXY(coord, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx)
                        if (cell != null) {
                            val (cx, cy) = cell
                            // A panel whose wall is not in this group is skipped. return@forEach
                            // leaves only this panel's iteration.
                            val panelWallW = groupWalls.firstOrNull { it.id == coord.wallID } ?: run {
                                return@forEach
                            }
                            // Tint the cell around the panel centre; companion and half-height
                            // rows get half the panel height.
                            val wpw = wiringGridWallPanelW(panelW, refPx, panelWallW)
                            val pH = wpw * panelWallW.panelAspect.toFloat()
                            // A cell counts as half height when it is a companion row, or when its
                            // logical row is a half-height panel. A visual row with no logical row
                            // is treated as full height.
                            val isHalf = panelWallW.isCompanionRow(coord.row, coord.col) ||
                                (panelWallW.logicalRow(coord.row, coord.col)?.let {
                                    panelWallW.isHalfHeightPanel(it, coord.col)
                                } ?: false)
                            // A half-height cell is centred on the panel centre with half the
                            // height. With wpw 40 and aspect 0.5, pH is 20 and the tinted height
                            // is 10.
                            val actualH = if (isHalf) pH / 2f else pH
                            drawRect(
                                color = baseColor,
                                topLeft = Offset(cx - wpw / 2 + 1f, cy - actualH / 2 + 1f),
                                size = Size(wpw - 2f, actualH - 2f),
                            )
                        }
                    }
                }
            }
        }
    }

    // ── Grid lines ──
    val gridColov = Color.White.copy(alpha = if (cameraStyle) 0.45f else 0.12f)
    run {
        var colOff = 0
        for (w in groupWalls) {
            val wpw = wiringGridWallPanelW(panelW, refPx, w)
            for (col in 0 until w.widthPanels) {
                val globalCol = colOff + col
                val x = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
                    colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
                    unitStart, unitTotal, numWalls, screenGapPx, refPx, globalCol)
                val vRows = w.visualRowCount(col)
                // This is the column's full height as the sum of its visual row heights. It is
                // summed in Double and then narrowed to Float.
                val totalH = (0 until vRows).sumOf { wiringRowH(w, it, col, wpw).toDouble() }.toFloat()

                val yTop = wiringGridWallYTop(useEditorCoords, offsetY, panelW, refPx, w)
                val strokeW = if (cameraStyle) max(1f, panelW * 0.012f) else 0.5f
                // With tile gaps, draw an open rect per cell, skipping removed tiles.
                if (w.hasTileGaps) {
                    var y = yTop
                    for (v in 0 until vRows) {
                        val rh = wiringRowH(w, v, col, wpw)
                        if (!isTileRemoved(w, col, v)) {
                            drawRect(
                                color = gridColov,
                                topLeft = Offset(x, y),
                                size = Size(wpw, rh),
                                style = Stroke(width = strokeW),
                            )
                        }
                        y += rh
                    }
                    // continue skips the shared-line drawing below for this column.
                    continue
                }
                // Vertical lines
                drawLine(
                    color = gridColov,
                    start = Offset(x, yTop),
                    end = Offset(x, yTop + totalH),
                    strokeWidth = strokeW,
                )
                // Only the last column draws its right edge. Every other column's right edge is
                // the next column's left line.
                if (col == w.widthPanels - 1) {
                    drawLine(
                        color = gridColov,
                        start = Offset(x + wpw, yTop),
                        end = Offset(x + wpw, yTop + totalH),
                        strokeWidth = strokeW,
                    )
                }
                // Horizontal lines between visual rows
                var rowY = wiringGridWallYTop(useEditorCoords, offsetY, panelW, refPx, w)
                // The range is inclusive, so vRows rows draw vRows + 1 lines, the bottom edge
                // included. rowY is not advanced after the last line.
                for (vRow in 0..vRows) {
                    drawLine(
                        color = gridColov,
                        start = Offset(x, rowY),
                        end = Offset(x + wpw, rowY),
                        strokeWidth = if (cameraStyle) max(1f, panelW * 0.012f) else 0.5f,
                    )
                    if (vRow < vRows) rowY += wiringRowH(w, vRow, col, wpw)
                }
            }
            colOff += w.widthPanels
        }
    }

    // Top of the power circuit badges in a multi-wall group, so the wall name labels can
    // be placed clear of them.
    val circuitBadgeTop: Float? = if (!signalMode && powerWiring != null && groupWalls.size > 1) {
        // This is the highest panel centre among all circuits, lifted by one badge radius, giving
        // the top edge of the topmost circuit badge.
        powerWiring.distros
            .asSequence()
            .flatMap { distro -> distro.socapexOutputs.asSequence() }
            .flatMap { soc -> soc.circuits.asSequence() }
            .mapNotNull { circuit ->
                circuit.panelChain.mapNotNull { coord ->
                    panelCenterXY(coord, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx)?.y
                }.minOrNull()
            }
            .minOrNull()
            ?.let { topPanelY -> topPanelY - powerCircuitBadgeRadius(panelW) }
    } else null

    // When the walls of a multi-wall group are unified, label the whole group with a single
    // name centred over the group.
    if (groupWalls.size > 1 && groupWalls.first().groupUnifiedMode) {
        val groupText = groupLabel(groupWalls, allWalls)
        val tl = textMeasurer.measure(
            text = groupText,
            style = TextStyle(
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            ),
        )
        // Both the first and last columns are measured at their start and end. With a rear view
        // the order flips, so the min and max of the four x values give the true span.
        val startX = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
            colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
            unitStart, unitTotal, numWalls, screenGapPx, refPx, 0)
        val endX = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
            colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
            unitStart, unitTotal, numWalls, screenGapPx, refPx, 0) + wiringGridGlobalPanelW(groupWalls, colWall, totalCols, panelW, refPx, 0)
        val rightStartX = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
            colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
            unitStart, unitTotal, numWalls, screenGapPx, refPx, totalCols - 1)
        val rightEndX = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
            colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
            unitStart, unitTotal, numWalls, screenGapPx, refPx, totalCols - 1) + wiringGridGlobalPanelW(groupWalls, colWall, totalCols, panelW, refPx, totalCols - 1)
        // Span the whole group, from its leftmost to its rightmost edge.
        val spanMinX = listOf(startX, endX, rightStartX, rightEndX).min()
        val spanMaxX = listOf(startX, endX, rightStartX, rightEndX).max()
        val centerX = (spanMinX + spanMaxX) / 2f
        val gx = centerX - tl.size.width / 2f
        // The group label sits above the tallest wall, whose top y is the smallest.
        val wallTopY = groupWalls.minOf { wiringGridWallYTop(useEditorCoords, offsetY, panelW, refPx, it) }
        // The name label's y is derived from circuitBadgeTop, a default position 8 px above the
        // wall top, and the label's height.
        val gy = wiringGridNameLabelY(circuitBadgeTop, wallTopY - tl.size.height - 8f, tl.size.height)
        drawRoundRect(
            color = Color.Black.copy(alpha = 0.55f),
            topLeft = Offset(gx - 6f, gy - 2f),
            size = Size(tl.size.width + 12f, tl.size.height + 4f),
            cornerRadius = CornerRadius(4f, 4f),
        )
        drawText(tl, topLeft = Offset(gx, gy))
    } else if (groupWalls.size > 1) {
        // Draw a label above each wall and, outside editor coordinates, a divider line
        // between adjacent walls.
        var colOff = 0
        groupWalls.forEachIndexed { idx, w ->
            val startCol = colOff
            val endCol = colOff + w.widthPanels

            // Divider between this wall and the previous one (skip on first)
            if (idx > 0 && !useEditorCoords) {
                // max takes the right edge of the gap between the two walls whichever way the view
                // faces.
                val gapX = max(wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls, colOffStart, viewFromRear, totalWidthCols, offsetX, panelW, unitStart, unitTotal, numWalls, screenGapPx, refPx, startCol - 1), wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls, colOffStart, viewFromRear, totalWidthCols, offsetX, panelW, unitStart, unitTotal, numWalls, screenGapPx, refPx, startCol))
                val prevWall = groupWalls[idx - 1]
                // The divider spans the taller of the two adjacent walls.
                val gapH = max(wiringGridWallTotalH(panelW, refPx, prevWall), wiringGridWallTotalH(panelW, refPx, w))
                drawLine(
                    color = Color.White.copy(alpha = 0.45f),
                    start = Offset(gapX, offsetY),
                    end = Offset(gapX, offsetY + gapH),
                    strokeWidth = 2f,
                )
            }

            // Label centred above this wall.
            val startX = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
                colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
                unitStart, unitTotal, numWalls, screenGapPx, refPx, startCol)
            val endX = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
                colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
                unitStart, unitTotal, numWalls, screenGapPx, refPx, startCol) + wiringGridGlobalPanelW(groupWalls, colWall, totalCols, panelW, refPx, startCol)
            val rightStartX = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
                colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
                unitStart, unitTotal, numWalls, screenGapPx, refPx, endCol - 1)
            val rightEndX = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
                colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
                unitStart, unitTotal, numWalls, screenGapPx, refPx, endCol - 1) + wiringGridGlobalPanelW(groupWalls, colWall, totalCols, panelW, refPx, endCol - 1)
            val allXsIds = listOf(startX, endX, rightStartX, rightEndX)
            val centerX = (allXsIds.min() + allXsIds.max()) / 2f
            // The fallback order is the wall name, then the group name, then a one-based "Screen
            // n".
            val label = w.name.ifEmpty { w.groupName.ifEmpty { "Screen ${idx + 1}" } }
            val tl = textMeasurer.measure(
                text = label,
                style = TextStyle(
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                ),
            )
            val lx = centerX - tl.size.width / 2f
            val wallTopY = wiringGridWallYTop(useEditorCoords, offsetY, panelW, refPx, w)
            val ly = wiringGridNameLabelY(circuitBadgeTop, wallTopY - tl.size.height - 8f, tl.size.height)
            // Black-rounded chip behind the label
            drawRoundRect(
                color = Color.Black.copy(alpha = 0.55f),
                topLeft = Offset(lx - 6f, ly - 2f),
                size = Size(tl.size.width + 12f, tl.size.height + 4f),
                cornerRadius = CornerRadius(4f, 4f),
            )
            drawText(tl, topLeft = Offset(lx, ly))

            colOff += w.widthPanels
        }
    }

    // ── Signal mode: draw signal flow lines connecting the panels of each port's
    //   assignment so each signal path can be traced.
    //   Lines are drawn AFTER the colour fill so they land on top of it, and BEFORE
    //   the port-number badges so the badge circles appear above the lines.
    //   A- and C-section ports are drawn last, on top of the others.
    if (signalMode && wiring != null) {
        // sortedWith is stable, so ports within each draw tier keep their assignment order.
        val sortedByinsideOut = wiring.assignments.sortedWith(
            compareBy { a ->
                when (a.portID.xdSection) {
                    XDSection.A, XDSection.C -> 1  // outer: drawn last → on top
                    else -> 0                      // inner: drawn first → underneath
                }
            }
        )
        for (assignment in sortedByinsideOut) {
            val isSelected = selectedPortID == assignment.portID
            // The wall that owns the chain's first panel gives the colour context. It is null for
            // an empty chain or a wall outside this group.
            val lineWall = assignment.panelChain.firstOrNull()?.wallID?.let { lwid -> groupWalls.firstOrNull { it.id == lwid } }
            // Colour the line by the moved label when the port has been moved.
            val movedLabel = assignment.panelChain.firstOrNull()?.wallID?.let { lwid ->
                portLabelFor?.invoke(lwid, assignment.portID)
            }
            val lineProcNum = movedLabel?.procNumber
                ?: procNumberFor?.invoke(assignment.portID.processorIndex)
                ?: (assignment.portID.processorIndex + globalProcessorOffset + 1).toDouble()
            // A fault always draws red and outranks the lane colour. The lane colour outranks the
            // processor colour.
            val lineColor = if (assignment.portID in faultPorts) Color(0xFFFF1744)
                else interleaveLanes[movedLabel?.portID ?: assignment.portID]?.color
                    ?: wiringPortColor(movedLabel?.portID ?: assignment.portID,
                        lineWall, lineProcNum)
            // In camera style a faulted or selected port gets a thicker line.
            val strokeW = if (cameraStyle)
                // The camera style width is not clamped. The other style caps the width at 3 or
                // 4.5 px so lines stay thin on large panels.
                panelW * (if (assignment.portID in faultPorts || isSelected) 0.11f else 0.07f)
            else
                if (isSelected) min(panelW * 0.10f, 4.5f) else min(panelW * 0.07f, 3.0f)
            val lineAlpha = if (isSelected) 1.0f else 0.85f
            val rawCenters = assignment.panelChain.mapNotNull { coord ->
                panelCenterXY(coord, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx)
            }
            // Offset this port's line sideways by its lane.
            val lane = interleaveLanes[assignment.portID]
            // Lanes are spread around the panel centre with a spacing of 0.62 of panelW divided by
            // the lane count. With 3 lanes and panelW 60, the spacing is 12.4, so the offsets are
            // -12.4, 0 and +12.4.
            val centers = if (lane == null) rawCenters else {
                val max = panelW * 0.62f / lane.laneCount
                rawCenters.map { pt ->
                    pt.copy(x = pt.x + (lane.lane - (lane.laneCount - 1) / 2f) * max)
                }
            }
            // A chain with fewer than two located centres gets no line or dots.
            if (centers.size >= 2) {
                // Connect each consecutive pair of panel centres with a line segment.
                for (i in 0 until centers.size - 1) {
                    drawLine(
                        color = lineColor.copy(alpha = lineAlpha),
                        start = centers[i],
                        end = centers[i + 1],
                        strokeWidth = strokeW,
                        cap = StrokeCap.Round,
                    )
                }
                // A small solid dot at each panel centre.
                for (pt in centers) {
                    drawCircle(
                        color = lineColor.copy(alpha = lineAlpha),
                        radius = strokeW * 1.5f,
                        center = pt,
                    )
                }
            }
        }

        // ── Processor-zone separator lines ──
        // When several processors feed the group, draw a semitransparent yellow line at
        // the boundary between each pair of adjacent processor zones.
        val splitAxisHint = if (groupWalls.size == 1) groupWalls[0].resolvedSplitAxis else null
        // Horizontal separators apply only to a single wall split by rows. Every other case uses
        // vertical separators.
        if (splitAxisHint == ProcessorSplitAxis.ROWS) {
            // Rows split (single wall): horizontal separators between processor bands.
            val w = groupWalls[0]
            val bandMinY = HashMap<Int, Float>()
            val bandMaxY = HashMap<Int, Float>()
            for (col in 0 until w.widthPanels) {
                var cy = wiringGridWallYTop(useEditorCoords, offsetY, panelW, refPx, w)
                val vRows = w.visualRowCount(col)
                for (vRow in 0 until vRows) {
                    val rh = wiringRowH(w, vRow, col, wiringGridWallPanelW(panelW, refPx, w))
                    val c = PanelCoord(col, vRow, w.id)
                    val pid = wiring.portID(c)
                    if (pid != null) {
                        val pi = pid.processorIndex
                        // Each processor's vertical band is tracked from the top of its highest
                        // cell to the bottom of its lowest one.
                        bandMinY[pi] = min(bandMinY[pi] ?: cy, cy)
                        bandMaxY[pi] = max(bandMaxY[pi] ?: (cy + rh), cy + rh)
                    }
                    cy += rh
                }
            }
            if (bandMinY.size > 1) {
                // Bands are ordered by their top y. Each separator sits midway between one band's
                // bottom and the next band's top.
                val sortedPIs = bandMinY.keys.sortedBy { bandMinY[it] }
                val lineRight = panelW * wiringContentW(groupWalls)
                for (i in 1 until sortedPIs.size) {
                    // The !! cannot fail, because bandMinY and bandMaxY are always filled
                    // together.
                    val prevBottom = bandMaxY[sortedPIs[i - 1]]!!
                    val nextTop    = bandMinY[sortedPIs[i]]!!
                    val splitY     = (prevBottom + nextTop) / 2f
                    drawLine(
                        color = Color.Yellow.copy(alpha = 0.65f),
                        start = Offset(offsetX, splitY),
                        end   = Offset(offsetX + lineRight, splitY),
                        strokeWidth = 1.5f,
                    )
                }
            }
        } else {
            // Column split: each column belongs to the processor of its first wired panel;
            // a vertical separator is drawn between adjacent processor spans.
            val procXMin = HashMap<Int, Float>()
            val procXMax = HashMap<Int, Float>()
            var colOff = 0
            for (w in groupWalls) {
                for (col in 0 until w.widthPanels) {
                    // First panel in this column that belongs to a processor's port.
                    var procID = -1
                    val vRows2 = w.visualRowCount(col)
                    for (vRow2 in 0 until vRows2) {
                        val pid = wiring.portID(PanelCoord(col, vRow2, w.id))
                        // Only the first wired panel of a column decides that column's processor.
                        if (pid != null) { procID = pid.processorIndex; break }
                    }
                    if (procID >= 0) {
                        val globalCol = colOff + col
                        val startX = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
                            colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
                            unitStart, unitTotal, numWalls, screenGapPx, refPx, globalCol)
                        val endX = startX + wiringGridWallPanelW(panelW, refPx, w)
                        procXMin[procID] = min(procXMin[procID] ?: startX, startX)
                        procXMax[procID] = max(procXMax[procID] ?: endX, endX)
                    }
                }
                colOff += w.widthPanels
            }
            if (procXMin.size > 1) {
                // Spans are ordered by their left x. Each separator sits midway between adjacent
                // spans.
                val sortedPIs = procXMin.keys.sortedBy { procXMin[it] }
                val lineBottom = panelW * wiringContentH(groupWalls)
                for (i in 1 until sortedPIs.size) {
                    val prevRight = procXMax[sortedPIs[i - 1]]!!
                    val nextLeft  = procXMin[sortedPIs[i]]!!
                    val splitX    = (prevRight + nextLeft) / 2f
                    drawLine(
                        color = Color.Yellow.copy(alpha = 0.65f),
                        start = Offset(splitX, offsetY),
                        end   = Offset(splitX, offsetY + lineBottom),
                        strokeWidth = 1.5f,
                    )
                }
            }
        }
    }

    // ── Power mode: circuit path lines (panel-to-panel), drawn on top of the fill.
    //   Y-cable circuits draw each branch plus the lines to their junction hub. ──
    if (!signalMode && powerWiring != null) {
        for (distro in powerWiring.distros) {
            for (soc in distro.socapexOutputs) {
                for (circuit in soc.circuits) {
                    val baseColor = (phaseColors[circuit.phase] ?: Color.Gray).copy(alpha = 0.80f)
                    val strokeW = min(panelW * 0.08f, 3.0f)

                    // ── Y-cable: one polyline per branch + a junction hub dot ──
                    val branches = circuit.yCableBranches
                    // Y-cable circuits draw their branches and ignore the plain panel chain.
                    if (branches != null) {
                        for (branch in branches) {
                            val centers = branch.mapNotNull { coord ->
                                panelCenterXY(coord, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx)
                            }
                            if (centers.size >= 2) {
                                for (i in 0 until centers.size - 1) {
                                    drawLine(
                                        color = baseColor,
                                        start = centers[i],
                                        end = centers[i + 1],
                                        strokeWidth = strokeW,
                                    )
                                }
                            }
                            // Dots are drawn even for a single-panel branch, so a one-panel branch
                            // still shows its centre.
                            for (pt in centers) {
                                drawCircle(color = baseColor, radius = strokeW * 1.6f, center = pt)
                            }
                        }
                        // Lines from the junction to each branch start, plus the hub dot.
                        yCableLayout(branches, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx)?.let { layout ->
                            val hubR = (panelW * 0.12f).coerceIn(3f, 7f)
                            for (bs in layout.branchStarts) {
                                drawLine(color = baseColor, start = layout.junction, end = bs, strokeWidth = strokeW)
                            }
                            drawCircle(color = baseColor, radius = hubR, center = layout.junction)
                        }
                    } else if (circuit.panelChain.size >= 2) {
                        // ── Plain circuit: the linear panel chain ──
                        val centers = circuit.panelChain.mapNotNull { coord ->
                            panelCenterXY(coord, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx)
                        }
                        if (centers.size >= 2) {
                            for (i in 0 until centers.size - 1) {
                                drawLine(
                                    color = baseColor,
                                    start = centers[i],
                                    end = centers[i + 1],
                                    strokeWidth = strokeW,
                                )
                            }
                            for (pt in centers) {
                                drawCircle(color = baseColor, radius = strokeW * 1.6f, center = pt)
                            }
                        }
                    }
                }
            }
        }
    }

    // ── Power mode: circuit badges — "S{n}" over "{phase letter}{idx}" — one per circuit
    //   with panels. The S number counts socapex outputs that have panels, across all
    //   walls in order, and is left out when there is only one. ──
    if (!signalMode && powerWiring != null && panelW >= 12f) {
        // S-number offset: socapex outputs with panels in the walls before this group
        val thisGroupIds = groupWalls.map { it.id }.toSet()
        val allActive = allWalls.filter { !it.isEmpty }
        val seenGids = mutableSetOf<String>()
        var socasBefore = 0
        for (aw in allActive) {
            // Walls that share a processor group are counted once, keyed by the group ID or else
            // by the wall's own ID.
            val gid = aw.processorGroupID?.toString() ?: aw.id.toString()
            // The break assumes allWalls is in display order and that this group's walls come
            // after the walls already counted.
            if (aw.id in thisGroupIds) break
            if (gid in seenGids) continue
            seenGids.add(gid)
            socasBefore += aw.powerWiring?.distros?.sumOf { d ->
                d.socapexOutputs.count { soc -> soc.circuits.any { it.panelChain.isNotEmpty() } }
            } ?: 0
        }
        // Total socapex outputs with panels across all groups
        val seen = mutableSetOf<String>()
        val totalSocas = allActive.sumOf { aw ->
            val gid = aw.processorGroupID?.toString() ?: aw.id.toString()
            // Walls without power wiring add nothing. Their group ID is not marked as seen, so a
            // later wall in the same group can still count.
            if (gid in seen || aw.powerWiring == null) 0
            else { seen.add(gid); aw.powerWiring!!.distros.sumOf { d -> d.socapexOutputs.count { soc -> soc.circuits.any { it.panelChain.isNotEmpty() } } } }
        }
        // Running counter for this group's socapex outputs
        var socaGlobalIdx = socasBefore
        for (distro in powerWiring.distros) {
            for (soc in distro.socapexOutputs) {
                val socHasPanels = soc.circuits.any { it.panelChain.isNotEmpty() }
                soc.circuits.forEachIndexed { circIdx, circuit ->
                    if (circuit.panelChain.isEmpty()) return@forEachIndexed
                    val br = powerCircuitBadgeRadius(panelW)
                    // Y-cable: badge at the junction.
                    // Otherwise, or without a junction: badge at the first panel.
                        val anchor: Offset? = run {
                            val branches = circuit.yCableBranches
                            val junction = if (branches != null) {
                                yCableLayout(branches, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx)?.junction
                            } else null
                            junction ?: circuit.panelChain.firstOrNull()?.let { coord ->
                                panelCenterXY(coord, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx)
                            }
                        }
                        // A circuit with no junction and no located first panel is left without a
                        // badge.
                        if (anchor == null) return@forEachIndexed
                        val center = anchor
                        // The S line appears only when more than one socapex output has panels
                        // across all walls.
                        val circuitLine1: String? = if (totalSocas > 1) "S${socaGlobalIdx + 1}" else null
                        val circuitLine2 = "${circuit.phase.rawValue}${circIdx + 1}"
                        drawCircle(color = phaseColors[circuit.phase] ?: Color.Gray, radius = br, center = center)
                        // The font size scales with the badge radius, clamped to 5..10.
                        val fs = (br * 0.40f).coerceIn(5f, 10f)
                        val tStyle = TextStyle(color = Color.White, fontSize = fs.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                        if (circuitLine1 != null) {
                            val tl1 = textMeasurer.measure(circuitLine1, tStyle)
                            val tl2 = textMeasurer.measure(circuitLine2, tStyle)
                            val totalTextH = tl1.size.height + tl2.size.height
                            drawText(tl1, topLeft = Offset(center.x - tl1.size.width / 2f, center.y - totalTextH / 2f))
                            drawText(tl2, topLeft = Offset(center.x - tl2.size.width / 2f, center.y - totalTextH / 2f + tl1.size.height))
                        } else {
                            val tl = textMeasurer.measure(circuitLine2, tStyle)
                            drawText(tl, topLeft = Offset(center.x - tl.size.width / 2f, center.y - tl.size.height / 2f))
                        }
                    }
                // The counter only advances for outputs that have panels, matching how socasBefore
                // and totalSocas count.
                if (socHasPanels) socaGlobalIdx++
            }
        }
    }

    // ── Badge circles (signal mode only) ──
    // Badge radius is 40% of panelW, clamped to 4..32 px, then scaled per badge spot.
    if (signalMode && wiring != null) {
        // Draw order: A/C-section port badges are drawn last, so they sit on top
        // when two badges overlap.
        val sortedBadges = wiring.assignments.sortedWith(
            compareBy { a ->
                when (a.portID.xdSection) {
                    XDSection.A, XDSection.C -> 1  // drawn last → on top
                    else -> 0                      // drawn first → underneath
                }
            }
        )

        // Badge positions and scales, one spot per assignment.
        val maxBr = (panelW * 0.40f).coerceIn(4f, 32f)
        // portBadgeSpots returns one spot per assignment in the original order, which is why spots
        // are matched by index rather than by sorted order.
        val spotList = portBadgeSpots(
            wiring.assignments,
            { panelCenterXY(it, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx) },
            { coord -> panelW * (groupWalls.firstOrNull { it.id == coord.wallID }?.panelAspect?.toFloat() ?: 1f) },
            maxBr,
        )
        // The spots are keyed by assignment, so the sorted loop finds each assignment's own spot.
        val spotOf = wiring.assignments.indices.associate { wiring.assignments[it] to spotList[it] }
        for (assignment in sortedBadges) {
            // Assignments with an empty chain get no badge.
            val firstPanel = assignment.panelChain.firstOrNull() ?: continue
            val sp = spotOf[assignment] ?: continue
            val center = Offset(sp.x, sp.y)
            // The wall holding the first panel, else the group's first wall.
            val contextWall = groupWalls.firstOrNull { it.id == firstPanel.wallID } ?: groupWalls.firstOrNull()
            val effectivePI = assignment.portID.processorIndex
            // Use the moved label, when there is one, for both the badge colour and its number.
            val movedLabel = assignment.panelChain.firstOrNull()?.wallID?.let { wid ->
                portLabelFor?.invoke(wid, assignment.portID)
            }
            val procNum = movedLabel?.procNumber
                ?: procNumberFor?.invoke(effectivePI)
                ?: (effectivePI + globalProcessorOffset + 1).toDouble()
            val renderedPortID = movedLabel?.portID ?: assignment.portID
            val badgeColor = interleaveLanes[renderedPortID]?.color  // shared-lane colour
                ?: wiringPortColor(renderedPortID, contextWall, procNum)
            val br = maxBr * sp.scale
            val isSelected = selectedPortID == assignment.portID
            // A selected badge is white with a coloured ring.
            drawCircle(
                color  = if (isSelected) Color.White else badgeColor,
                radius = br,
                center = center,
            )
            if (isSelected) {
                drawCircle(
                    color  = badgeColor,
                    radius = br,
                    center = center,
                    style  = Stroke(width = 2f),
                )
            }
            // The font is 52% of the badge radius, clamped to 4..12.
            val fontSize = (br * 0.52f).coerceIn(4f, 12f)
            val textColor = if (isSelected) badgeColor else Color.Black
            val tStyle = TextStyle(color = textColor, fontSize = fontSize.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            // "P{n}" on top, the port label below.
            val procLine = "P" + procNumLabel(procNum)
            // The wall's own port label when it has one, else the port's short label.
            val portLine = contextWall?.cvtPortLabel(renderedPortID.portNumber) ?: renderedPortID.shortLabel
            val tl1 = textMeasurer.measure(procLine, tStyle)
            val tl2 = textMeasurer.measure(portLine, tStyle)
            val totalTextH = tl1.size.height + tl2.size.height
            drawText(tl1, topLeft = Offset(center.x - tl1.size.width / 2f, center.y - totalTextH / 2f))
            drawText(tl2, topLeft = Offset(center.x - tl2.size.width / 2f, center.y - totalTextH / 2f + tl1.size.height))
        }
    }
}
