package com.lorlanix.color

/**
 * CIE 1931 2° spectral locus: the boundary of the horseshoe, as (x, y) points traced from
 * the violet end (lower-left) around through green/yellow/red to the deep red end (lower-right).
 * Straight line between the two ends closes the purple line (non-spectral colours).
 * Sparser than [SMOOTH_LOCUS].
 */
val SPECTRAL_LOCUS: List<Chromaticity> = listOf(
    Chromaticity(0.1741, 0.0050), Chromaticity(0.1440, 0.0297), Chromaticity(0.1241, 0.0578),
    Chromaticity(0.0913, 0.1327), Chromaticity(0.0454, 0.2950), Chromaticity(0.0082, 0.5384),
    Chromaticity(0.0139, 0.7502), Chromaticity(0.0743, 0.8338), Chromaticity(0.1547, 0.8059),
    Chromaticity(0.2296, 0.7543), Chromaticity(0.3016, 0.6923), Chromaticity(0.3731, 0.6245),
    Chromaticity(0.4441, 0.5547), Chromaticity(0.5125, 0.4866), Chromaticity(0.5752, 0.4242),
    Chromaticity(0.6270, 0.3725), Chromaticity(0.6658, 0.3340), Chromaticity(0.6915, 0.3083),
    Chromaticity(0.7079, 0.2920), Chromaticity(0.7190, 0.2809), Chromaticity(0.7260, 0.2740),
    Chromaticity(0.7347, 0.2653),
)

val SPECTRAL_LOCUS_POLYGON: GamutPolygon = GamutPolygon(SPECTRAL_LOCUS)

/**
 * A visually smooth version of [SPECTRAL_LOCUS], produced by subdividing each segment of the
 * sparse polyline with a uniform Catmull-Rom spline.
 */
val SMOOTH_LOCUS: List<Chromaticity> by lazy { smoothSpectralLocus() }

val SMOOTH_LOCUS_POLYGON: GamutPolygon by lazy { GamutPolygon(SMOOTH_LOCUS) }

/**
 * Uniform Catmull-Rom subdivision of [SPECTRAL_LOCUS]: `samplesPerSegment` points per gap
 * (the top horseshoe), plus the straight purple line between the two endpoints rendered as a single
 * segment so it stays flat. With the default count (8) this gives 169 points.
 */
fun smoothSpectralLocus(samplesPerSegment: Int = 8): List<Chromaticity> {
    val p = SPECTRAL_LOCUS
    // Fewer than four points leaves no room for a p0..p3 window, so the sparse list is returned as
    // it is.
    if (p.size < 4) return p
    val out = ArrayList<Chromaticity>()
    for (i in p.indices) {
        // The last segment (index n-1 → start) is the purple line: just draw it straight.
        val isPurpleLine = i == p.lastIndex
        // Neighbours wrap around the list, so the first and last horseshoe segments take their
        // tangents from across the purple line.
        val p0 = p[(i - 1 + p.size) % p.size]
        val p1 = p[i]
        val p2 = p[(i + 1) % p.size]
        val p3 = p[(i + 2) % p.size]
        // One step gives t = 0 only, so the purple line adds just its start point and stays
        // straight.
        val steps = if (isPurpleLine) 1 else samplesPerSegment
        for (s in 0 until steps) {
            // t runs from 0 up to, but not including, 1. Each segment emits p1 and never p2, so no
            // point appears twice. With 8 steps that is 21 × 8 + 1 = 169 points.
            val t = s.toDouble() / steps
            val t2 = t * t
            val t3 = t2 * t
            fun catmullRom(a: Double, b: Double, c: Double, d: Double): Double =
                0.5 * ((2 * b) + (-a + c) * t + (2 * a - 5 * b + 4 * c - d) * t2 + (-a + 3 * b - 3 * c + d) * t3)
            out += Chromaticity(
                catmullRom(p0.x, p1.x, p2.x, p3.x),
                catmullRom(p0.y, p1.y, p2.y, p3.y),
            )
        }
    }
    return out
}

/**
 * RGBA raster of the whole CIE 1931 2° horseshoe — the colour at every (x, y), filled to the smooth
 * locus with a 2×2 supersampled edge so the bitmap carries its own anti-aliasing. CIE x is the
 * x-axis; y grows upward, so output row 0 is y = [yMax]. Points inside the smooth locus get the
 * sRGB-encoded colour (via [chromaticitySrgb]); outside it stays transparent. Coverage drives the
 * alpha rim.
 *
 * @return `RGBA` byte array, row-major, `width × height`.
 */
fun chromaticityImageRgba(
    width: Int = 256,
    height: Int = 288,
    xMax: Double = 0.80,
    yMax: Double = 0.90,
): ByteArray {
    val out = ByteArray(width * height * 4)
    val poly = SMOOTH_LOCUS_POLYGON
    // 2×2 sub-sample offsets in pixel units.
    val offs = doubleArrayOf(0.25, 0.75)
    for (py in 0 until height) {
        for (px in 0 until width) {
            var inside = 0
            var sr = 0; var sg = 0; var sb = 0
            for (oy in offs) for (ox in offs) {
                val x = (px + ox) / width * xMax
                // The row index counts downward while CIE y counts upward, so row 0 sits at yMax.
                val y = yMax - (py + oy) / height * yMax
                // A zero tolerance skips the edge-distance scan and leaves only the ray cast,
                // which matters because it runs four times per pixel.
                if (poly.contains(Chromaticity(x, y), 0.0)) {
                    inside++
                    val rgb = chromaticitySrgb(x, y)
                    sr += (rgb shr 16) and 0xFF
                    sg += (rgb shr 8) and 0xFF
                    sb += rgb and 0xFF
                }
            }
            val i = (py * width + px) * 4
            if (inside > 0) {
                // Colour averages only the covered sub-samples, so edge pixels are not darkened by
                // the transparent ones.
                out[i] = (sr / inside).toByte()
                out[i + 1] = (sg / inside).toByte()
                out[i + 2] = (sb / inside).toByte()
                // Alpha is proportional to the share of covered sub-samples, 0, 1, 2, 3 or 4 of 4.
                // For example, 3 of 4 gives 191.
                out[i + 3] = (255 * inside / 4).toByte()
            } // else transparent
        }
    }
    return out
}

/**
 * Fraction (0..1) of [reference]'s area that [available] covers. 1.0 means fully covered.
 */
fun coverageOf(reference: GamutPolygon, available: GamutPolygon): Double {
    val refArea = reference.area
    // A degenerate reference would divide by near zero, so it is reported as no coverage.
    if (refArea < 1e-12) return 0.0
    // Clamping absorbs floating-point overshoot from clipping.
    return (GamutPolygon.clip(reference, available).area / refArea).coerceIn(0.0, 1.0)
}

/**
 * The first [Standards] gamut (in list order) that is fully contained by [available]
 * within a small chromaticity tolerance, or `null` if none fits completely.
 */
fun largestFullyCovered(available: GamutPolygon): ColorSpaceRef? =
    Standards.all.firstOrNull { space ->
        val poly = GamutPolygon.of(space)
        // The tolerance lets primaries that lie exactly on the available gamut's edge still count
        // as covered.
        poly.points.all { available.contains(it, tolerance = 1e-6) }
    }
