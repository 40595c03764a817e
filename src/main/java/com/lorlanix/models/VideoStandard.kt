/*
 * Holds one video format's pixel size, frame rate and optional standard name, and derives its
 * pixel throughput and reduced aspect ratio.
 */
package com.lorlanix.models

import kotlinx.serialization.Serializable

@Serializable
data class VideoStandard(
    val label: String,
    val width: Int,
    val height: Int,
    val fps: Int,
    val smpte: String? = null,
) {
    val megapixelsPerSecond: Double
        get() = (width.toLong() * height.toLong() * fps.toLong()) / 1_000_000.0

    val aspectLabel: String
        get() {
            val g = gcd(width, height)
            // Dividing by the GCD reduces the ratio: 1920×1080 has gcd 120, giving "16:9".
            return "${width / g}:${height / g}"
        }

    private fun gcd(a: Int, b: Int): Int {
        var x = a
        var y = b
        while (y != 0) { val t = y; y = x % y; x = t }
        return x
    }
}
