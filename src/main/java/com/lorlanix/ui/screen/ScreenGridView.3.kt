package com.lorlanix.ui.screen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.fixtureCornersAt
import com.lorlanix.models.getActiveFixtures
import com.lorlanix.models.panelNumberLabel

// Drawing of panel number labels and processor zone guides for the screen
// grid, along with the helpers that work out where each row starts and how
// tall it is.

private fun DrawScope.drawLabels(
    wall: ScreenWall,
    panelW: Float,
    measurer: TextMeasurer,
    groupWalls: List<ScreenWall> = emptyList(),
    labelRowOffset: Int = 0,
    labelColOffset: Int = 0
) {
    val panelH = panelW * wall.panelAspect.toFloat()
    val halfH = panelH * 0.5f
    val padX = panelW * 0.06f
    val padY = panelH * 0.07f

    // Sizes the font from the label of the last visual row in the last column, used as the widest
    // expected label. If that label is empty, a "rows.cols" string stands in.
    val rawLabel = panelNumberLabel(
        wall, wall.visualRowCount(0) - 1, (wall.widthPanels - 1).coerceAtLeast(0),
        groupWalls, labelRowOffset, labelColOffset
    )
    val sample = rawLabel.ifEmpty { "${wall.heightRows}.${wall.widthPanels}" }
    val baseFontSize = (panelW * 0.13f).coerceIn(4f, 16f)
    val measured = measurer.measure(sample, TextStyle(fontSize = baseFontSize.sp, fontFamily = FontFamily.Monospace))
    val maxTextW = panelW - 2f * padX
    // Shrinks the font in proportion so the sample fits the panel width minus both paddings, but
    // never below 3. For example, panelW 100 gives padX 6, maxTextW 88 and base size 13; a 110 px
    // sample then gives 13 × 88 / 110 ≈ 10.4.
    val fontSize = if (measured.size.width > maxTextW && measured.size.width > 0)
        (baseFontSize * (maxTextW / measured.size.width)).coerceAtLeast(3f)
    else baseFontSize

    val textStyle = TextStyle(
        color      = Color.White.copy(alpha = 0.85f),
        fontSize   = fontSize.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Monospace
    )

    // ── Fixture corners only need checking when the wall has fixtures ─────
    val hasFixtures = getActiveFixtures(wall).isNotEmpty()

    for (col in 0 until wall.widthPanels) {
        // Y restarts for every column, because half-height and companion rows differ per column.
        var cumulativeVisualY = 0f
        val colRowCount = wall.visualRowCount(col)
        val lastVisualRow = colRowCount - 1
        for (vRow in 0 until colRowCount) {
            val isCompanion = wall.isCompanionRow(vRow, col)
            // Companion rows have no logical row, so the half-height check falls back to the
            // visual row.
            val logRow = if (!isCompanion) wall.logicalRow(vRow, col) else null
            val isHalf = isCompanion || wall.isHalfHeightPanel(logRow ?: vRow, col)
            val cellH = if (isHalf) halfH else panelH
            val x = col * panelW

            val label = panelNumberLabel(
                wall, vRow, col, groupWalls,
                rowOffset = labelRowOffset,
                colOffset = labelColOffset
            )
            val measuredLabel = measurer.measure(label, textStyle)

            // Corners of this panel taken by a fixture
            val fOcc = if (hasFixtures) fixtureCornersAt(wall, col, vRow) else emptySet()

            val bL = CornerPosition.BL in fOcc
            val bR = CornerPosition.BR in fOcc
            val tL = CornerPosition.TL in fOcc
            val tR = CornerPosition.TR in fOcc

            val textW = measuredLabel.size.width
            val textH = measuredLabel.size.height

            // Label at a panel corner, moved away from corners taken by fixtures
            val labelX: Float
            val labelY: Float
            // Checks run in the order BL, BR, TL, TR, and only the first occupied corner counts.
            // The label moves to the diagonally opposite corner, which is not itself checked. With
            // no fixtures it sits bottom-left.
            when {
                bL -> { labelX = x + panelW - textW - padX; labelY = cumulativeVisualY + padY }
                bR -> { labelX = x + padX;                  labelY = cumulativeVisualY + padY }
                tL -> { labelX = x + panelW - textW - padX; labelY = cumulativeVisualY + cellH - textH - padY }
                tR -> { labelX = x + padX;                  labelY = cumulativeVisualY + cellH - textH - padY }
                else -> { labelX = x + padX;                  labelY = cumulativeVisualY + cellH - textH - padY }
            }
            drawText(measuredLabel, topLeft = Offset(labelX, labelY))

            cumulativeVisualY += cellH
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Processor zone markers
// ─────────────────────────────────────────────────────────────────────────────

private fun ScreenWall.zoneSplitCols(): List<Int> {
    val w = widthPanels
    return if (canvasSplitRows > 1) {
        // Rounds up, so the last zone may be narrower. For example, w = 10 with 3 split rows gives
        // 4 columns each and splits at 4 and 8; splits at or past w are dropped.
        val colsPerRow = Math.ceil(w.toDouble() / canvasSplitRows).toInt()
        (1 until canvasSplitRows).mapNotNull { i -> (i * colsPerRow).takeIf { it < w } }
    } else {
        displayProcessorSplits()
    }
}

private fun ScreenWall.splitRowYs(): List<Int> {
    if (canvasSplitCols <= 1) return emptyList()
    val h = heightRows
    // Rounds down, with at least one row per section. For example, h = 10 with 3 split columns
    // gives splits at 3 and 6, and the extra rows join the last section.
    val rowsPerSection = maxOf(1, h / canvasSplitCols)
    return (1 until canvasSplitCols).mapNotNull { i -> (i * rowsPerSection).takeIf { it < h } }
}

private fun DrawScope.drawProcessorZones(wall: ScreenWall, panelW: Float, measurer: TextMeasurer) {
    val panelH = panelW * wall.panelAspect.toFloat()
    val totalH = wall.heightPanels.toFloat() * panelH
    val totalW = wall.widthPanels * panelW

    val isRemapSplit    = wall.canvasSplitRows > 1
    val isColDisplace   = wall.canvasSplitCols  > 1
    val splitCols       = wall.zoneSplitCols()
    val hSplitYs        = wall.splitRowYs()
    val lineColor = if (isRemapSplit || isColDisplace) Color.Yellow.copy(alpha = 0.70f) else Color.White.copy(alpha = 0.55f)
    val lineStroke = (panelW * 0.04f).coerceAtLeast(1.5f)

    // Vertical column-split boundaries
    for (col in splitCols) {
        val x = col * panelW
        drawLine(
            color       = lineColor,
            start       = Offset(x, 0f),
            end         = Offset(x, totalH),
            strokeWidth = lineStroke
        )
    }

    // Horizontal row-section boundaries
    for (row in hSplitYs) {
        val y = row * panelH
        drawLine(
            color       = lineColor,
            start       = Offset(0f, y),
            end         = Offset(totalW, y),
            strokeWidth = lineStroke
        )
    }

    val panelPx = panelW
    // Boundary lines are still drawn below 12 px, but zone labels are skipped.
    if (panelPx < 12f) return
    val labelFontSize = (panelW * 0.13f).coerceIn(7f, 14f).sp
    val isDualHelios = wall.processorType == ProcessorType.MEGAPIXEL_HELIOS && wall.processorRedundancy

    // Build the zone start-column list
    val hZoneStarts = listOf(0) + splitCols
    // With a single zone and no row sections there is nothing to label.
    if (hZoneStarts.size <= 1 && hSplitYs.isEmpty()) return

    val shortName = wall.processorType.shortName

    hZoneStarts.forEachIndexed { idx, startCol ->
        val endCol = if (idx + 1 < hZoneStarts.size) hZoneStarts[idx + 1] else wall.widthPanels
        val zoneMidX = (startCol + (endCol - startCol) / 2f) * panelW
        val zoneCols = endCol - startCol

        // A remap split takes precedence over column displacement, which takes precedence over
        // dual Helios.
        val labelStr = when {
            isRemapSplit  -> "Row ${idx + 1}"
            isColDisplace -> "Band ${idx + 1}"
            // Pairs each zone's processor with one offset by the zone count. With 2 zones this
            // gives "P1 & P3" and "P2 & P4".
            isDualHelios  -> "${shortName} P${idx + 1} & P${idx + 1 + hZoneStarts.size} · ${zoneCols}c"
            else          -> "${shortName} P${idx + 1} · ${zoneCols}c"
        }

        val labelStyle = TextStyle(
            color      = lineColor,
            fontSize   = labelFontSize,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace
        )
        val measured = measurer.measure(labelStr, labelStyle)
        val labelX = zoneMidX - measured.size.width / 2f
        // Labels are drawn only along the top edge, one per column zone; row sections get none.
        val labelY = 4f      // near the top

        // Background bubble for legibility
        val padH = 3f; val padV = 1f
        drawRect(
            color   = Color.Black.copy(alpha = 0.45f),
            topLeft = Offset(labelX - padH, labelY - padV),
            size    = Size(
                measured.size.width.toFloat() + padH * 2,
                measured.size.height.toFloat() + padV * 2
            )
        )
        drawText(measured, topLeft = Offset(labelX, labelY))
    }
}


/**
 * Sums the heights of the visual rows above vRow in this column, using the same half-height rule
 * as drawLabels.
 */
private fun rowYAt(vRow: Int, col: Int, wall: ScreenWall, panelH: Float, halfH: Float): Float {
    var y = 0f
    for (r in 0 until vRow) {
        val logRow = wall.logicalRow(r, col) ?: r
        val isCompanion = wall.isCompanionRow(r, col)
        y += if (isCompanion || wall.isHalfHeightPanel(logRow, col)) halfH else panelH
    }
    return y
}

private fun rowHAt(vRow: Int, col: Int, wall: ScreenWall, panelH: Float, halfH: Float): Float {
    val logRow = wall.logicalRow(vRow, col) ?: vRow
    val isCompanion = wall.isCompanionRow(vRow, col)
    return if (isCompanion || wall.isHalfHeightPanel(logRow, col)) halfH else panelH
}
