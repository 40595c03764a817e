package com.lorlanix.ui.screen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke

/** y of the curved top edge at band boundary [k] (0..n). */
private fun curvedTopAt(h: Float, sB: List<Float>, k: Int): Float = (h - h * sB[k]) / 2f

/** y of the curved bottom edge at band boundary [k]. */
private fun curvedBotAt(h: Float, sB: List<Float>, k: Int): Float = (h + h * sB[k]) / 2f

private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawCurvedBands(
    bounds: List<Double>,
    isIntra: Boolean,
    rows: Int,
    lightC: androidx.compose.ui.graphics.Color,
    darkC: androidx.compose.ui.graphics.Color,
    sep: androidx.compose.ui.graphics.Color,
    exaggeration: Double,
) {
    // Drawn first, so the area outside bands narrower than the canvas stays black.
    drawRect(androidx.compose.ui.graphics.Color.Black)
    val n = bounds.size - 1
    // With fewer than two bounds there is no band, and only the black fill is drawn.
    if (n <= 0) return
    val h = size.height

    // Band height scale = 1 + b*exaggeration, clamped to 0.45..1.6.
    val sB = bounds.map { b -> (1.0 + b * exaggeration).coerceIn(0.45, 1.6).toFloat() }
    val flatSubW = size.width / n

    // Evenly spaced band boundary x positions across the canvas.
    val bx = FloatArray(n + 1) { i -> i * flatSubW }

    for (seg in 0 until n) {
        val xl = bx[seg]
        val xr = bx[seg + 1]
        // Each column is h*sB tall and centered vertically, so a scale above 1 runs past the
        // canvas. At 1.6 the top sits at -0.3h.
        val hL = h * sB[seg]
        val hR = h * sB[seg + 1]

        val tL = curvedTopAt(h, sB, seg)
        val tR = curvedTopAt(h, sB, seg + 1)

        // Intra bands share a checkerboard column in pairs.
        val col = if (isIntra) seg / 2 else seg
        // Average scale 1.0 gives shade 1.0, and 1.6 gives 1.27, clipped to 1.15. Scales below 1
        // darken the band.
        val shade = (0.55f + 0.45f * (sB[seg] + sB[seg + 1]) / 2f).coerceIn(0.4f, 1.15f)
        for (r in 0 until rows) {
            val yTL = tL + r * hL / rows
            val yTR = tR + r * hR / rows
            // For the last row this equals curvedBotAt, so the rows exactly fill the band.
            val yBL = tL + (r + 1) * hL / rows
            val yBR = tR + (r + 1) * hR / rows
            val base = if ((r + col) % 2 == 0) lightC else darkC
            // Shade can exceed 1, so each channel is capped at 1.
            val c = androidx.compose.ui.graphics.Color(
                red = kotlin.math.min(base.red * shade, 1f),
                green = kotlin.math.min(base.green * shade, 1f),
                blue = kotlin.math.min(base.blue * shade, 1f),
                alpha = base.alpha,
            )
            val path = Path().apply {
                moveTo(xl, yTL); lineTo(xr, yTR); lineTo(xr, yBR); lineTo(xl, yBL); close()
            }
            drawPath(path, c)
        }
        // Separator line at each interior band boundary.
        if (seg in 1 until n) {
            drawLine(
                color = sep,
                start = Offset(xl, curvedTopAt(h, sB, seg)),
                end = Offset(xl, curvedBotAt(h, sB, seg)),
                strokeWidth = 1f,
            )
        }
    }

    // Outline of the curved top and bottom edges and the two side edges.
    val edge = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.5f)
    val topPath = Path().apply {
        moveTo(bx[0], curvedTopAt(h, sB, 0))
        for (k in 1..n) lineTo(bx[k], curvedTopAt(h, sB, k))
    }
    val botPath = Path().apply {
        moveTo(bx[0], curvedBotAt(h, sB, 0))
        for (k in 1..n) lineTo(bx[k], curvedBotAt(h, sB, k))
    }
    drawPath(topPath, edge, style = Stroke(width = 1.3f))
    drawPath(botPath, edge, style = Stroke(width = 1.3f))
    drawLine(edge, Offset(bx[0], curvedTopAt(h, sB, 0)), Offset(bx[0], curvedBotAt(h, sB, 0)), strokeWidth = 1.3f)
    drawLine(edge, Offset(bx[n], curvedTopAt(h, sB, n)), Offset(bx[n], curvedBotAt(h, sB, n)), strokeWidth = 1.3f)
}
