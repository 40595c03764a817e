/*
 * Builds Compose fill and stroke Paint objects, and rectangles given by origin plus size. Each
 * call returns a new Paint, so a caller can change one without affecting the others.
 */
@file:JvmName("RasterSurfaceKt")

package com.lorlanix.ui.exports.pdf

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.PathEffect

/** Side-effect-free fill [Paint] in [argb]. */
fun fillPaint(argb: Int, antiAlias: Boolean = false): Paint = Paint().apply {
    color = Color(argb)
    isAntiAlias = antiAlias
}

/** Stroke [Paint] in [argb] of [width], optionally dashed. */
fun strokePaint(
    argb: Int,
    width: Float,
    antiAlias: Boolean = false,
    dash: FloatArray? = null,
): Paint = Paint().apply {
    color = Color(argb)
    style = PaintingStyle.Stroke
    strokeWidth = width
    isAntiAlias = antiAlias
    // The dash array alternates on and off lengths in pixels, and phase 0 starts the pattern at
    // the beginning of each path.
    if (dash != null) pathEffect = PathEffect.dashPathEffect(dash, 0f)
}

/** `Rect` from origin + extent. */
fun rectXYWH(x: Float, y: Float, w: Float, h: Float): Rect = Rect(x, y, x + w, y + h)
