package com.lorlanix.ui.exports.pdf

/** Content-stream builder for the currently open page. Geometry is emitted directly in PDF
 *  user space (origin bottom-left, y up). */
internal class PdfPageContent(private val doc: PdfDocWriter, val width: Float, val height: Float) {
    internal val ops = StringBuilder()
    internal val usedFonts = LinkedHashSet<PdfFont>()
    internal val usedImages = LinkedHashSet<PdfImage>()

    private fun op(s: String) { ops.append(s).append('\n') }

    fun saveState() = op("q")
    fun restoreState() = op("Q")
    fun setLineWidth(w: Float) = op("${fmt(w)} w")
    fun setStrokeColor(c: PdfColor) = op("${c.r} ${c.g} ${c.b} RG")
    fun setFillColor(c: PdfColor) = op("${c.r} ${c.g} ${c.b} rg")
    fun moveTo(x: Float, y: Float) = op("${fmt(x)} ${fmt(y)} m")
    fun lineTo(x: Float, y: Float) = op("${fmt(x)} ${fmt(y)} l")
    fun curveTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) =
        op("${fmt(x1)} ${fmt(y1)} ${fmt(x2)} ${fmt(y2)} ${fmt(x3)} ${fmt(y3)} c")
    fun rectangle(x: Float, y: Float, w: Float, h: Float) = op("${fmt(x)} ${fmt(y)} ${fmt(w)} ${fmt(h)} re")
    fun stroke() = op("S")
    fun fill() = op("f")
    fun clip() = op("W")
    fun newPath() = op("n")

    /** Approximates a circle with four Bezier quadrants. */
    fun circle(x: Float, y: Float, r: Float) {
        // This is the standard control-point distance for a quarter-circle cubic Bezier, scaled by
        // r.
        val k = 0.5523f // 4*(sqrt(2)-1)/3
        moveTo(x + r, y); curveTo(x + r, y + r * k, x + r * k, y + r, x, y + r)
        curveTo(x - r * k, y + r, x - r, y + r * k, x - r, y)
        curveTo(x - r, y - r * k, x - r * k, y - r, x, y - r)
        curveTo(x + r * k, y - r, x + r, y - r * k, x + r, y)
    }

    /** Draws WinAnsi-encoded [text] at (x, y) in [font] at [size] points. */
    fun showText(text: String, x: Float, y: Float, font: PdfFont, size: Float, color: PdfColor) {
        val name = doc.fontName(font)
        // Recording the font makes endPage list it in this page's /Font resources.
        usedFonts.add(font)
        val bytes = PdfWinAnsi.encode(text)
        val lit = StringBuilder("(")
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            // Parentheses and backslashes are escaped to keep the literal string balanced, and
            // bytes outside printable ASCII become three-digit octal escapes, e.g. 0xE9 -> \351.
            when {
                v == 0x28 || v == 0x29 || v == 0x5C -> lit.append('\\').append(v.toChar())
                v in 0x20..0x7E -> lit.append(v.toChar())
                else -> lit.append('\\').append(v.toString(8).padStart(3, '0'))
            }
        }
        lit.append(')')
        // The q/Q pair keeps the fill colour from leaking into later drawing, and Tm places the
        // text absolutely at (x, y).
        op("q BT /$name ${fmt(size)} Tf ${color.r} ${color.g} ${color.b} rg " +
            "1 0 0 1 ${fmt(x)} ${fmt(y)} Tm $lit Tj ET Q")
    }

    /** Draws a deduplicated image XObject scaled to (w, h) with its bottom-left corner at (x, y). */
    fun drawImage(image: PdfImage, x: Float, y: Float, w: Float, h: Float) {
        // Recording the image makes endPage list it in this page's /XObject resources.
        usedImages.add(image)
        // An image XObject fills the unit square, so this cm scales it to w by h and moves it to
        // (x, y).
        op("q ${fmt(w)} 0 0 ${fmt(h)} ${fmt(x)} ${fmt(y)} cm /Im${image.objNum} Do Q")
    }
}
