package com.lorlanix.models

/**
 * Canvas crop bounds.
 */
data class CanvasCrop(
    val x1: Int,
    val y1: Int,
    val x2: Int,
    val y2: Int,
)
