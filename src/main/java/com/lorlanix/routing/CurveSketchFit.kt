package com.lorlanix.routing

import kotlin.math.abs

/**
 * Fits a sketched stroke to per-seam turn angles snapped to the available detents.
 *
 * The stroke is resampled and smoothed, the headings of equal-length segments
 * are differenced into turns, and the turns are scaled down until the snapped
 * angles no longer collide.
 */
object CurveSketchFit {

    // Drops points closer than 0.5 to the last kept point.
    private fun List<Pair<Float, Float>>.distinctAdjacent(): List<Pair<Float, Float>> {
        val out = ArrayList<Pair<Float, Float>>(size)
        for (p in this) {
            // The negated comparison also skips a point whose distance is NaN.
            if (out.isNotEmpty() && !(Math.hypot((p.first - out.last().first).toDouble(), (p.second - out.last().second).toDouble()).toFloat() > 0.5f)) continue
            out.add(p)
        }
        return out
    }

    private fun length(p: List<Pair<Float, Float>>): Float = (1 until p.size).sumOf { Math.hypot((p[it].first - p[it - 1].first).toDouble(), (p[it].second - p[it - 1].second).toDouble()).toFloat().toDouble() }.toFloat()

    /** Resample a polyline to exactly [n] evenly spaced points along its length. */
    internal fun resample(p: List<Pair<Float, Float>>, n: Int): List<Pair<Float, Float>> {
        if (n < 2 || p.size < 2) return p
        val cum = FloatArray(p.size)
        for (i in 1 until p.size)cum[i] = cum[i - 1] +  Math.hypot((p[i].first - p[i-1].first).toDouble(), (p[i].second - p[i-1].second).toDouble()).toFloat()

        val total = cum.last()
        // A stroke whose points all coincide has no length to divide, so every sample is the first
        // point.
        if (total <= 0f) return List(n) { p.first() }
        val out = ArrayList<Pair<Float, Float>>(n)
        var j = 1
        for (k in 0 until n) {
            val target = total * k / (n - 1)
            // j never passes lastIndex, so float rounding that leaves the last target just above
            // cum.last() still lands on the final segment with t clamped to 1.
            while (j < p.lastIndex && cum[j] < target)j++
            val segLen = (cum[j] - cum[j - 1]).coerceAtLeast(1e-6f)
            val t = ((target - cum[j - 1]) / segLen).coerceIn(0f, 1f)
            out.add(
                Pair(
                    p[j - 1].first + (p[j].first - p[j - 1].first) * t,
                    p[j - 1].second + (p[j].second - p[j - 1].second) * t,
                )
            )
        }
        return out
    }

    private fun smooth(p: List<Pair<Float, Float>>, window: Int): List<Pair<Float, Float>> {
        val n = p.size
        // Reflection indexes p[-k] and p[2(n-1)-k], which stay in range only while w <= n - 1;
        // with 256 resampled points the window of 12 is never cut.
        val w = window.coerceAtMost(n - 1)  // ±w points; reflection needs w <= n - 1
        fun at(k: Int): Pair<Float, Float> = when { // reflect ends
            k < 0 -> Pair(2 * p[0].first - p[-k].first, 2 * p[0].second - p[-k].second)
            k > n - 1 -> Pair(2 * p[n - 1].first - p[2 * (n - 1) - k].first, 2 * p[n - 1].second - p[2 * (n - 1) - k].second)
            else -> p[k]
        }
        return (0 until n).map { i ->
            var sx = 0.0; var sy = 0.0
            for (k in i - w..i + w) { val q = at(k); sx += q.first; sy += q.second }
            Pair((sx / (2 * w + 1)).toFloat(), (sy / (2 * w + 1)).toFloat())
        }
    }

    // Headings accumulate past ±180 (summed turns can exceed a half turn), so
    // consecutive samples are unwrapped to keep each joint delta within ±180°.
    private fun unwrap(h: List<Double>): List<Double> {
        val out = ArrayList<Double>(h.size)
        for (a in h) {
            if (out.isEmpty()) { out.add(a); continue }
            var x = a
            while (x - out.last() >  180.0) x -= 360.0
            while (x - out.last() < -180.0) x += 360.0
            out.add(x)
        }
        return out
    }

    /**
     * Snap each turn to the nearest detent with error diffusion: half of the
     * signed snap error, clamped to the detent span, is carried into the next
     * turn's target.
     */
    internal fun snap(turns: List<Double>, sorted: List<Double>): List<Double>{
        var carry = 0.0
        return turns.map { turn ->
            val want = turn + carry
            // sorted is never empty here because fit returns null for empty detents.
            val snapped = sorted.minByOrNull { abs(it - want) } ?: 0.0
            // Clamping the carry to the full detent span keeps a large snap error from compounding
            // across many turns; with detents -30..30 the carry stays within ±60.
            carry = ((want - snapped) * 0.5).coerceIn(-abs(sorted.last() - sorted.first()), abs(sorted.last() - sorted.first()))
            snapped
        }
    }

    /**
     * Turn a stroke into a collision-safe per-seam turn vector, or null when
     * the stroke is too short/degenerate to read as a route.
     *
     * With [intra] the stroke is split into [seams] segments and the first
     * turn is repeated up front; otherwise it is split into [seams] + 1
     * segments.
     */
    fun fit(
        stroke: List<Pair<Float, Float>>,
        seams: Int,
        intra: Boolean,
        detents: List<Double>,
        panelWidthMM: Double,
    ): List<Double>? {
        if (seams < 1 || detents.isEmpty()) return null
        val pts = stroke.distinctAdjacent()
        if (pts.size < 2 || length(pts) < 8f)return null  // a tap or a stray dot is not a sketch
        // Strokes drawn right to left are reversed so the same shape yields the same turn signs
        // whichever way it was drawn.
        val oriented = if (pts.last().first < pts.first().first) pts.reversed() else pts

        // Resample densely and smooth against fingertip jitter; each segment's
        // heading is the bearing of the chord between its two boundary samples.
        val sm = smooth(resample(oriented, 256), window = 12)
        val nSeams = if (intra) seams else seams + 1
        // nSeams + 1 marks bound nSeams equal-length segments, giving nSeams headings and nSeams -
        // 1 deltas.
        val marks = resample(sm, nSeams + 1)     // equal route-span boundaries
        val headings = unwrap((0 until nSeams).map { i ->
            val (ax, ay) = marks[i]
            val (bx, by) = marks[i + 1]
            Math.atan2((by - ay).toDouble(), (bx - ax).toDouble()) * 180.0 / Math.PI
        })
        // Deltas are taken after unwrapping, so a heading step from 170° to -170° reads as a 20°
        // turn and not -340°.
        val deltas = headings.zipWithNext { a, b -> b - a }
        val turns = if (intra) { // first turn repeated, then the turns
            // With intra, nSeams is seams, so repeating the first delta brings the list back to
            // seams entries; a single seam has no delta and gets 0.
            listOf(deltas.firstOrNull() ?: 0.0) + deltas
        } else deltas
        // Shrink the turns until the snapped angles no longer collide.
        val sorted = detents.sorted()
        var scale = 1.0
        repeat(24) {
            val angles = snap(turns.map { it * scale }, sorted)
            if (!curveAnglesCollide(panelWidthMM, angles, intra)) return angles
            // Twenty-four steps of 0.88 bring the scale down to about 0.047 before the fallback is
            // used.
            scale *= 0.88
        }
        // The fallback has seams entries, matching the turn count in both modes.
        return List(seams) { 0.0 }  // straight fallback
    }
}
