package com.lorlanix.ui.exports.pdf

/**
 * ARGB pixel buffer of [width] × [height] pixels.
 */
class RasterPixels(
    val width: Int,
    val height: Int,
    val argb: IntArray,
)
