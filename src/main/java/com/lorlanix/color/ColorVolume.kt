package com.lorlanix.color

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Builds a colour working space's gamut volume in CIELAB
 * (L* 0–100, a\*b\* $\approx$ −128..+127), two ways:
 *
 *  - [surfaceOf] — the  **outer hull**: a quad mesh over the cube's six
 *    faces, each patch coloured to match the RGB it actually represents.
 *  - [edgesOf] — the  **volume outline**: the cube's twelve edges,
 *    subdivided so they curve with the gamut. It draws nothing in the middle
 *    (no slices, no shell faces), so it reads as a wireframe skeleton of the
 *    space.
 *
 * Both space their samples along the same power curve ([perceptual]).
 * [volumeOf] is the cube's volume in CIELAB.
 */
object ColorVolume {

    /**
     * One segment of the volume's outline: the image, in CIELAB, of a piece
     * of one edge of the RGB unit cube.
     */
    data class EdgeSegment(
        val from: Lab,
        val to: Lab,
        /** Representative display colour (sRGB, 0xRRGGBB) along the segment. */
        val rgb: Int,
        /** Segment midpoint in CIELAB (used for depth sorting). */
        val centre: Lab
    )

    /** Default grid segments per face axis for [surfaceOf]. */
    const val DEFAULT_SUBDIVISIONS = 8

    /**
     * The volume's six faces as a quad [VolumePatch] list, colourised in
     * CIELAB through [matrix] referenced to [whiteRef]. Grid is
     * [subdivisions] × [subdivisions] per face (clamped to 1..32).
     * Patch colours are clamped to displayable sRGB.
     */
    fun surfaceOf(
        matrix: Mat3,
        whiteRef: XYZ,
        subdivisions: Int = DEFAULT_SUBDIVISIONS
    ): List<VolumePatch> {
        // The clamp keeps the mesh non-empty and caps it at 6·32² = 6144 patches.
        val n = subdivisions.coerceIn(1, 32)
        val patches = ArrayList<VolumePatch>()

        // Cube faces as (axis, fixed value on that axis, orientation flag)
        val faces = listOf(
            Triple(0, 0.0, false), Triple(0, 1.0, true),
            Triple(1, 0.0, true),  Triple(1, 1.0, false),
            Triple(2, 0.0, false), Triple(2, 1.0, true)
        )

        // For each face, define a (u, v) -> RGB
        for ((axis, fixed) in faces) {
            // The output holds 6·n² patches. The default n = 8 gives 384.
            for (i in 0 until n) {
                for (j in 0 until n) {
                    // Lattice cell in (u, v); corners are stepped along
                    // the perceptual curve before mapping to RGB.
                    val u0 = i.toDouble() / n; val u1 = (i + 1.0) / n
                    val v0 = j.toDouble() / n; val v1 = (j + 1.0) / n
                    // The corners go in cyclic order around the cell, so consecutive entries share
                    // an edge of the quad.
                    val quad = listOf(u0 to v0, u1 to v0, u1 to v1, u0 to v1)
                        .map { (u, v) -> rgbAt(axis, fixed, perceptual(u), perceptual(v)) }
                    val corners = quad.map { (r, g, b) -> labOf(r, g, b, matrix, whiteRef) }
                    // Patch colour = RGB at the cell centre, clamped to
                    // the displayable sRGB gamut.
                    val cu = (u0 + u1) / 2; val cv = (v0 + v1) / 2
                    // The centre is sampled at the perceptual image of the cell's midpoint in (u,
                    // v). For u between 0.5 and 0.625, that is 0.5625^2.2 ≈ 0.282, not the mean of
                    // the corner values.
                    val (cr, cg, cb) = rgbAt(axis, fixed, perceptual(cu), perceptual(cv))
                    val centre = labOf(cr, cg, cb, matrix, whiteRef)
                    patches.add(VolumePatch(corners, srgbOf(cr, cg, cb, matrix, whiteRef), centre))
                }
            }
        }
        return patches
    }

    /**
     * The volume outline: the twelve edges of the RGB unit cube, each
     * subdivided into [segments] pieces (clamped to 1..64) and mapped to
     * CIELAB through [matrix] / [whiteRef].
     *
     * Each segment carries the sRGB colour of its RGB midpoint and that
     * midpoint's position in CIELAB.
     */
    fun edgesOf(
        matrix: Mat3,
        whiteRef: XYZ,
        segments: Int = 12
    ): List<EdgeSegment> {
        val n = segments.coerceIn(1, 64)
        // Eight corners of the RGB unit cube. An edge joins two corners
        // that differ in exactly one coordinate.
        val corners = listOf(
            Triple(0.0, 0.0, 0.0), Triple(1.0, 0.0, 0.0), Triple(0.0, 1.0, 0.0),
            Triple(0.0, 0.0, 1.0), Triple(1.0, 1.0, 0.0), Triple(1.0, 0.0, 1.0),
            Triple(0.0, 1.0, 1.0), Triple(1.0, 1.0, 1.0)
        )

        // Linear interpolation between two corners
        fun at(
            a: Triple<Double, Double, Double>,
            b: Triple<Double, Double, Double>,
            t: Double
        ): Triple<Double, Double, Double> = Triple(
            a.first + (b.first - a.first) * t,
            a.second + (b.second - a.second) * t,
            a.third + (b.third - a.third) * t
        )

        val out = ArrayList<EdgeSegment>()
        for (i in corners.indices) for (j in i + 1 until corners.size) {
            val a = corners[i]; val b = corners[j]
            // Only corner pairs that differ in exactly one coordinate are cube edges. Of the 28
            // pairs, 12 pass.
            val diffs = listOf(a.first != b.first, a.second != b.second, a.third != b.third).count { it }
            if (diffs != 1) continue                  // not a cube edge
            // The output holds 12·n segments. The default n = 12 gives 144.
            for (k in 0 until n) {
                // t is spaced along the power curve, so segments crowd toward the corner at t = 0.
                // With n = 12 and k = 6, t0 = 0.5^2.2 ≈ 0.218.
                val t0 = perceptual(k.toDouble() / n)
                val t1 = perceptual((k + 1.0) / n)
                val (r0, g0, bb0) = at(a, b, t0)
                val (r1, g1, bb1) = at(a, b, t1)
                // The midpoint is taken in RGB between the curved samples, not in CIELAB. So
                // centre is generally not the average of from and to.
                val mid = Triple((r0 + r1) / 2, (g0 + g1) / 2, (bb0 + bb1) / 2)
                out.add(
                    EdgeSegment(
                        from = labOf(r0, g0, bb0, matrix, whiteRef),
                        to = labOf(r1, g1, bb1, matrix, whiteRef),
                        rgb = srgbOf(mid.first, mid.second, mid.third, matrix, whiteRef),
                        centre = labOf(mid.first, mid.second, mid.third, matrix, whiteRef)
                    )
                )
            }
        }
        return out
    }

    /**
     * The eight corners of the RGB cube mapped to CIELAB through [matrix] /
     * [whiteRef], keyed by their conventional name.
     *
     * These are the images of pure red/green/blue/cyan/magenta/yellow
     * and the black/white extremes, wherever the matrix sends them.
     */
    fun cornersOf(
        matrix: Mat3,
        whiteRef: XYZ
    ): Map<String, Lab> = mapOf(
        "Black" to labOf(0.0, 0.0, 0.0, matrix, whiteRef),
        "Red" to labOf(1.0, 0.0, 0.0, matrix, whiteRef),
        "Green" to labOf(0.0, 1.0, 0.0, matrix, whiteRef),
        "Blue" to labOf(0.0, 0.0, 1.0, matrix, whiteRef),
        "Yellow" to labOf(1.0, 1.0, 0.0, matrix, whiteRef),
        "Magenta" to labOf(1.0, 0.0, 1.0, matrix, whiteRef),
        "Cyan" to labOf(0.0, 1.0, 1.0, matrix, whiteRef),
        "White" to labOf(1.0, 1.0, 1.0, matrix, whiteRef)
    )

    /**
     * [cornersOf], but as bare points with their own representative sRGB
     * colour instead of names.
     */
    fun cornerDotsOf(
        matrix: Mat3,
        whiteRef: XYZ
    ): List<Pair<Lab, Int>> {
        val corners = listOf(
            Triple(0.0, 0.0, 0.0), Triple(1.0, 0.0, 0.0), Triple(0.0, 1.0, 0.0),
            Triple(0.0, 0.0, 1.0), Triple(1.0, 1.0, 0.0), Triple(1.0, 0.0, 1.0),
            Triple(0.0, 1.0, 1.0), Triple(1.0, 1.0, 1.0)
        )
        return corners.map { (r, g, b) ->
            labOf(r, g, b, matrix, whiteRef) to srgbOf(r, g, b, matrix, whiteRef)
        }
    }

    /**
     * The cube's volume in cubed CIELAB units (L\* units × a\* units × b\*
     * units), estimated on a [subdivisions]³ grid (clamped to 1..16).
     */
    fun volumeOf(
        matrix: Mat3,
        whiteRef: XYZ,
        subdivisions: Int = 6
    ): Double {
        // The cap keeps the cost cubic but bounded. The floor of 1 keeps the step finite.
        val n = subdivisions.coerceIn(1, 16)
        var total = 0.0
        val step = 1.0 / n
        // There are n³ cells with four labOf calls each. The default n = 6 gives 216 cells, and
        // the cap of 16 gives 4096.
        for (i in 0 until n) for (j in 0 until n) for (k in 0 until n) {
            val r0 = i * step; val g0 = j * step; val b0 = k * step
            // Cell volume in CIELAB: the parallelepiped spanned by the three
            // edges from the cell's origin corner (six times one tetrahedron)
            val c = listOf(
                labOf(r0, g0, b0, matrix, whiteRef),
                labOf(r0 + step, g0, b0, matrix, whiteRef),
                labOf(r0, g0 + step, b0, matrix, whiteRef),
                labOf(r0, g0, b0 + step, matrix, whiteRef)
            )
            // The parallelepiped spanned by the three edge vectors stands in for the curved cell,
            // so the sum is an estimate. It gets closer as n grows.
            total += tetVolume(c[0], c[1], c[2], c[3]) * 6
        }
        return total
    }

    // ---------- Internals ----------

    private fun perceptual(u: Double): Double = u.coerceIn(0.0, 1.0).pow(2.2)

    /**
     * Axis 0 fixes red, axis 1 fixes green, and any other value fixes blue. u and v fill the two
     * remaining channels in R, G, B order.
     */
    private fun rgbAt(axis: Int, fixed: Double, u: Double, v: Double): Triple<Double, Double, Double> =
        when (axis) {
            0 -> Triple(fixed, u, v)
            1 -> Triple(u, fixed, v)
            else -> Triple(u, v, fixed)
        }

    private fun labOf(r: Double, g: Double, b: Double, m: Mat3, whiteRef: XYZ): Lab {
        // The matrix takes linear RGB to XYZ. whiteRef is used only in the CIELAB conversion.
        val (x, y, z) = m.apply(r, g, b)
        return toLab(XYZ(x, y, z), whiteRef)
    }

    /**
     * The CIELAB tetrahedron volume = |((b-a)×(c-a))·(d-a)| / 6, with
     * (a\*, L\*, b\*) as the axes.
     */
    private fun tetVolume(a: Lab, b: Lab, c: Lab, d: Lab): Double {
        val ax = b.a - a.a; val ay = b.l - a.l; val az = b.b - a.b
        val bx = c.a - a.a; val by = c.l - a.l; val bz = c.b - a.b
        val cx = d.a - a.a; val cy = d.l - a.l; val cz = d.b - a.b
        // This is the scalar triple product. Putting the axes in (a*, L*, b*) order instead of
        // (L*, a*, b*) only flips its sign, and abs removes that.
        val det = ax * (by * cz - bz * cy) - ay * (bx * cz - bz * cx) + az * (bx * cy - by * cx)
        return abs(det) / 6.0
    }

    /**
     * RGB through [m] to XYZ, normalised to `whiteRef`'s Y, then encoded as
     * sRGB 0xRRGGBB.
     */
    private fun srgbOf(r: Double, g: Double, b: Double, m: Mat3, whiteRef: XYZ): Int {
        // Gamma-encodes one linear channel to 0..255
        fun enc(v: Double): Int {
            // Out-of-gamut linear values are clamped per channel here. The result is a displayable
            // colour, not an exact match.
            val c = v.coerceIn(0.0, 1.0)
            // Below 0.0031308 sRGB uses the linear segment 12.92·c; above it, the 1/2.4 power
            // curve. For example, c = 0.5 encodes to about 0.735, which becomes 188.
            val s = if (c <= 0.0031308) 12.92 * c else 1.055 * c.pow(1.0 / 2.4) - 0.055
            return (s.coerceIn(0.0, 1.0) * 255).roundToInt()
        }

        val (x, y, z) = m.apply(r, g, b)
        // Dividing by whiteRef's Y puts the reference white at Y = 1 before the sRGB matrix. A
        // whiteRef with Y of zero or less leaves XYZ unscaled, so there is no division by zero.
        val scale = if (whiteRef.y > 0.0) 1.0 / whiteRef.y else 1.0
        /** sRGB reference matrix (IEC 61966-2-1). */
        val xyzToSrgb = Mat3(
            listOf(
                listOf(3.2404542, -1.5371385, -0.4985314),
                listOf(-0.9692660, 1.8760108, 0.0415560),
                listOf(0.0556434, -0.2040259, 1.0572252)
            )
        )
        val (lr, lg, lb) = xyzToSrgb.apply(x * scale, y * scale, z * scale)
        return (enc(lr) shl 16) or (enc(lg) shl 8) or enc(lb)
    }
}
