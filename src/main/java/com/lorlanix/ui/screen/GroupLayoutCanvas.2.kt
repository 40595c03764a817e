/*
 * Draws a colour-bar test pattern over the whole draw area and formats a dead-space gap's physical
 * size as metric or imperial text. The pattern gets its strip, ramp and centre measurements from
 * OverlayGeometry.smpteMetrics. It centres the strip horizontally and places the grey ramp
 * directly beneath the bars.
 */
package com.lorlanix.ui.screen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.lorlanix.models.toFixed
import com.lorlanix.ui.exports.DeadSpaceGap

// ── SMPTE colour-bars test image ───────────────────────────────────────

private fun DrawScope.drawGroupSmpte(sizeScale: Float = 1f, modulePx: Float = 0f) {
    // Seven opaque ARGB colours, drawn left to right with one bar each.
    val barArgb = intArrayOf(
        0xFFBFBFBF.toInt(), 0xFFBFBF00.toInt(), 0xFF00BFBF.toInt(),
        0xFF00BF00.toInt(), 0xFFBF00BF.toInt(), 0xFFBF0000.toInt(),
        0xFF0000BF.toInt()
    )
    val gW = size.width
    val gH = size.height
    val m = OverlayGeometry.smpteMetrics(gW, gH, sizeScale, modulePx)
    val stripW = m.stripW
    val barW   = stripW / 7f
    val stripH = m.stripH
    val plugeH = m.plugeH
    val stripX = gW / 2f - stripW / 2f
    // Centres the combined bars-plus-ramp block vertically on m.centerY, so plugeY falls exactly
    // on the bars' bottom edge.
    val stripY = m.centerY - (stripH + plugeH) / 2f
    val plugeY = stripY + stripH

    barArgb.forEachIndexed { i, c ->
        drawRect(Color(c), Offset(stripX + i * barW, stripY), Size(barW, stripH))
    }

    // Grey ramp below the bars: 14 blocks stepping linearly from black to white
    val nBlocks = 14
    repeat(nBlocks) { i ->
        val v = i / (nBlocks - 1).toFloat()
        drawRect(Color(v, v, v), Offset(stripX + i * stripW / nBlocks, plugeY), Size(stripW / nBlocks, plugeH))
    }

    // Thin outlines around the bar strip and the grey ramp
    drawRect(Color.White.copy(alpha = 0.25f), Offset(stripX, stripY), Size(stripW, stripH), style = Stroke(width = 0.5f))
    drawRect(Color.White.copy(alpha = 0.18f), Offset(stripX, plugeY), Size(stripW, plugeH), style = Stroke(width = 0.5f))
}

fun formatGapPhys(gap: DeadSpaceGap, useMetric: Boolean): String {
    return if (useMetric) {
        // At 1000 mm or more the text switches to metres, so 1500 mm passes 1.5 to toFixed(2) with
        // an "m" suffix, while 250 mm passes 25.0 to toFixed(1) with "cm".
        if (gap.physMM >= 1000) "${(gap.physMM / 1000.0).toFixed(2)}m"
        else "${(gap.physMM / 10.0).toFixed(1)}cm"
    } else {
        val inches = gap.physIn
        // From 12 inches upward the text switches to feet, so 18 inches passes 1.5 to toFixed(1)
        // with a ' suffix; shorter gaps stay in inches with a " suffix.
        if (inches >= 12) "${(inches / 12.0).toFixed(1)}'"
        else "${inches.toFixed(2)}\""
    }
}
