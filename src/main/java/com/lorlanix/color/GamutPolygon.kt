package com.lorlanix.color

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * A gamut modeled as a polygon in CIE xy chromaticity space. Coverage queries (does this gamut cover
 * that one? by how much?) reduce to polygon relationships: containment, clipping, and area
 * (coverage %).
 *
 * Polygons built via [triangle] are stored counter-clockwise (so, with +y up, "interior" is on the
 * left of each directed edge). Luminance is irrelevant to gamut coverage.
 */
data class GamutPolygon(val points: List<Chromaticity>) {

    /** Polygon area (shoelace) in chromaticity space. 0 for degenerate / empty polygons. */
    val area: Double
        get() {
            if (points.size < 3) return 0.0
            var sum = 0.0
            for (i in points.indices) {
                val a = points[i]
                val b = points[(i + 1) % points.size]
                sum += a.x * b.y - b.x * a.y
            }
            // The absolute value makes the area independent of winding direction.
            return abs(sum) / 2.0
        }

    /**
     * A polygon with near-zero area, such as collinear points, counts as empty even if it has
     * three or more vertices.
     */
    fun isEmpty(): Boolean = points.size < 3 || area < 1e-9

    /** True if [p] is inside or on the boundary, within [tolerance] (chromaticity distance). */
    fun contains(p: Chromaticity, tolerance: Double = 1e-9): Boolean {
        if (points.size < 3) return false
        // On the boundary: within tolerance of any of the polygon's edges.
        if (tolerance > 0) {
            for (i in points.indices) {
                val a = points[i]
                val b = points[(i + 1) % points.size]
                if (distanceToSegment(p, a, b) <= tolerance) return true
            }
        }
        // Ray-casting point-in-polygon for anything strictly interior.
        var inside = false
        var j = points.size - 1
        for (i in points.indices) {
            val a = points[i]
            val b = points[j]
            // This half-open test counts a vertex lying exactly on the ray once, not twice. It
            // also means b.y never equals a.y here, so the division below cannot be by zero.
            if ((a.y > p.y) != (b.y > p.y)) {
                val xCross = a.x + (p.y - a.y) * (b.x - a.x) / (b.y - a.y)
                if (p.x < xCross) inside = !inside
            }
            j = i
        }
        return inside
    }

    private fun distanceToSegment(p: Chromaticity, a: Chromaticity, b: Chromaticity): Double {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val lenSq = dx * dx + dy * dy
        // A zero-length edge collapses to point a, which avoids a division by zero.
        val t = if (lenSq <= 0.0) 0.0
                else (((p.x - a.x) * dx + (p.y - a.y) * dy) / lenSq).coerceIn(0.0, 1.0)
        val cx = a.x + t * dx
        val cy = a.y + t * dy
        val ex = p.x - cx
        val ey = p.y - cy
        return sqrt(ex * ex + ey * ey)
    }

    companion object {
        /** Build a gamut triangle from the three primaries (normalised to CCW order). */
        fun triangle(red: Chromaticity, green: Chromaticity, blue: Chromaticity): GamutPolygon =
            GamutPolygon(ccw(listOf(red, green, blue)))

        /** Convenience: the gamut triangle of a [ColorSpaceRef]. */
        fun of(space: ColorSpaceRef): GamutPolygon = triangle(space.red, space.green, space.blue)

        /** 2D cross product of (b - a) and (p - a); positive when [p] is left of the edge a → b. */
        private fun cross(a: Chromaticity, b: Chromaticity, p: Chromaticity): Double =
            (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x)

        private fun ccw(pts: List<Chromaticity>): List<Chromaticity> {
            var sum = 0.0
            for (i in pts.indices) {
                val a = pts[i]; val b = pts[(i + 1) % pts.size]
                sum += a.x * b.y - b.x * a.y            // shoelace; positive ⇒ CCW
            }
            // Clip and the cross-product test take positive as inside, which only holds for CCW
            // order.
            return if (sum < 0) pts.reversed() else pts
        }

        /**
         * Sutherland–Hodgman: the part of [subject] inside the convex [clip] polygon. Empty when the
         * two are disjoint; identical to [subject]'s area when it is fully inside.
         */
        fun clip(subject: GamutPolygon, clip: GamutPolygon): GamutPolygon {
            // Subject or clip with under three points gives an empty polygon, not a partial one.
            if (subject.points.size < 3 || clip.points.size < 3) return GamutPolygon(emptyList())
            var out = subject.points
            for (i in clip.points.indices) {
                val a = clip.points[i]
                val b = clip.points[(i + 1) % clip.points.size]
                val input = out
                // Once every point is clipped away, further edges cannot bring any back.
                if (input.isEmpty()) break
                val next = ArrayList<Chromaticity>()
                for (j in input.indices) {
                    val p = input[j]
                    val q = input[(j + 1) % input.size]
                    val sp = cross(a, b, p)
                    val sq = cross(a, b, q)
                    // Points exactly on the line are kept, which is why the crossing test below
                    // uses strict signs and does not add them a second time.
                    if (sp >= 0) next.add(p)                       // p is inside (or on) this edge
                    // Edge crosses the clip line — add the intersection point.
                    if ((sp > 0 && sq < 0) || (sp < 0 && sq > 0)) {
                        // Here sp and sq have opposite signs, so the denominator is non-zero and t
                        // falls in (0, 1).
                        val t = sp / (sp - sq)
                        next.add(Chromaticity(p.x + t * (q.x - p.x), p.y + t * (q.y - p.y)))
                    }
                }
                out = next
            }
            return GamutPolygon(out)
        }

        /**
         * The region common to all of [gamuts] — the largest gamut that sits inside every one of them.
         * Empty for an empty list or when any pair of gamuts is disjoint.
         */
        fun common(gamuts: List<GamutPolygon>): GamutPolygon {
            if (gamuts.isEmpty()) return GamutPolygon(emptyList())
            // Each step clips the running intersection by the next gamut. Once it becomes empty,
            // the remaining clips are skipped. A single-element list returns that gamut unchanged.
            return gamuts.drop(1).fold(gamuts.first()) { acc, g ->
                if (acc.isEmpty()) acc else clip(acc, g)
            }
        }
    }
}
