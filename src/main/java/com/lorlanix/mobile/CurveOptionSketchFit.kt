/*
 * Fits one depth per seam to a hand-drawn sketch. It samples the sketch by linear interpolation at
 * evenly spaced positions across its horizontal span, then builds slopes between the samples,
 * limiting them to keep the curve monotone. Each seam's depth comes from cubic Hermite basis
 * functions and is clamped to 0..2000. A sketch with fewer than two points gives null.
 */
package com.lorlanix.mobile

import com.lorlanix.models.ScreenWall

/**
 * Linearly interpolates the x-sorted sketch at x. j stops at the first point at or right of x, but
 * never past the last point, so an x outside the span extrapolates along the first or last
 * segment. The sketch needs at least two points.
 */
private fun sketchHeightAt(sketch: List<Pair<Float, Float>>, x: Double): Double {
    var j = 1
    while (j < sketch.size - 1 && sketch[j].first < x) j++
    val x0 = sketch[j - 1].first.toDouble()
    val y0 = sketch[j - 1].second.toDouble()
    val x1 = sketch[j].first.toDouble()
    val y1 = sketch[j].second.toDouble()
    val dx = x1 - x0
    // Two points at the same x would divide by zero, so the right-hand point's height is used
    // instead.
    if (kotlin.math.abs(dx) < 1e-12) return y1
    return y0 + (y1 - y0) * (x - x0) / dx
}

private fun curveOptionSketchFit(
    seams: Int,
    isIntra: Boolean,
    sorted: List<Double>,
    wall: ScreenWall,
    points: List<Pair<Float, Float>>,
): List<Double>? {
    if (points.size < 2) return null
    // Seams sit at x = 1..seams, one unit apart, so every secant below spans exactly 1.
    val xs = DoubleArray(seams) { i -> (i + 1).toDouble() }
    // Each seam takes the sketch height at its share of the sketch's horizontal span.
    val sketch = points.sortedBy { it.first }
    val minX = sketch.first().first.toDouble()
    val maxX = sketch.last().first.toDouble()
    val ys = DoubleArray(seams) { i ->
        val f = if (seams > 1) i.toDouble() / (seams - 1) else 0.5
        sketchHeightAt(sketch, minX + f * (maxX - minX))
    }
    // Endpoint slopes from the adjacent secants, interior slopes from a weighted harmonic mean
    val n = seams
    val m = DoubleArray(n)
    val secants = DoubleArray(n - 1) { k ->
        val dx = xs[k + 1] - xs[k]
        if (kotlin.math.abs(dx) < 1e-12) 0.0 else (ys[k + 1] - ys[k]) / dx
    }
    if (n == 1) {
        m[0] = 0.0
    } else {
        m[0] = secants[0]
        m[n - 1] = secants[n - 2]
        for (k in 1 until n - 1) {
            val s1 = secants[k - 1]
            val s2 = secants[k]
            // Secants of opposite sign, or a zero secant, mark a local extreme, and a flat slope
            // there keeps the curve from overshooting.
            if (s1 * s2 <= 0.0) {
                m[k] = 0.0
            } else {
                val w1 = 2.0 * (xs[k + 1] - xs[k]) + (xs[k] - xs[k - 1])
                val w2 = (xs[k + 1] - xs[k]) + 2.0 * (xs[k] - xs[k - 1])
                if (kotlin.math.abs(w1 + w2) < 1e-18) {
                    m[k] = 0.0
                } else {
                    // With unit spacing both weights are 3, so this is the harmonic mean of the
                    // secants: secants 1 and 3 give 6 / (3 + 1) = 1.5.
                    m[k] = (w1 + w2) / (w1 / s1 + w2 / s2)
                }
            }
        }
    }
    for (k in 0 until n - 1) {
        // A flat segment forces the slopes at both of its ends flat.
        if (kotlin.math.abs(secants[k]) < 1e-12) {
            m[k] = 0.0
            m[k + 1] = 0.0
            continue
        }
        val a = m[k] / secants[k]
        val b = m[k + 1] / secants[k]
        val len = kotlin.math.sqrt(a * a + b * b)
        // Slope-to-secant ratios outside radius 3 are scaled back onto it: with secant 1 and end
        // slopes 3 and 3, the length is about 4.24 and both slopes become about 2.12.
        if (len > 3.0) {
            val tau = 3.0 / len
            m[k] = tau * a * secants[k]
            m[k + 1] = tau * b * secants[k]
        }
    }
    val result = DoubleArray(n)
    for (k in 0 until n) {
        var xVal = ys[k]
        if (k < n - 1) {
            val h = xs[k + 1] - xs[k]
            val xi = k.toDouble()
            val t = (xi - xs[k]) / h
            val t2 = t * t
            val t3 = t2 * t
            // Cubic Hermite basis functions of t.
            val h00 = 2 * t3 - 3 * t2 + 1
            val h10 = t3 - 2 * t2 + t
            val h01 = -2 * t3 + 3 * t2
            val h11 = t3 - t2
            xVal = h00 * ys[k] + h10 * h * m[k] + h01 * ys[k + 1] + h11 * h * m[k + 1]
        }
        if (k > 0) {
            val h = xs[k] - xs[k - 1]
            val xi = k.toDouble()
            val t = (xi - xs[k - 1]) / h
            val t2 = t * t
            val t3 = t2 * t
            val h00 = 2 * t3 - 3 * t2 + 1
            val h10 = t3 - 2 * t2 + t
            val h01 = -2 * t3 + 3 * t2
            val h11 = t3 - t2
            xVal = h00 * ys[k - 1] + h10 * h * m[k - 1] + h01 * ys[k] + h11 * h * m[k]
        }
        // Every depth is held to 0..2000.
        result[k] = xVal.coerceIn(0.0, 2000.0)
    }
    return result.toList()
}
