/*
 * Draws a wall group's preview extras: the horizontal dead-space gaps between walls with size
 * labels, and a producer-mode tilt and label corner. The overlay gets gaps from groupDeadSpaces
 * and paints them on a Canvas. It then places one text label per gap, converting layout pixels to
 * canvas units with pw / refPixelsWide. previzTilt decides whether to add a graphics layer, and
 * previzTiltLayer configures it. previzLabelAlignment uses the same producer-mode and orientation
 * inputs to pick a corner.
 */
package com.lorlanix.ui.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlanix.models.PrevizOrientation
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.exports.groupDeadSpaces
import kotlin.math.max
import kotlin.math.min

@Composable
private fun HorizontalDeadSpaceOverlay(
    walls: List<ScreenWall>,
    pw: Float,
    refPixelsWide: Int,
    useMetric: Boolean = true,
) {
    // A gap needs a wall on each side, so fewer than two walls means nothing is drawn.
    if (walls.size < 2) return
    val density = LocalDensity.current
    val gaps = groupDeadSpaces(walls).filter { it.isHorizontal }
    if (gaps.isEmpty()) return

    // Draw the gaps via Canvas
    Canvas(Modifier.fillMaxSize()) {
        drawHorizontalDeadSpaceGaps(gaps, pw, refPixelsWide, walls, this)
    }

    // Labels at the midpoint of each gap, between the two walls
    gaps.forEach { gap ->
        val scale = pw / refPixelsWide
        // Gap ids are matched to wall ids as strings. A gap whose wall is missing still gets
        // painted by the Canvas but gets no label.
        val fromW = walls.firstOrNull { it.id.toString() == gap.fromId } ?: return@forEach
        val toW   = walls.firstOrNull { it.id.toString() == gap.toId }   ?: return@forEach

        // x1 is the right edge of fromW and x2 the left edge of toW, both scaled. For example, pw
        // 500 and refPixelsWide 1000 give a scale of 0.5. A column of 100 with a width of 200 then
        // gives x1 = 150, a toW column of 400 gives x2 = 200, and midX = 175.
        val x1 = (fromW.groupPanelCol + fromW.pixelWidth) * scale
        val x2 = toW.groupPanelCol * scale
        val midX = ((x1 + x2) / 2f)

        // Vertical center of the overlap region
        val overlapTop    = max(fromW.groupPanelRow, toW.groupPanelRow)
        // The smaller bottom edge and the larger top edge bound the rows both walls share, so midY
        // sits in that shared band.
        val overlapBottom = min(fromW.groupPanelRow + fromW.pixelHeight,
            toW.groupPanelRow  + toW.pixelHeight)
        val midY = ((overlapTop + overlapBottom) / 2f * scale)

        val gapWidthPx = x2 - x1
        // The width is in canvas pixels, so narrow gaps skip only the label and not the drawn gap.
        if (gapWidthPx < 8f) return@forEach  // too narrow for a label

        // Pixel offsets become dp here. offsetX never goes left of x1 + 2dp, so a label on a
        // narrow gap starts just inside the left wall instead of overlapping it.
        with(density) {
            // Center the label on midX, between the two walls
            val offsetX = maxOf(x1.toDp() + 2.dp, midX.toDp() - 18.dp)
            val offsetY = midY.toDp() - 12.dp  // shift up ~one label height to center it
            Box(Modifier.offset(offsetX, offsetY)) {
                // The font size is half of pw, clamped to 6–9 sp; pw 14 gives 7 sp. The line
                // height is 1.2 times that, so the two-line label stays compact.
                Text(
                    text = "${gap.gapPx}px\n${formatGapPhys(gap, useMetric)}",
                    color = Color.Yellow,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize   = (pw * 0.5f).coerceIn(6f, 9f).sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = ((pw * 0.5f).coerceIn(6f, 9f) * 1.2f).sp,
                    ),
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                        .padding(horizontal = 2.dp, vertical = 1.dp),
                )
            }
        }
    }
}

/**
 * Applies the free-tilt previz transform to a wall layout. Outside producer
 * mode — or for an upright wall — it is a no-op, so the canvas stays a face-on
 * grid. In producer mode the wall is rendered as projected onto its
 * orientation plane:
 *
 *   - FLOOR / CEILING  → rotateX (dip the top edge toward / away from the viewer)
 *   - ANGLED_LEFT / ANGLED_RIGHT → rotateY (swing the wall end-on to the camera)
 */
private fun Modifier.previzTilt(
    producerMode: Boolean,
    orientation: PrevizOrientation,
): Modifier = if (!producerMode || orientation == PrevizOrientation.UPRIGHT) {
    this
} else {
    // The graphics layer is added only when a tilt actually applies.
    graphicsLayer { previzTiltLayer(orientation, this) }
}

private fun androidx.compose.ui.graphics.GraphicsLayerScope.previzTiltLayer(
    orientation: PrevizOrientation,
    scope: androidx.compose.ui.graphics.GraphicsLayerScope,
) {
    // Every tilt is 60 degrees, and the sign picks the direction.
    when (orientation) {
        PrevizOrientation.FLOOR ->
            scope.rotationX = 60f
        PrevizOrientation.CEILING ->
            scope.rotationX = -60f
        PrevizOrientation.ANGLED_LEFT ->
            scope.rotationY = 60f
        PrevizOrientation.ANGLED_RIGHT ->
            scope.rotationY = -60f
        PrevizOrientation.UPRIGHT -> Unit
    }
    // A soft cinema-camera shadow so the tilted deck reads as a plane in space.
    scope.shadowElevation = 24f
    // Scaling camera distance by density keeps the perspective strength alike on screens of
    // different density.
    scope.cameraDistance = scope.density * 1400f
}

/**
 * Which corner a wall's label sits in, matching the wall's orientation in
 * producer mode. Outside producer mode every wall keeps the BottomStart corner.
 */
private fun previzLabelAlignment(
    producerMode: Boolean,
    orientation: PrevizOrientation,
): Alignment = if (!producerMode) {
    Alignment.BottomStart
} else when (orientation) {
    PrevizOrientation.CEILING -> Alignment.TopStart     // seen from below
    PrevizOrientation.ANGLED_RIGHT -> Alignment.BottomEnd
    else -> Alignment.BottomStart
}
