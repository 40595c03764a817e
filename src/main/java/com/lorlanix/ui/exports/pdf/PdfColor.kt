/*
 * RGB colour with 0–255 integer channels, converted to PDF 0–1 fractions on demand.
 */
package com.lorlanix.ui.exports.pdf

class PdfColor(val red: Int, val green: Int, val blue: Int) {

    /** RGB components formatted as PDF 0–1 fractions. */
    val r get() = fmt(red / 255f)

    val g get() = fmt(green / 255f)

    val b get() = fmt(blue / 255f)

    companion object {
        fun gray(g: Float): PdfColor {
            // Truncates then clamps, e.g. 0.82 gives 209 and values outside 0–1 become 0 or 255.
            val v = (g * 255).toInt().coerceIn(0, 255)
            return PdfColor(v, v, v)
        }

        // Unpacks 0xRRGGBB, e.g. 0x123456 gives 0x12, 0x34, 0x56; bits above the low 24 are
        // ignored.
        fun rgb(rgb: Int) = PdfColor(
            (rgb shr 16) and 0xFF,
            (rgb shr 8) and 0xFF,
            rgb and 0xFF,
        )

        val BLACK = PdfColor(0, 0, 0)
        val WHITE = PdfColor(255, 255, 255)
        val GRAY = PdfColor(128, 128, 128)
        val DARK_GRAY = PdfColor(64, 64, 64)
    }
}
