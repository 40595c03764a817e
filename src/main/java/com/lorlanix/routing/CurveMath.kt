package com.lorlanix.routing

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/** Largest allowed total sweep; a sum of exactly 360° (a closed loop, end
 *  tangent == start tangent) is still accepted. */
const val MAX_CURVE_SWEEP_DEG = 360.0

/**
 * Pick per-seam detent angles whose sum approximates [targetSweepDeg],
 * distributed as evenly as possible across [seamCount] seams. The achieved
 * sweep is the sum of angles returned.
 */
fun solveCurve(
    targetSweepDeg: Double,
    seamCount: Int,
    detents: List<Double>,
    symmetric: Boolean = true,
): CurveSolution {
    if (seamCount <= 0) return CurveSolution(emptyList(), 0.0, targetSweepDeg == 0.0)
    val ds = detents.distinct().sorted()
    // Step is the smallest nonzero gap between sorted distinct detents, so detents are treated as
    // a uniform grid. For example, [-30, -15, 0, 15, 30] gives a step of 15. A single detent has
    // no gap and takes the all-zero branch.
    val step = ds.zipWithNext { a, b -> b - a }.filter { it > 1e-9 }.minOrNull()
    if (ds.isEmpty() || step == null || step <= 0.0) {
        val zero = List(seamCount) { 0.0 }
        return CurveSolution(zero, 0.0, targetSweepDeg == 0.0)
    }
    val sign = if (targetSweepDeg >= 0.0) 1.0 else -1.0
    // Per-seam cap = largest detent magnitude in the target's direction.
    val maxAbs = if (sign > 0.0) ds.last() else -ds.first()
    // If no detent lies in the target's direction, maxAbs is zero or negative and this clamps to
    // 0, so every seam gets zero steps.
    val perSeamMaxSteps = max(0, (maxAbs / (step)).roundToInt())
    val wantSteps = (kotlin.math.abs(targetSweepDeg) / step).roundToInt()
    // The total is capped at floor(360 / step) steps so the sweep never exceeds a full loop. The
    // 1e-9 keeps a quotient that lands just under a whole number from dropping a step.
    val capSteps = min(seamCount * perSeamMaxSteps, floor(360.0 / step + 1e-9).toInt())
    val k = min(wantSteps, capSteps)

    val steps = distribute(k, seamCount, perSeamMaxSteps, symmetric)

    // Snap each seam's step count to the nearest available detent.
    val angles = steps.map { s ->
        val wanted = s * step * sign
        // On a grid with gaps the snapped angle can differ from s * step, so exactness is judged
        // from the actual sum, not from k.
        ds.minByOrNull { d -> kotlin.math.abs(d - wanted) } ?: wanted
    }
    val achieved = angles.sum()
    return CurveSolution(angles, achieved, kotlin.math.abs(achieved - targetSweepDeg) < 1e-6)
}

/**
 * Distribute up to [k] detent steps over [n] seams, each seam 0..[cap]
 * steps. Symmetric mode mirrors the remainder about the left/right halves and
 * centre; asymmetric mode fills the remainder left to right.
 */
private fun distribute(k: Int, n: Int, cap: Int, symmetric: Boolean): IntArray {
    val a = IntArray(n)
    if (n <= 0 || cap <= 0) return a
    val kk = min(k, n * cap)
    val base = min(kk / n, cap)
    for (i in 0 until n) a[i] = base
    var rem = kk - base * n
    if (rem <= 0) return a

    val order: List<Int> = if (!symmetric) {
        (0 until n).toList()
    } else {
        // Mirrored pairs spread over the left half and its right-half mirror.
        val ord = LinkedHashSet<Int>()
        val half = n / 2
        // Clamping to 1 keeps the coerceIn range valid when n = 1.
        val left = kotlin.math.max(1, half)  // seams on the left half
        var i = 0
        while (i < rem / 2) {
            // The rem / 2 mirrored pairs are spread evenly over the left half. For example, n = 5
            // and rem = 2 gives left = 2 and p = 1, so seams 1 and 3 get the extra steps.
            val p = ((i + 0.5) * left / (rem / 2)).toInt().coerceIn(0, left - 1)
            ord.add(p); ord.add(n - 1 - p); i++
        }
        // An odd remainder's last step goes to the centre seam, keeping the layout
        // mirror-symmetric.
        if (rem % 2 == 1) ord.add((n - 1) / 2)
        // Then every seam, ringing outward from the centre.
        val c = (n - 1) / 2
        var r = 0
        // The ring adds every seam, so steps that could not be placed earlier because pairs
        // collapsed in the set still find a seam. The set keeps first-seen order and drops
        // repeats.
        while (r <= n) {
            for (p in intArrayOf(c - r, c + r)) if (p in 0 until n) ord.add(p)
            r++
        }
        ord.toList()
    }
    // One pass is enough. When rem > 0, base < cap and rem < n, so every seam still has room for
    // one more step.
    for (p in order) {
        if (rem == 0) break
        if (a[p] < cap) { a[p]++; rem-- }
    }
    return a
}

/**
 * Chord, depth and nominal radius of the panel chain bent by [angles]; the
 * chain starts heading at minus half the sweep so it is laid out symmetrically.
 */
fun curveGeometry(panelWidthMM: Double, angles: List<Double>): CurveGeometry {
    val panels = angles.size + 1
    val developed = panels * panelWidthMM
    val sweep = angles.sum()
    if (panelWidthMM <= 0.0 || angles.isEmpty()) {
        return CurveGeometry(sweep, developed, developed, 0.0, null)
    }
    // Starting at minus half the sweep makes symmetric angles lay the chain symmetrically, with
    // the chord along the x axis.
    var heading = -sweep / 2.0 * PI / 180.0
    var x = 0.0
    var y = 0.0
    val xs = DoubleArray(panels + 1)
    val ys = DoubleArray(panels + 1)
    for (i in 0 until panels) {
        x += panelWidthMM * cos(heading)
        y += panelWidthMM * sin(heading)
        xs[i + 1] = x
        ys[i + 1] = y
        // The turn comes after each panel is laid, so n angles join n + 1 panels.
        if (i < angles.size) heading += angles[i] * PI / 180.0
    }
    val chord = hypot(xs[panels] - xs[0], ys[panels] - ys[0])
    // Depth = max perpendicular distance of the vertices from the chord.
    var depth = 0.0
    val dx = xs[panels] - xs[0]
    val dy = ys[panels] - ys[0]
    val len = hypot(dx, dy)
    if (len > 1e-9) {
        for (i in 0..panels) {
            // The cross product divided by the chord length is the vertex's perpendicular distance
            // from the chord line.
            val d = kotlin.math.abs((xs[i] - xs[0]) * dy - (ys[i] - ys[0]) * dx) / len
            if (d > depth) depth = d
        }
    }
    // Nominal radius from the mean bend angle.
    val avgBendDeg = kotlin.math.abs(sweep) / angles.size
    val radius = if (avgBendDeg > 0.01) {
        // A panel is a chord of the bend circle, w = 2R·sin(θ/2), with θ/2 in radians being
        // deg·π/360. For example, 100 mm at 10° gives R ≈ 573.7 mm.
        panelWidthMM / (2.0 * sin(avgBendDeg * PI / 360.0))
    } else null
    return CurveGeometry(sweep, developed, chord, depth, radius)
}

/** Vertex positions of the bent panel chain, for drawing and collision checks.
 *  Intra-tile: `panelWidthMM` is the TILE width and every angle turns a
 *  half-width segment. */

fun curvePolyline(panelWidthMM: Double, angles: List<Double>, intra: Boolean = false): List<Pair<Double, Double>> {
    if (angles.isEmpty() || panelWidthMM <= 0.0) return emptyList()
    val segW = if (intra) panelWidthMM / 2.0 else panelWidthMM
    val sweep = angles.sum()
    val pts = ArrayList<Pair<Double, Double>>(angles.size + 2)
    var x = 0.0
    var y = 0.0
    var heading = -sweep / 2.0 * PI / 180.0
    pts.add(0.0 to 0.0)
    // In intra mode the heading turns before each segment, so n edge angles give n half-width
    // segments and no unturned first segment.
    if (intra) {
        for (a in angles) {
            heading += a * PI / 180.0
            x += segW * cos(heading); y += segW * sin(heading)
            pts.add(x to y)          // edge
        }
    } else {
        for (i in 0 until angles.size + 1) {
            x += segW * cos(heading); y += segW * sin(heading)
            pts.add(x to y)
            if (i < angles.size) heading += angles[i] * PI / 180.0
        }
    }
    return pts
}

// ── Collision guard (interior fans inward and can self-intersect) ──────────

private fun ccw(a: Pair<Double, Double>, b: Pair<Double, Double>, c: Pair<Double, Double>): Double =
    (b.first - a.first) * (c.second - a.second) - (b.second - a.second) * (c.first - a.first)

private fun segmentsCross(
    p1: Pair<Double, Double>, p2: Pair<Double, Double>,
    p3: Pair<Double, Double>, p4: Pair<Double, Double>,
): Boolean {
    val d1 = ccw(p3, p4, p1); val d2 = ccw(p3, p4, p2)
    val d3 = ccw(p1, p2, p3); val d4 = ccw(p1, p2, p4)
    // The comparisons are strict, so touching or collinear segments do not count as crossing. This
    // lets an exact 360° loop whose end meets its start pass.
    return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) &&
        ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))
}

/** True when [pts] (a polyline) has any two **non-adjacent** segments
 *  crossing — the panels would pass through each other. */
fun curveSelfIntersects(pts: List<Pair<Double, Double>>): Boolean {
    val n = pts.size
    for (i in 0 until n - 1) {
        // Starting at i + 2 skips the adjacent segment, which always shares a vertex with segment
        // i.
        for (j in i + 2 until n - 1) {
            if (segmentsCross(pts[i], pts[i + 1], pts[j], pts[j + 1])) return true
        }
    }
    return false
}

/** True when the total sweep exceeds [MAX_CURVE_SWEEP_DEG] in either direction
 *  or the panel polyline crosses itself. An exact 360° closed loop is valid. */
fun curveAnglesCollide(panelWidthMM: Double, angles: List<Double>, intra: Boolean = false): Boolean {
    return kotlin.math.abs(angles.sum()) > MAX_CURVE_SWEEP_DEG + 1e-6
        || curveSelfIntersects(curvePolyline(panelWidthMM, angles, intra))
}

// ── Intra-tile curve: each tile bends at two edge seams ───
//
// The solve runs over twice the tile count, one angle per edge seam.
fun solveCurveIntra(
    targetSweepDeg: Double,
    tileCount: Int,
    detents: List<Double>,
    symmetric: Boolean = true,
): CurveSolution = solveCurve(targetSweepDeg, tileCount * 2, detents, symmetric)

/** Geometry of an intra-tile curve: every edge angle turns a half-tile segment,
 *  and the developed length is the tile count times the tile width. */

fun curveGeometryIntra(panelWidthMM: Double, edges: List<Double>): CurveGeometry {
    // An odd edge count is truncated by the integer division.
    val nodes = edges.size / 2
    val developed = nodes * panelWidthMM
    val sweep = edges.sum()
    if (panelWidthMM <= 0.0 || edges.isEmpty()) return CurveGeometry(sweep, developed, developed, 0.0, null)
    val seg = panelWidthMM / 2.0
    var heading = -sweep / 2.0 * PI / 180.0
    var x = 0.0; var y = 0.0
    val xs = DoubleArray(edges.size + 1); val ys = DoubleArray(edges.size + 1)
    for ((k, e) in edges.withIndex()) {
        heading += e * PI / 180.0
        x += seg * cos(heading); y += seg * sin(heading)
        xs[k + 1] = x; ys[k + 1] = y
    }
    val (chord, depth) = polylineFootprint(xs, ys)
    val avgEdge = kotlin.math.abs(sweep) / edges.size
    // The radius is derived from the half-tile segment, not the full tile width.
    val radius = if (avgEdge > 0.01) seg / (2.0 * sin(avgEdge * PI / 360.0)) else null
    return CurveGeometry(sweep, developed, chord, depth, radius)
}

private fun polylineFootprint(xs: DoubleArray, ys: DoubleArray): Pair<Double, Double> {
    // chord = first→last node distance; depth = max perpendicular excursion.
    val n = xs.size - 1
    val chord = hypot(xs[n] - xs[0], ys[n] - ys[0])
    var depth = 0.0
    val dx = xs[n] - xs[0]; val dy = ys[n] - ys[0]
    val len = hypot(dx, dy)
    if (len > 1e-9) {
        for (i in xs.indices) {
            val d = kotlin.math.abs((xs[i] - xs[0]) * dy - (ys[i] - ys[0]) * dx) / len
            if (d > depth) depth = d
        }
    }
    return chord to depth
}
