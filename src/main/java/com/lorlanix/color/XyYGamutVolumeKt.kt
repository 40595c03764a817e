/*
 * Two independent display helpers share no state. logLuminancePosition places a luminance on a 0–1
 * log10 scale between a floor and a ceiling. chromaticitySrgb turns a CIE xy chromaticity into a
 * packed 0xRRGGBB sRGB colour, clipped and scaled to full brightness.
 */
@file:JvmName("XyYGamutVolumeKt")

package com.lorlanix.color

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

fun logLuminancePosition(nits: Double, floorNits: Double, ceilingNits: Double): Double {
    if (nits <= floorNits) return 0.0
    val lo = kotlin.math.log10(floorNits.coerceAtLeast(1e-6))
    // Example: floor 1, ceiling 100 and nits 10 give lo 0 and hi 2, so the result is 0.5.
    val hi = kotlin.math.log10(ceilingNits.coerceAtLeast(floorNits * 10))
    return ((kotlin.math.log10(nits) - lo) / (hi - lo)).coerceIn(0.0, 1.0)
}

fun chromaticitySrgb(x: Double, y: Double): Int {
    if (y <= 1e-6) return 0
    val xyz = XyY(x, y, 1.0).toXYZ()
    val (r0, g0, b0) = XYZ_TO_SRGB_CHROM.apply(xyz.x, xyz.y, xyz.z)
    // Negative (out-of-sRGB) channels are clipped to zero, then the colour
    // is normalized so its brightest channel is full scale.
    val r = r0.coerceAtLeast(0.0)
    val g = g0.coerceAtLeast(0.0)
    val b = b0.coerceAtLeast(0.0)
    val peak = maxOf(r, g, b)
    if (peak <= 1e-9) return 0
    return (encodeSrgbChrom(peak, r) shl 16) or
        (encodeSrgbChrom(peak, g) shl 8) or
        encodeSrgbChrom(peak, b)
}

private val XYZ_TO_SRGB_CHROM = Mat3(listOf(
    listOf(3.2404542, -1.5371385, -0.4985314),
    listOf(-0.9692660, 1.8760108, 0.0415560),
    listOf(0.0556434, -0.2040259, 1.0572252),
))

/**
 * Dividing by peak makes the brightest channel encode as 255; e.g. v 0.5 with peak 1 encodes to
 * about 188.
 */
private fun encodeSrgbChrom(peak: Double, v: Double): Int {
    val c = (v / peak).coerceIn(0.0, 1.0)
    val enc = if (c <= 0.0031308) 12.92 * c else 1.055 * Math.pow(c, 1.0 / 2.4) - 0.055
    return (enc.coerceIn(0.0, 1.0) * 255).roundToInt()
}
