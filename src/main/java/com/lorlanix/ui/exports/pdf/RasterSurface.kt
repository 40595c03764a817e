package com.lorlanix.ui.exports.pdf

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp

/**
 * An offscreen software raster surface with an [ImageBitmap]-backed canvas, drawing through
 * Compose's Canvas.
 *
 * Coordinates follow the standard screen convention: origin top-left, x right, y down.
 */
class RasterSurface(
    val width: Int,
    val height: Int,
    private val text: TextMeasurer,
) {
    /**
     * Width and height are clamped to at least 1 because a bitmap cannot be zero-sized, so a 0×0
     * surface still gets a 1×1 backing store.
     */
    val bitmap: ImageBitmap = ImageBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1))
    val canvas: Canvas = Canvas(bitmap)
    private val drawScope = CanvasDrawScope()

    // px == dp here: the surface is pure software at a fixed resolution with no device scaling.
    private val density: Density = Density(density = 1f, fontScale = 1f)

    fun clear(argb: Int) {
        val p = Paint().apply {
            color = Color(argb)
            // Src blend mode overwrites pixels, alpha included, so clearing to a translucent or
            // transparent colour replaces old content instead of compositing over it.
            blendMode = BlendMode.Src
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), p)
    }

    /**
     * Text is laid out as a single unwrapped line so the width and first baseline describe the
     * whole string on one line.
     */
    private fun layout(s: String, px: Float, bold: Boolean): TextLayoutResult {
        val style = TextStyle(
            fontSize = px.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            fontFamily = FontFamily.SansSerif,
        )
        return text.measure(
            text = s,
            style = style,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
            layoutDirection = LayoutDirection.Ltr,
            density = density,
        )
    }

    /** Natural advance width of [s] at [px]. */
    fun measureTextWidth(s: String, px: Float, bold: Boolean = false): Float =
        if (s.isEmpty()) 0f else layout(s, px, bold).multiParagraph.getLineWidth(0)

    /**
     * Draw [s] with its alphabetic baseline at ([x], [baselineY]) in surface pixels.
     */
    fun drawString(s: String, x: Float, baselineY: Float, px: Float, argb: Int, bold: Boolean = false) {
        // Empty strings are skipped because they have nothing to draw.
        if (s.isEmpty()) return
        val l = layout(s, px, bold)
        // The draw scope is given this surface's canvas and the fixed density, so text lands in
        // surface pixels and matches measureTextWidth.
        drawScope.draw(density, LayoutDirection.Ltr, canvas, Size(width.toFloat(), height.toFloat())) {
            // Aim the layout's own baseline (first line baseline) at [baselineY].
            drawText(
                textLayoutResult = l,
                color = Color(argb),
                topLeft = Offset(x, baselineY - l.firstBaseline),
            )
        }
    }

    /** Snapshot the surface as tightly packed `0xAARRGGBB` pixels. */
    fun pixels(): RasterPixels {
        // Buffer size comes from the declared width and height, not the clamped bitmap size; a
        // 0-width surface yields an empty array.
        val buf = IntArray(width * height)
        bitmap.readPixels(buffer = buf, startX = 0, startY = 0, width = width, height = height)
        return RasterPixels(width, height, buf)
    }
}
