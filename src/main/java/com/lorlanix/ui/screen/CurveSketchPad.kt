package com.lorlanix.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlanix.routing.curvePolyline
import com.lorlanix.ui.PencilPointerIcon
import kotlinx.coroutines.launch
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Sketch pad that shows the curve for [angles] on dotted paper. A pencil stroke
 * drawn on it is turned into angles by [fit] and handed to [onCommit].
 */
@Composable
fun CurveSketchPad(
    panelWidthMM: Double,
    angles: List<Double>,
    isIntra: Boolean,
    seams: Int,
    fit: (List<Pair<Float, Float>>) -> List<Double>?,
    onCommit: (List<Double>) -> Unit,
    modifier: Modifier = Modifier
) {
    val primary = MaterialTheme.colorScheme.primary
    val graphite = MaterialTheme.colorScheme.onSurface
    val paper = MaterialTheme.colorScheme.surface
    val dotColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.16f)
    val scope = rememberCoroutineScope()             // runs the post-release animations

    val stroke = remember { mutableStateListOf<Offset>() }
    var drawing by remember { mutableStateOf(false) }
    var live by remember { mutableStateOf<List<Double>?>(null) }
    val strokeAlpha = remember { Animatable(0f) }    // pencil opacity
    val settle = remember { Animatable(1f) }         // 0 = on the drawn line, 1 = on the curve

    // Read through State so the long-lived gesture handler always sees the
    // latest callbacks.
    val fitNow = rememberUpdatedState(fit)
    val commitNow = rememberUpdatedState(onCommit)

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(paper),
        contentAlignment = Alignment.TopStart
    ) {
        // The keys are the values the lambda captures directly. stroke, drawing, live and the
        // Animatable values are state reads inside the draw, so the draw is invalidated without a
        // new lambda.
        val drawStage: DrawScope.() -> Unit = remember(
            dotColor, angles, seams, panelWidthMM, isIntra,
            settle, primary, graphite, strokeAlpha,
        ) { {
            graphPaper(dotColor)

            // While the pointer is down the curve shows the live fit; otherwise
            // the given angles, or a flat curve when there are none.
            val shownAngles =
                (if (drawing) live else null) ?: angles.ifEmpty { List(seams) { 0.0 } }
            // Levelling first makes the fitted shape's chord horizontal, so the pad always shows
            // the curve flat along its chord, whatever direction the polyline runs.
            val shown = levelChord(
                curvePolyline(panelWidthMM, shownAngles, isIntra)
                    .map { Offset(it.first.toFloat(), it.second.toFloat()) }
            )

            if (shown.size >= 2) {
                val target = fitToPad(shown)
                // Blend from the shape laid along the drawn stroke to the
                // centred shape as [settle] runs from 0 to 1.
                val drawnOnly = alignToStroke(shown, stroke)
                // A null alignment means there is no usable stroke, so the centred target is shown
                // at full settle whatever value the animation holds.
                val keep = if (drawnOnly == null) 1f else settle.value
                val drawn = List(target.size) { t ->
                    if (drawnOnly == null) target[t]
                    else lerpOffset(drawnOnly[t], target[t], keep)
                }
                val alpha = if (drawing) 0.6f else 1f
                drawCurve(
                    pts = drawn,
                    line = primary.copy(alpha = alpha),
                    joint = graphite.copy(alpha = 0.45f * alpha)
                )
            }

            // The pencil stroke is drawn on top of the curve.
            if (stroke.size >= 2 && strokeAlpha.value > 0f) {
                pencil(stroke, graphite, strokeAlpha.value)
            }
        } }
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerHoverIcon(PencilPointerIcon)  // draw surface: pencil, not hand
                .pointerInput(Unit) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        stroke.clear()
                        stroke.add(down.position)
                        live = null
                        drawing = true
                        // Animatable changes are suspending, so they are launched in the
                        // composition scope rather than awaited inside the gesture loop.
                        scope.launch { strokeAlpha.snapTo(1f) }
                        scope.launch { settle.snapTo(0f) }
                        while (true) {
                            val change = awaitPointerEvent().changes
                                .firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) break
                            change.consume()
                            stroke.add(change.position)
                            // The fit reruns on the whole stroke at every move, so live always
                            // reflects every sample drawn so far.
                            live = fitNow.value(stroke.map { it.x to it.y })
                        }
                        // live is captured before drawing is cleared. A tap with no move leaves it
                        // null, so nothing is committed.
                        val fitted = live
                        drawing = false
                        // The commit happens before the animations start, so the new angles are
                        // usually in place as settle blends from the stroke to the centred curve.
                        if (fitted != null) commitNow.value(fitted)
                        scope.launch { settle.animateTo(1f) }
                        scope.launch { strokeAlpha.animateTo(0f) }
                    }
                },
            onDraw = drawStage
        )

        Text(
            text = "AUDIENCE",
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = 9.sp, letterSpacing = 1.5.sp),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 6.dp)
        )
    }
}

/**
 * Moves the polyline so its first point is the origin and rotates it so the
 * chord from the first to the last point lies along the x axis. Pure rigid
 * rotation.
 */
fun levelChord(pts: List<Offset>): List<Offset> {
    if (pts.size < 2) return pts
    val dx = pts.last().x - pts.first().x
    val dy = pts.last().y - pts.first().y
    // A chord whose squared length is under 1e-6 (a closed or single-spot polyline) has no usable
    // direction, so the points are returned unmoved.
    if (dx * dx + dy * dy < 1e-6f) return pts
    // The rotation angle is the negative of the chord's angle. A chord of (3, 3) gives theta = -45
    // degrees, which turns the last point to (4.24, 0).
    val theta = -atan2(dy, dx)
    val c = cos(theta); val s = sin(theta)
    val o = pts.first()
    return pts.map { p ->
        val x = p.x - o.x
        val y = p.y - o.y
        Offset(x * c - y * s, x * s + y * c)
    }
}

private fun lerpOffset(a: Offset, b: Offset, t: Float) =
    Offset(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)

/** A grid of fine dots in colour [c]. */
private fun DrawScope.graphPaper(c: Color) {
    val step = 16.dp.toPx()
    // Starting at half a step centres the dot grid within the cell spacing.
    var y = step / 2f
    while (y < size.height) {
        var x = step / 2f
        while (x < size.width) {
            drawCircle(c, radius = 1.1f, center = Offset(x, y))
            x += step
        }
        y += step
    }
}

/** Translate + uniform scale into the canvas with a 24 dp margin, centred. */
private fun DrawScope.fitToPad(
    pts: List<Offset>,
): List<Offset> {
    val minX = pts.minOf { it.x }; val maxX = pts.maxOf { it.x }
    val minY = pts.minOf { it.y }; val maxY = pts.maxOf { it.y }
    val pad = 24.dp.toPx()
    // Clamping to 1 avoids dividing by zero when all points share an x or a y. For a levelled
    // chord with no bend, h is 0, and the scale then comes from the width alone in practice.
    val w = (maxX - minX).coerceAtLeast(1f)
    val h = (maxY - minY).coerceAtLeast(1f)
    val scale = min(
        (size.width - 2f * pad) / w,
        (size.height - 2f * pad) / h
    )
    // This centres the scaled bounding box. With a width of 400, w * scale = 352 and minX = 0, ox
    // is 24, which is the margin.
    val ox = (size.width - w * scale) / 2f - minX * scale
    val oy = (size.height - h * scale) / 2f - minY * scale
    return pts.map { Offset(ox + it.x * scale, oy + it.y * scale) }
}

/**
 * Rotate+uniformly scale [pts] so its chord lies on the chord of the drawn
 * [stroke], starting at the stroke's left end -- pure rotation, never warp.
 * Returns null for a short stroke or a degenerate chord.
 */
private fun alignToStroke(
    pts: List<Offset>,
    stroke: List<Offset>
): List<Offset>? {
    if (stroke.size < 2) return null
    // Order the stroke's ends left-to-right so a right-to-left drag can't flip
    // the shape.
    var s0 = stroke.first(); var s1 = stroke.last()
    // After this swap s0 is the leftmost end of the stroke.
    if (s1.x < s0.x) { val t = s0; s0 = s1; s1 = t }
    val a0 = pts.first(); val a1 = pts.last()
    val ax = a1.x - a0.x; val ay = a1.y - a0.y          // curve chord
    val bx = s1.x - s0.x; val by = s1.y - s0.y          // drawn stroke chord
    val distSq = ax * ax + ay * ay
    if (distSq < 0.001f) return null                    // degenerate curve chord
    // Stroke chords shorter than 8 px (64 is 8 squared) are ignored, so a tap or a tiny scribble
    // leaves the curve centred instead of snapping it onto a few pixels.
    val spanSq = bx * bx + by * by
    if (spanSq < 64f) return null                       // sloppy short stroke: don't yank
    // Similarity z = zr + i*zi maps (curve chord) onto (stroke chord).
    val zr = (ax * bx + ay * by) / distSq
    val zi = (ax * by - ay * bx) / distSq
    return pts.map { p ->
        val px = p.x - a0.x; val py = p.y - a0.y        // a0 -> origin
        // The curve's first point lands exactly on s0, and its last point lands on s1 because z
        // maps the curve chord onto the stroke chord.
        val rx = px * zr - py * zi + s0.x               // re-anchor at the stroke's start
        val ry = px * zi + py * zr + s0.y
        Offset(rx, ry)
    }
}

/** Draws [pts] as a line in [line] with a dot in [joint] at every point. */
private fun DrawScope.drawCurve(
    pts: List<Offset>,
    line: Color, joint: Color) {
    val path = Path().apply {
        // Only called when shown has at least two points, so pts[0] exists.
        moveTo(pts[0].x, pts[0].y)
        for (t in 1 until pts.size) lineTo(pts[t].x, pts[t].y)
    }
    drawPath(path, line, style = Stroke(width = 3.dp.toPx(),
        cap = StrokeCap.Round, join = StrokeJoin.Round))
    // Smaller joint dots on dense polylines keep them from merging into a solid band.
    val r = if (pts.size > 60) 1.5.dp.toPx() else 2.2.dp.toPx()
    for (p in pts) drawCircle(joint, radius = r, center = p)
}

/**
 * Pencil look: the stroke drawn three times with small fixed offsets, thinner
 * and fainter each time.
 */
private fun DrawScope.pencil(points: List<Offset>, graphite: Color, alpha: Float) {
    drawPath(pencilPathOf(points, 0f, 0f),
        graphite.copy(alpha = 0.78f * alpha),
        style = Stroke(width = 2.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    drawPath(pencilPathOf(points, 0.6f, 0.45f),
        graphite.copy(alpha = 0.28f * alpha),
        style = Stroke(width = 1.1.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    drawPath(pencilPathOf(points, -0.5f, -0.4f),
        graphite.copy(alpha = 0.18f * alpha),
        style = Stroke(width = 0.8.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
}

private fun pencilPathOf(points: List<Offset>, dx: Float, dy: Float): Path {
    val p = Path()
    // The caller guarantees at least two points, so points[0] exists.
    p.moveTo(points[0].x + dx, points[0].y + dy)
    for (t in 1 until points.size) {
        val a = points[t - 1]; val b = points[t]
        // Each sample is a control point and the curve runs through the
        // midpoints, smoothing the captured noise.
        p.quadraticTo(a.x + dx, a.y + dy,
            (a.x + b.x) / 2f + dx, (a.y + b.y) / 2f + dy)
    }
    // The quadratic chain stops at the last midpoint, so this segment makes the path reach the
    // final sample.
    p.lineTo(points.last().x + dx, points.last().y + dy)
    return p
}
