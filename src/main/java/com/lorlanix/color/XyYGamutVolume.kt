package com.lorlanix.color

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Shape of a colour space's maximum-brightness boundary over CIE 1931 xy:
 * for each in-gamut chromaticity, the luminance reached when the brightest
 * linear RGB channel is at 1.0.
 */
object XyYGamutVolume {

    /** Default sampling density along each axis of the boundary's barycentric
     *  grid; total cells scale with its square. */
    const val DEFAULT_GRID = 8

    /**
     * Luminance (Y) of chromaticity (x, y) scaled so its largest linear RGB
     * channel is exactly 1.0. Returns null when y is near zero, when the
     * chromaticity lies outside the gamut (a channel is negative), or when
     * the brightest channel is too small to scale by.
     */
    fun peakNitsAt(
        matrix: Mat3,
        inverse: Mat3,
        x: Double,
        y: Double,
    ): Double? {
        if (y <= 1e-9) return null
        val normalized = XyY(x, y, 1.0).toXYZ()
        val (r0, g0, b0) = inverse.apply(normalized.x, normalized.y, normalized.z)
        // The small tolerance keeps points lying exactly on a gamut edge, where rounding can make
        // a channel slightly negative.
        if (r0 < -1e-9 || g0 < -1e-9 || b0 < -1e-9) return null
        val peak = maxOf(r0, g0, b0)
        if (peak <= 1e-12) return null
        // One full-brightness direction along this chromaticity, scaled so
        // its largest channel is exactly 1.0, measured directly with the
        // forward working-space matrix.
        val scale = 1.0 / peak
        // Scaling by 1/peak puts the brightest channel at exactly 1.0 and keeps the channel
        // ratios, so the chromaticity is unchanged.
        val (dirR, dirG, dirB) = Triple(r0 * scale, g0 * scale, b0 * scale)
        // Only the Y row of the forward matrix is kept; for example, a chromaticity whose
        // direction is (1, 0.5, 0.2) reports the Y of that RGB triple.
        return matrix.apply(dirR, dirG, dirB).second
    }

    /**
     * Boundary sampled over a barycentric grid spanning the red, green and
     * blue primaries. Each cell becomes a quad (a, b, d, c), or a triangle
     * (a, b, c) where the fourth corner falls outside the triangle; cells
     * missing any of a, b or c are skipped.
     */
    fun ceiling(space: ColorSpaceRef, matrix: Mat3, grid: Int = DEFAULT_GRID): List<CeilingQuad> {
        val inverse = matrix.inverse() ?: return emptyList()
        // Clamping bounds the cell count: at most 1176 cells at 48, and never a grid too coarse to
        // form a cell.
        val n = grid.coerceIn(2, 48)

        fun pointAt(u: Double, v: Double): CeilingPoint? {
            val w = 1.0 - u - v
            // Outside the barycentric triangle the weights no longer sum inside it, so such
            // corners yield null rather than an extrapolated chromaticity.
            if (w < -1e-9) return null
            val x = u * space.red.x + v * space.green.x + w * space.blue.x
            val y = u * space.red.y + v * space.green.y + w * space.blue.y
            val nits = peakNitsAt(matrix, inverse, x, y) ?: return null
            return CeilingPoint(x, y, nits, srgbAt(matrix, inverse, x, y))
        }

        val quads = mutableListOf<CeilingQuad>()
        // j runs only to n-1-i, so the cells cover the triangle u+v ≤ 1; with n = 8 that is 36
        // cells.
        for (i in 0 until n) for (j in 0..(n - 1 - i)) {
            val u0 = i.toDouble() / n
            val u1 = (i + 1.0) / n
            val v0 = j.toDouble() / n
            val v1 = (j + 1.0) / n
            val a = pointAt(u0, v0) ?: continue
            val b = pointAt(u1, v0) ?: continue
            val c = pointAt(u0, v1) ?: continue
            // d is at (u1, v1) and may fall outside the triangle along the diagonal; then the cell
            // becomes a triangle instead of being skipped.
            val d = pointAt(u1, v1)
            quads += if (d != null) {
                // The order a, b, d, c walks the cell's perimeter, so the corners form a
                // non-self-intersecting quad.
                CeilingQuad(listOf(a, b, d, c))
            } else {
                CeilingQuad(listOf(a, b, c))
            }
        }
        return quads
    }

    /**
     * Vertical strips along each edge of the primaries' triangle, running
     * from the ceiling boundary given by [peakNitsAt] down to [floorNits].
     * Each strip is ordered (top a → top b → floor b → floor a).
     */
    fun walls(space: ColorSpaceRef, matrix: Mat3, floorNits: Double, grid: Int = DEFAULT_GRID): List<List<CeilingPoint>> {
        val inverse = matrix.inverse() ?: return emptyList()
        val n = grid.coerceIn(2, 48)
        val corners = listOf(space.red, space.green, space.blue)

        fun pointAt(from: Chromaticity, to: Chromaticity, t: Double): CeilingPoint? {
            val x = from.x + (to.x - from.x) * t
            val y = from.y + (to.y - from.y) * t
            val nits = peakNitsAt(matrix, inverse, x, y) ?: return null
            return CeilingPoint(x, y, nits, srgbAt(matrix, inverse, x, y))
        }

        val out = mutableListOf<List<CeilingPoint>>()
        for (edge in corners.indices) {
            val from = corners[edge]
            // The modulo wraps the last edge from blue back to red, closing the triangle.
            val to = corners[(edge + 1) % corners.size]
            for (i in 0 until n) {
                val t0 = i.toDouble() / n
                val t1 = (i + 1.0) / n
                val a = pointAt(from, to, t0) ?: continue
                val b = pointAt(from, to, t1) ?: continue
                // The floor corners reuse the top samples' chromaticity and colour and only change
                // nits, so each strip stays vertical.
                out += listOf(a, b, b.copy(nits = floorNits), a.copy(nits = floorNits))
            }
        }
        return out
    }

    /** Boundary samples at each primary's and the white point's chromaticity,
     *  keyed by name; entries without a peak are left out. */
    fun primaryPeaks(space: ColorSpaceRef, matrix: Mat3): Map<String, CeilingPoint> {
        val inverse = matrix.inverse() ?: return emptyMap()
        fun at(name: String, c: Chromaticity): Pair<String, CeilingPoint>? {
            val nits = peakNitsAt(matrix, inverse, c.x, c.y) ?: return null
            return name to CeilingPoint(c.x, c.y, nits, srgbAt(matrix, inverse, c.x, c.y))
        }
        return listOfNotNull(
            at("Red", space.red),
            at("Green", space.green),
            at("Blue", space.blue),
            at("White", space.white),
        ).toMap()
    }

    /**
     * Packed 0xRRGGBB display colour of the boundary sample at [x],[y]: the
     * chromaticity scaled to its largest channel, normalized by the working
     * space's white luminance, converted to sRGB and gamma-encoded.
     */
    private fun srgbAt(matrix: Mat3, inverse: Mat3, x: Double, y: Double): Int {
        val normalized = XyY(x, y, 1.0).toXYZ()
        val (r0, g0, b0) = inverse.apply(normalized.x, normalized.y, normalized.z)
        // The clamp avoids dividing by zero or a negative peak for chromaticities outside the
        // gamut.
        val peak = maxOf(r0, g0, b0).coerceAtLeast(1e-9)
        val (r, g, b) = Triple(r0 / peak, g0 / peak, b0 / peak)
        val xyz = matrix.apply(r, g, b)
        // Dividing by the white luminance maps the space's white to Y = 1, so the brightest sample
        // does not clip in sRGB.
        val white = matrix.apply(1.0, 1.0, 1.0).second.coerceAtLeast(1e-9)
        val lin = XYZ_TO_SRGB.apply(xyz.first / white, xyz.second / white, xyz.third / white)
        val rr = encode(lin.first)
        val gg = encode(lin.second)
        val bb = encode(lin.third)
        return (rr shl 16) or (gg shl 8) or bb
    }

    // XYZ (D65) → linear sRGB matrix.
    private val XYZ_TO_SRGB = Mat3(listOf(
        listOf(3.2404542, -1.5371385, -0.4985314),
        listOf(-0.9692660, 1.8760108, 0.0415560),
        listOf(0.0556434, -0.2040259, 1.0572252),
    ))

    private fun encode(v: Double): Int {
        val c = v.coerceIn(0.0, 1.0)
        // This is the piecewise sRGB transfer curve: linear below 0.0031308, and a 1/2.4 power
        // above it.
        val enc = if (c <= 0.0031308) 12.92 * c else 1.055 * Math.pow(c, 1.0 / 2.4) - 0.055
        return (enc.coerceIn(0.0, 1.0) * 255).roundToInt()
    }
}
