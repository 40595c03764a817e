/*
 * Draws overlays for a group layout of screen walls: small translucent labels for tiles and yellow
 * measurement lines across horizontal dead-space gaps. Wall positions and sizes are in reference
 * pixels and are mapped to the canvas by pw / refPixelsWide. Gaps come from groupDeadSpaces and
 * are matched back to walls by their id strings.
 */
package com.lorlanix.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.exports.groupDeadSpaces

// Small label drawn on a wall tile; font size follows the tile width in dp.
@Composable
private fun TileLabel(
    label: String,
    panelW: Float,
    alignment: Alignment = Alignment.BottomStart
) {
    // panelW is in canvas px, so it is converted to dp before taking 55% and clamping to 7–11 sp;
    // for example, a 16 dp tile gives 8.8 sp and a 40 dp tile is capped at 11 sp.
    val fontSize = with(LocalDensity.current) {
        val panelWDp = panelW.toDp().value
        (panelWDp * 0.55f).coerceIn(7f, 11f).sp
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = alignment) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = fontSize,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.SansSerif
            ),
            color = Color.White.copy(alpha = 0.85f),
            maxLines = 1,
            modifier = Modifier
                .padding(4.dp)
                .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(3.dp))
                .padding(horizontal = 4.dp, vertical = 2.dp)
        )
    }
}

// For each horizontal dead-space gap draw a line across the gap at the middle of the
// vertical overlap of both walls, plus a vertical tick at each end.
private fun DrawScope.drawHorizontalDeadSpaceLines(
    active: List<ScreenWall>,
    refPixelsWide: Int,
    pw: Float
) {
    // Only horizontal gaps are drawn, and the function returns early when there are none.
    val gaps = groupDeadSpaces(active).filter { it.isHorizontal }
    if (gaps.isEmpty()) return

    // For example, a 960 px canvas showing a 1920-pixel reference layout gives a scale of 0.5.
    val scale = pw / refPixelsWide
    val lineColor = Color(0xFFFFEB3B.toInt()).copy(alpha = 0.7f)

    gaps.forEach { gap ->
        val fromW = active.firstOrNull { it.id.toString() == gap.fromId } ?: return@forEach
        // A gap whose ids match no active wall is skipped.
        val toW = active.firstOrNull { it.id.toString() == gap.toId } ?: return@forEach

        // The from wall's right edge; with x2 (the to wall's left edge), any gap under 2 canvas
        // px, including a negative one, is dropped.
        val x1 = (fromW.groupPanelCol + fromW.pixelWidth) * scale
        val x2 = toW.groupPanelCol * scale
        // Skip gaps too narrow to show
        if (x2 - x1 < 2f) return@forEach

        // For example, rows 0–100 and 40–200 overlap on 40–100, so midY is 70 × scale.
        val overlapTop = maxOf(fromW.groupPanelRow, toW.groupPanelRow)
        val overlapBottom = minOf(
            fromW.groupPanelRow + fromW.pixelHeight,
            toW.groupPanelRow + toW.pixelHeight
        )
        val midY = (overlapTop + overlapBottom) / 2f * scale
        // The tick half-height is 40% of the scaled overlap, capped at 16 px; a 60-pixel overlap
        // at scale 0.5 gives 12.
        val tickH = minOf(16f, (overlapBottom - overlapTop) * scale * 0.4f)

        drawLine(lineColor, Offset(x1, midY), Offset(x2, midY), strokeWidth = 1.2f)
        drawLine(lineColor, Offset(x1, midY - tickH), Offset(x1, midY + tickH), strokeWidth = 1.2f)
        drawLine(lineColor, Offset(x2, midY - tickH), Offset(x2, midY + tickH), strokeWidth = 1.2f)
    }
}
