package com.lorlanix.ui.screen

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.lorlanix.models.CurveMode
import com.lorlanix.models.ScreenWall
import kotlin.math.PI
import kotlin.math.sin

/**
 * Dashed white rectangle at the wall's manual canvas boundary. Only drawn when a canvas offset or
 * size override is set; otherwise the canvas covers the whole panel grid and needs no extra outline.
 */
private fun DrawScope.drawCanvasBoundary(
    wall: ScreenWall,
    panelW: Float,
) {
    // Only positive offsets count as an override.
    val hasOverride = wall.manualCanvasOffsetY > 0 ||
        wall.manualCanvasOffsetX > 0 ||
        wall.manualCanvasWidth != null ||
        wall.manualCanvasHeight != null
    if (!hasOverride) return

    val pxPerCol = panelW / wall.pixelsWide
    val pxPerRow = panelW * wall.panelAspect.toFloat() / wall.pixelsTall.coerceAtLeast(1f)
    val canvasLeft = wall.manualCanvasOffsetX * pxPerCol
    val canvasTop = wall.manualCanvasOffsetY * pxPerRow
    val canvasW = (wall.manualCanvasWidth ?: wall.pixelWidth) * pxPerCol
    val canvasH = (wall.manualCanvasHeight ?: wall.pixelHeight) * pxPerRow

    // The stroke is 4% of panel width, clamped to 1.5–4 px; for example, panelW 50 gives 2 px and
    // panelW 200 is clamped to 4.
    val strokeWidth = (panelW * 0.04f).coerceIn(1.5f, 4f)
    // Insetting by half the stroke, and shrinking by the full stroke, keeps the dashed line inside
    // the canvas rectangle. The size is clamped at zero when the canvas is narrower than the
    // stroke.
    val inset = strokeWidth / 2f
    drawRect(
        color = Color.White.copy(alpha = 0.85f),
        topLeft = Offset(canvasLeft + inset, canvasTop + inset),
        size = Size((canvasW - strokeWidth).coerceAtLeast(0f), (canvasH - strokeWidth).coerceAtLeast(0f)),
        style = Stroke(
            width = strokeWidth,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(strokeWidth * 4f, strokeWidth * 3f), 0f),
        ),
    )
}

/**
 * Draws seven SMPTE-style color bars with a 14-step grayscale ramp beneath them, both outlined,
 * inside the wall's canvas area. Thin walls at zero offset use their own sizing; otherwise size and
 * vertical placement come from [OverlayGeometry.smpteMetrics], shifted by [offsetX]/[offsetY].
 */
private fun DrawScope.drawSmpteOverlay(
    wall: ScreenWall,
    panelW: Float,
    offsetX: Float = 0f,
    offsetY: Float = 0f,
    sizeScale: Float = 1f,
) {
    val pxPerCol = panelW / wall.pixelsWide
    val canvasX = wall.manualCanvasOffsetX * pxPerCol
    val canvasY = wall.manualCanvasOffsetY * pxPerCol
    val canvasW = (wall.manualCanvasWidth ?: wall.pixelWidth) * pxPerCol
    val canvasH = (wall.manualCanvasHeight ?: wall.pixelHeight) * pxPerCol

    // SMPTE 75% color bars: white, yellow, cyan, green, magenta, red, blue.
    val barColors = listOf(
        Color(0xFFBFBFBF.toInt()), // white 75%
        Color(0xFFBFBF00.toInt()), // yellow 75%
        Color(0xFF00BFBF.toInt()), // cyan 75%
        Color(0xFF00BF00.toInt()), // green 75%
        Color(0xFFBF00BF.toInt()), // magenta 75%
        Color(0xFFBF0000.toInt()), // red 75%
        Color(0xFF0000BF.toInt()), // blue 75%
    )

    val module = OverlayGeometry.modulePx(panelW, panelW * wall.panelAspect.toFloat())
    val isThinWall = wall.heightPanels < 2.0

    val colorBarW: Float
    val colorBarH: Float
    val gradBlockH: Float
    val barsX: Float
    val barsY: Float
    if (isThinWall && offsetX == 0f && offsetY == 0f) {
        // Thin wall (height < 2 panels) at zero offset: bars fit within 80% of the canvas height,
        // capped at a quarter of its width, centered at 75% across and vertically centered. Once
        // the overlay is offset, sizing is handed off to OverlayGeometry.smpteMetrics() instead.
        val maxStripH = canvasH * 0.80f
        val maxBarW = minOf(canvasW * 0.25f, module * 3f) / 7f
        // Bar height is 0.8 × bar width, so capping the width at maxStripH / 0.8 keeps the color
        // strip within 80% of the canvas height. sizeScale is applied after the caps, so values
        // above 1 can exceed them.
        val finalBarW = minOf(maxBarW, maxStripH / 0.8f) * sizeScale
        colorBarW = finalBarW * 7f
        colorBarH = finalBarW * 0.8f
        gradBlockH = colorBarH * 0.3f
        barsX = canvasX + canvasW * 0.75f - colorBarW / 2f
        val totalH = colorBarH + gradBlockH
        barsY = canvasY + canvasH * 0.5f - totalH / 2f
    } else {
        val metrics = OverlayGeometry.smpteMetrics(canvasW, canvasH, sizeScale, module)
        colorBarW = metrics.stripW
        colorBarH = metrics.stripH
        gradBlockH = metrics.plugeH
        val totalH = colorBarH + gradBlockH
        barsX = canvasX + canvasW / 2f - colorBarW / 2f + offsetX
        barsY = canvasY + metrics.centerY - totalH / 2f + offsetY
    }

    val gradBlockY = barsY + colorBarH
    val segW = colorBarW / 7f

    barColors.forEachIndexed { i, c ->
        drawRect(color = c, topLeft = Offset(barsX + i * segW, barsY), size = Size(segW, colorBarH))
    }

    // Grayscale ramp: 14 steps from black to white.
    val numSteps = 14
    val grayStepW = colorBarW / numSteps.toFloat()
    for (i in 0 until numSteps) {
        // Dividing by 13 makes step 0 exactly black and step 13 exactly white.
        val v = i / (numSteps - 1).toFloat()
        drawRect(
            color = Color(v, v, v),
            topLeft = Offset(barsX + i * grayStepW, gradBlockY),
            size = Size(grayStepW, gradBlockH),
        )
    }

    // Thin white outlines around each bar strip.
    drawRect(
        color = Color.White.copy(alpha = 0.25f),
        topLeft = Offset(barsX, barsY),
        size = Size(colorBarW, colorBarH),
        style = Stroke(width = 0.5f),
    )
    drawRect(
        color = Color.White.copy(alpha = 0.18f),
        topLeft = Offset(barsX, gradBlockY),
        size = Size(colorBarW, gradBlockH),
        style = Stroke(width = 0.5f),
    )
}

/**
 * Per-boundary depth offsets of a curved wall, as fractions of its flat width and centered on their
 * mean; index 0 is the left edge. A flat wall (no curve angles) yields `widthPanels + 1` zeros.
 * Intra-panel curves use half-panel segments, one per angle; otherwise each panel is one segment and
 * the angles turn the heading between panels.
 */
fun curveBoundaryDepthFractions(wall: ScreenWall): List<Double> {
    val angles = wall.curveAngles
    val panels = wall.widthPanels.coerceAtLeast(1)
    // widthPanels is raised to at least 1, so a flat wall always yields at least two zeros.
    if (angles.isEmpty()) return List(panels + 1) { 0.0 }

    val isIntra = wall.curveModeResolved == CurveMode.INTRA_PANEL
    val flatSpacing = 1.0 // unit panel width; the result is scale-invariant
    val subwallSpacing = if (isIntra) flatSpacing * 0.5 else flatSpacing

    val totalTurn = angles.sum()
    val xs = ArrayList<Double>(angles.size + 2)
    // The heading starts at minus half the total turn, so the turn is split evenly around the
    // middle. For angles [10, 10] in per-panel mode, the headings are -10°, 0° and +10°. The depth
    // steps are -0.174, 0 and +0.174, giving xs = [0, -0.174, -0.174, 0].
    var x = -totalTurn / 2.0 * PI / 180.0
    xs.add(0.0)
    if (isIntra) {
        for (deg in angles) {
            x += deg * PI / 180.0
            xs.add(xs.last() + subwallSpacing * sin(x))
        }
    } else {
        // In per-panel mode the panel count comes from the angle list, not widthPanels, so the
        // result has angles.size + 2 entries. Intra-panel mode yields angles.size + 1.
        val nPanels = angles.size + 1
        for (p in 0 until nPanels) {
            val dx = subwallSpacing * sin(x)
            xs.add(xs.last() + dx)
            if (p < angles.size) x += angles[p] * PI / 180.0
        }
    }

    val flatWidth = (xs.size - 1) * subwallSpacing
    val mean = xs.average()
    // Dividing by the flat width and subtracting the mean keeps the result independent of scale
    // and centered on zero. The [10, 10] example has a mean of -0.087 and a flat width of 3,
    // giving about [0.029, -0.029, -0.029, 0.029].
    return xs.map { (it - mean) / flatWidth }
}

@Composable
fun CurvedWallGrid(
    wall: ScreenWall,
    customColors: List<Int> = emptyList(),
    modifier: Modifier = Modifier,
) {
    if (wall.isEmpty) return
    // Color indices from 8 up select the user's custom colors, falling back to the built-in palette.
    val lightC: Color = if (wall.colorIndex >= 8) {
        val ci = wall.colorIndex - 8
        // An index past the end of customColors falls back to the built-in palette, called with
        // the unshifted index.
        if (ci < customColors.size) Color(customColors[ci]) else wallLightColor(wall.colorIndex)
    } else wallLightColor(wall.colorIndex)
    val darkC: Color = if (wall.colorIndex >= 8) {
        val ci = wall.colorIndex - 8
        // The dark shade scales each channel to 65% and sets alpha to 1.
        if (ci < customColors.size) Color(customColors[ci]).let { Color(it.red * 0.65f, it.green * 0.65f, it.blue * 0.65f) }
        else wallDarkColor(wall.colorIndex)
    } else wallDarkColor(wall.colorIndex)
    val isIntra = wall.curveModeResolved == CurveMode.INTRA_PANEL
    // Recomputed only when the curve shape inputs change, not on every change to `wall`.
    val curveAngles = wall.curveAngles
    val widthPanels = wall.widthPanels
    // curveBoundaryDepthFractions reads only curveAngles, curveModeResolved and widthPanels, so
    // these are the keys. Reading any other wall field there would need a new key.
    val bounds = remember(curveAngles, isIntra, widthPanels) { curveBoundaryDepthFractions(wall) }
    val rows = wall.heightRows.coerceAtLeast(1)
    val lineColor = Color.Black.copy(alpha = 0.3f)
    val depthScale = 3.0

    Canvas(modifier = modifier) {
        curvedWallGridDraw(bounds, isIntra, rows, lightC, darkC, lineColor, depthScale, this)
    }
}
