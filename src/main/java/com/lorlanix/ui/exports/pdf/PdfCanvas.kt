/*
 * Page-layout helper over PdfDocWriter that lets callers draw with top-down coordinates and a
 * moving vertical cursor (pen). Drawing methods convert y through bY into PDF's bottom-up space
 * and wrap colour and width changes in saveState/restoreState so they don't leak into later
 * operations. Page breaks go through beginPage, which stamps the footer on the outgoing page,
 * resets the page size and puts the pen back at the margin. finish must be called last so the
 * final page also gets its footer before the document is serialized.
 */
package com.lorlanix.ui.exports.pdf

internal class PdfCanvas(
    private val projectName: String,
    private val version: Int,
    private val footerIcon: RasterPixels?,
) {
    val doc = PdfDocWriter()

    // Current page dimensions (set by beginPage).
    var pageW = 612f        // US Letter
    var pageH = 792f
    val margin = 40f
    /**
     * Vertical cursor measured from the page top; line, warningBanner and gap advance it, and
     * checkBreak compares it to the bottom margin.
     */
    var pen = 40f

    /**
     * The first page is begun here, so callers can draw immediately after construction.
     */
    init { doc.beginPage(pageW, pageH) }

    val cb: PdfPageContent get() = doc.currentPage

    val left: Float get() = margin

    val contentW: Float get() = pageW - 2 * margin

    /**
     * Converts a top-down y and height to PDF's bottom-left origin, e.g. on a 792pt page y=40,
     * h=10 gives 742.
     */
    fun bY(y: Float, h: Float = 0f): Float = pageH - y - h

    /**
     * Always returns to portrait, even when the current page is landscape.
     */
    fun newPage() = beginPage(612f, 792f)

    fun newLandscapePage() = beginPage(792f, 612f)

    private fun beginPage(w: Float, h: Float) {
        // The footer is drawn only on a page that already has drawing operations.
        if (cb.ops.isEmpty()) {
            // Current page is still blank — start the next one without drawing a footer.
            doc.beginPage(w, h)
        } else {
            // Drawn before doc.beginPage so it lands on the page being closed and reads that
            // page's count.
            drawFooter()
            doc.beginPage(w, h)
        }
        pageW = w
        pageH = h
        pen = margin
    }

    fun checkBreak(needed: Float, buffer: Float = 50f) {
        // Example: pageH 792 and pen 650 leave 102pt; needing 60 plus the 50 buffer is 110, so a
        // new page starts.
        if (remaining < needed + buffer) newPage()
    }

    val remaining: Float get() = pageH - margin - pen

    fun gap(h: Float) { pen += h }

    fun finish(): ByteArray {
        // Footers are otherwise drawn only on page changes, so the last page needs its footer
        // here.
        drawFooter()
        return doc.finish()
    }

    /**
     * Draws a rule across the content width at the current pen without advancing it.
     */
    fun hLine(gray: Float = 0.82f) {
        cb.saveState()
        cb.setStrokeColor(PdfColor.gray(gray))
        cb.setLineWidth(0.5f)
        cb.moveTo(margin, bY(pen, 0f))
        cb.lineTo(margin + contentW, bY(pen, 0f))
        cb.stroke()
        cb.restoreState()
    }

    fun fillRect(x: Float, y: Float, w: Float, h: Float, gray: Float = 0.97f, color: PdfColor? = null) {
        cb.saveState()
        // An explicit colour overrides the gray level.
        cb.setFillColor(color ?: PdfColor.gray(gray))
        cb.rectangle(x, bY(y, h), w, h)
        cb.fill()
        cb.restoreState()
    }

    fun strokeRect(x: Float, y: Float, w: Float, h: Float, gray: Float = 0.85f, thickness: Float = 0.5f) {
        cb.saveState()
        cb.setStrokeColor(PdfColor.gray(gray))
        cb.setLineWidth(thickness)
        cb.rectangle(x, bY(y, h), w, h)
        cb.stroke()
        cb.restoreState()
    }

    fun strokeRectRgb(x: Float, y: Float, w: Float, h: Float, stroke: PdfColor, thickness: Float = 0.5f) {
        cb.saveState()
        cb.setStrokeColor(stroke)
        cb.setLineWidth(thickness)
        cb.rectangle(x, bY(y, h), w, h)
        cb.stroke()
        cb.restoreState()
    }

    /** Red-outlined banner with a warning sign and the upper-cased text. */
    fun warningBanner(text: String) {
        // Box is 22pt tall; the pen then moves by 26 to leave a 4pt gap below.
        val bh = 22f
        val bx = margin; val bw = contentW
        cb.saveState()
        cb.setStrokeColor(PdfColor(0xB8, 0x2E, 0x2E))
        cb.setLineWidth(0.75f)
        cb.rectangle(bx, bY(pen, bh), bw, bh)
        cb.stroke()
        cb.restoreState()
        val warnRed = PdfColor(0xE1, 0x52, 0x52)
        label("⚠", bx + 7, pen + 5, 9f, bold = true, color = warnRed)
        label(text.uppercase(), bx + 22, pen + 6, 6f, color = warnRed)
        pen += bh + 4
    }

    fun widthPoint(text: String, pt: Float, bold: Boolean = false, mono: Boolean = false): Float =
        PdfWinAnsi.widthPoint(text, pt, PdfFont.of(bold, mono))

    /**
     * y is the text's top edge; bY(y, size) puts the baseline one font size lower.
     */
    fun label(text: String, x: Float, y: Float, size: Float, bold: Boolean = false, color: PdfColor = PdfColor.BLACK, mono: Boolean = false) {
        // PDF text origin is the baseline; convert the top-left y we use everywhere.
        cb.showText(text, x, bY(y, size), PdfFont.of(bold, mono), size, color)
    }

    fun ellipsize(text: String, maxWidth: Float, pt: Float, bold: Boolean = false): String {
        if (widthPoint(text, pt, bold) <= maxWidth) return text
        var t = text
        // Trims one character at a time until the text plus an ellipsis fits; if nothing fits it
        // returns just the ellipsis.
        while (t.isNotEmpty() && widthPoint("$t…", pt, bold) > maxWidth) t = t.dropLast(1)
        return if (t.isEmpty()) "…" else "$t…"
    }

    /**
     * Greedy word wrap on whitespace; a single word wider than maxWidth still gets its own line
     * unbroken, and blank input yields no lines.
     */
    fun wrapText(text: String, maxWidth: Float, pt: Float, bold: Boolean = false): List<String> {
        if (text.isBlank()) return emptyList()
        val words = text.trim().split(Regex("\\s+"))
        val lines = mutableListOf<String>()
        var current = ""
        for (word in words) {
            val candidate = if (current.isEmpty()) word else "$current $word"
            if (current.isEmpty() || widthPoint(candidate, pt, bold) <= maxWidth) {
                current = candidate
            } else {
                lines.add(current)
                current = word
            }
        }
        if (current.isNotEmpty()) lines.add(current)
        return lines
    }

    fun labelRight(text: String, rightEdge: Float, y: Float, pt: Float, bold: Boolean = false, color: PdfColor = PdfColor.BLACK) {
        val w = widthPoint(text, pt, bold)
        label(text, rightEdge - w, y, pt, bold, color)
    }

    fun labelCenter(text: String, y: Float, pt: Float, bold: Boolean = false, color: PdfColor = PdfColor.BLACK) {
        val w = widthPoint(text, pt, bold)
        // Centres within the content area between the margins, not the full page width.
        label(text, left + (contentW - w) / 2, y, pt, bold, color)
    }

    /**
     * Returns the line height used, size + 3, e.g. 13 for 10pt text, which is also how far the pen
     * moves.
     */
    fun line(text: String, x: Float? = null, size: Float, bold: Boolean = false, color: PdfColor = PdfColor.BLACK): Float {
        val h = size + 3f
        label(text, x ?: margin, pen, size, bold, color)
        pen += h
        return h
    }

    fun drawImage(img: RasterPixels, x: Float, y: Float, w: Float, h: Float) {
        // Adds the pixels to the document on every call, unlike the footer icon, which is cached.
        drawRegistered(doc.addImage(img.argb, img.width, img.height), x, y, w, h)
    }

    private fun drawRegistered(image: PdfImage, x: Float, y: Float, w: Float, h: Float) {
        cb.drawImage(image, x, bY(y, h), w, h)
    }

    /**
     * Footer icon registered once with the document, then reused on every page.
     */
    private var footerIconImage: PdfImage? = null

    private fun drawFooter() {
        // Footer coordinates are already in PDF bottom-up space, so bY isn't used: rule at 28pt,
        // text at 18pt.
        val lineY = 28f
        val textY = lineY - 10f
        val logoH = 14f
        cb.saveState()
        cb.setStrokeColor(PdfColor(0xDD, 0xDD, 0xDD))
        cb.setLineWidth(0.5f)
        cb.moveTo(margin, lineY)
        cb.lineTo(pageW - margin, lineY)
        cb.stroke()
        if (footerIcon != null) {
            val img = footerIconImage ?: doc.addImage(footerIcon.argb, footerIcon.width, footerIcon.height).also { footerIconImage = it }
            // Centres the 14pt icon on the 7pt text: 18 - (14 - 7) / 2 = 14.5.
            cb.drawImage(img, pageW - margin - logoH, textY - (logoH - 7f) / 2, logoH, logoH)
        }
        cb.restoreState()
        val gray = PdfColor(0x99, 0x99, 0x99)
        val vStr = if (version >= 1) " · v$version" else ""
        cb.showText("$projectName$vStr", margin, textY, PdfFont.HELVETICA, 7f, gray)
        val pageStr = "Page ${doc.pageCount}"
        val pw = PdfWinAnsi.widthPoint(pageStr, 7f, PdfFont.HELVETICA)
        // Right-aligned to the left of the icon slot, which is reserved even when there is no
        // icon.
        cb.showText(pageStr, pageW - margin - logoH - 4f - pw, textY, PdfFont.HELVETICA, 7f, gray)
    }
}
