/*
 * Measures and draws the empty vertical space above each screen wall in a group layout.
 * computeVerticalGaps works in panel pixels and picks, for each wall, either the gap down from the
 * top edge or the gap below the nearest wall above, then removes duplicates. drawVerticalGapLines
 * scales those values to canvas units and draws capped yellow dimension lines.
 */
package com.lorlanix.ui.screen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.lorlanix.models.ScreenWall

/**
 * Finds, for each wall, the vertical gap either to the top edge or to the nearest
 * horizontally overlapping wall above it. Gaps are grouped by processor group ID
 * (or wall ID when there is none) together with both gap lengths, and the leftmost
 * wall of each group is kept.
 */
private fun computeVerticalGaps(walls: List<ScreenWall>): List<VerticalGapInfo> =
    walls.mapNotNull { w ->
        val wL = w.groupPanelCol
        val wR = wL + w.pixelWidth

        // A candidate must overlap w horizontally and end at or above w's top row. Spans are
        // half-open, so walls that only touch at an edge do not count.
        val above = walls.filter { o ->
            o.id != w.id &&
                o.groupPanelCol < wR &&
                wL < o.groupPanelCol + o.pixelWidth &&
                o.groupPanelRow + o.pixelHeight <= w.groupPanelRow
        }
        // Prefer the widest horizontal overlap, then the lowest bottom edge.
        val chosenAbove = above.maxWithOrNull(
            compareBy<ScreenWall>(
                { minOf(wR, it.groupPanelCol + it.pixelWidth) - maxOf(wL, it.groupPanelCol) },
                { it.groupPanelRow + it.pixelHeight },
            ),
        )

        // w's row is its distance from the top edge, which is used only when no wall sits above.
        val topGapPx = w.groupPanelRow
        if (chosenAbove != null) {
            val aboveGap = topGapPx - (chosenAbove.groupPanelRow + chosenAbove.pixelHeight)
            // A wall flush against the one above, with a gap of 0, gets no line, and the top-edge
            // gap is then not reported. Example: w at row 100 below a wall covering rows 40..80
            // gives aboveGap 20.
            if (aboveGap > 0) {
                // Midpoint of the shared column span, e.g. w cols 0..100 under a wall at cols
                // 60..200 gives 80.
                val overlapCenter = (
                    maxOf(wL, chosenAbove.groupPanelCol) +
                        minOf(wR, chosenAbove.groupPanelCol + chosenAbove.pixelWidth)
                    ) / 2f
                VerticalGapInfo(w, null, aboveGap, overlapCenter)
            } else {
                null
            }
        } else if (topGapPx > 0) {
            VerticalGapInfo(w, topGapPx, null)
        } else {
            null
        }
    }
        .groupBy { info ->
            info.wall.processorGroupID?.let { gid ->
                listOf(gid, info.topGapPx, info.aboveGapPx)
            } ?: listOf(info.wall.id, info.topGapPx, info.aboveGapPx)
        }
        .values
        .map { group -> group.minBy { it.wall.groupPanelCol } }

private fun DrawScope.drawVerticalGapLines(
    active: List<ScreenWall>,
    refPixelsWide: Int,
    pw: Float,
) {
    val gaps = computeVerticalGaps(active)
    if (gaps.isEmpty()) return
    // Converts panel pixels to canvas units so that refPixelsWide maps onto pw.
    val scale = pw / refPixelsWide
    val color = Color(0xFFFFEB3B.toInt()).copy(alpha = 0.7f)

    for (info in gaps) {
        val w = info.wall
        val topY = w.groupPanelRow * scale
        // Each cap is a quarter of the wall's scaled width but at most 16 units, so a 40-unit-wide
        // wall gets a 10-unit cap.
        val capHalf = minOf(16f, w.pixelWidth * scale * 0.25f) / 2f

        info.topGapPx?.let {
            val x = (w.groupPanelCol + w.pixelWidth / 2f) * scale
            drawLine(color, Offset(x, 0f), Offset(x, topY), 1.2f)
            drawLine(color, Offset(x - capHalf, 0f), Offset(x + capHalf, 0f), 1.2f)
            drawLine(color, Offset(x - capHalf, topY), Offset(x + capHalf, topY), 1.2f)
        }

        info.aboveGapPx?.let { gapPx ->
            val aboveCenterCol = info.aboveOverlapCenterCol
                ?: (w.groupPanelCol + w.pixelWidth / 2f)
            val x = aboveCenterCol * scale
            // Canvas y grows downward, so the bottom of the wall above lies gapPx * scale above
            // w's top.
            val aboveBottomY = topY - gapPx * scale
            drawLine(color, Offset(x, aboveBottomY), Offset(x, topY), 1.2f)
            drawLine(color, Offset(x - capHalf, aboveBottomY), Offset(x + capHalf, aboveBottomY), 1.2f)
            drawLine(color, Offset(x - capHalf, topY), Offset(x + capHalf, topY), 1.2f)
        }
    }
}
