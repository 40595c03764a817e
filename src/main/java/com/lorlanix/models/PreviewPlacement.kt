package com.lorlanix.models

/**
 * The image's real extent inside the raster-shaped preview rect — where the source actually
 * lands once a [PreviewFitMode] has framed it. Negative x/y means the raster crops the frame
 * on that side; a right/bottom beyond the raster edge means it is cropped on that side too.
 */
data class PreviewPlacement(val x: Float, val y: Float, val w: Float, val h: Float) {
    /**
     * Edges are derived rather than stored, so copy() with a new x or w keeps them consistent.
     */
    val right: Float get() = x + w
    val bottom: Float get() = y + h
}
