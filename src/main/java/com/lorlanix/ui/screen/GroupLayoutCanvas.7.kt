/*
 * Draws yellow labels for the vertical dead-space gaps that computeVerticalGaps reports for each
 * wall group. Group pixel coordinates are scaled to canvas pixels by pw / refPixelsWide, then
 * turned into dp through the current density. Each gap gets a two-line monospaced label showing
 * its pixel count and the physical size from formatGapPhys. The top gap is placed above the wall's
 * top edge, and the above gap is placed between the wall above and this wall.
 */
package com.lorlanix.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.exports.DeadSpaceGap
import kotlin.math.min

// Draws the vertical dead-space gap labels beside each wall group.
@Composable
private fun VerticalGapOverlay(
    walls: List<ScreenWall>,
    pw: Float,
    refPixelsWide: Int,
    useMetric: Boolean = true
) {
    val gaps = computeVerticalGaps(walls)
    // With no gaps, nothing is composed.
    if (gaps.isEmpty()) return
    val density = LocalDensity.current
    // Maps reference pixels to canvas pixels; for example, pw 600 with refPixelsWide 1920 gives
    // 0.3125.
    val scale = pw / refPixelsWide
    // The font is half of pw, clamped to 6–9 sp, so pw 600 yields 9 sp.
    val fontSize = (pw * 0.5f).coerceIn(6f, 9f).sp

    gaps.forEach { gapInfo ->
        val w = gapInfo.wall
        // Millimetres per pixel; the divisor is kept at least 1 so a wall with zero pixelsWide
        // does not divide by zero.
        val pitch = w.panelWidthMM / w.pixelsWide.coerceAtLeast(1)

        // The tick is a quarter of the scaled wall width, capped at 16; a 200-pixel wall at scale
        // 0.3125 gives 15.6.
        val tickWPx = min(16f, w.pixelWidth * scale * 0.25f)

        // Top gap label — positioned at midpoint above this wall's top edge
        val topY = w.groupPanelRow * scale
        gapInfo.topGapPx?.let { gapPx ->
            val tickCenterX = (w.groupPanelCol + w.pixelWidth / 2f) * scale
            // Halfway between the canvas top and the wall's scaled top edge.
            val labelY = with(density) { (topY / 2f).toDp() }
            // Places the label right of the tick centre, past half the tick width plus 2 pixels.
            val labelX = with(density) { (tickCenterX + tickWPx / 2f + 2f).toDp() }
            // The empty strings are never shown; the object only carries the gap size and pitch to
            // formatGapPhys.
            val gap = DeadSpaceGap("", "", "", "", gapPx, pitch, false)
            val phys = formatGapPhys(gap, useMetric)
            Box(modifier = Modifier.offset(x = labelX, y = labelY - 8.dp)) {
                Text(
                    text = "${gapPx}px\n$phys",
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize = fontSize,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = fontSize * 1.2f
                    ),
                    color = Color.Yellow,
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                        .padding(horizontal = 2.dp, vertical = 1.dp)
                )
            }
        }

        // Above gap label — positioned at midpoint between aboveWall bottom edge
        // and this wall's top edge, at the overlap center column when known.
        gapInfo.aboveGapPx?.let { gapPx ->
            val tickCenterX = (gapInfo.aboveOverlapCenterCol ?: (w.groupPanelCol + w.pixelWidth / 2f)) * scale
            // With topY 100, gap 40 and scale 0.5, the bottom is 80 and the label centres at 90.
            val aboveWallBottomPx = topY - gapPx * scale  // exact pixel bottom of the above-wall
            // Center the label between that bottom edge and this wall's top edge
            val labelY = with(density) { ((aboveWallBottomPx + topY) / 2f).toDp() }
            val labelX = with(density) { (tickCenterX + tickWPx / 2f + 2f).toDp() }
            // Same formatting as the top label.
            val gap = DeadSpaceGap("", "", "", "", gapPx, pitch, false)
            val phys = formatGapPhys(gap, useMetric)
            Box(modifier = Modifier.offset(x = labelX, y = labelY - 8.dp)) {
                Text(
                    text = "${gapPx}px\n$phys",
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize = fontSize,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = fontSize * 1.2f
                    ),
                    color = Color.Yellow,
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                        .padding(horizontal = 2.dp, vertical = 1.dp)
                )
            }
        }
    }
}
