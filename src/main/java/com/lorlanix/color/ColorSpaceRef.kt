package com.lorlanix.color

/**
 * A reference colour space: the three primaries and its white point.
 */
data class ColorSpaceRef(
    val name: String,
    val red: Chromaticity,
    val green: Chromaticity,
    val blue: Chromaticity,
    val white: Chromaticity,
) {
    /**
     * Primaries in red, green, blue order; the white point is not included.
     */
    val triangle: List<Chromaticity> get() = listOf(red, green, blue)
}
