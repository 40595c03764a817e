package com.lorlanix.ui.exports.pdf

import java.util.zip.Deflater
import kotlin.math.roundToLong

/**
 * Raw low-level PDF document model. Builds a PDF as an object graph serialised against
 * a single xref table: image XObjects and font resources are declared once and
 * referenced by object number from every page that uses them, and content streams are
 * FlateDecode-compressed via the platform's DEFLATE primitive ([zlibDeflate]).
 */
internal class PdfDocWriter {

    /**
     * Slots from reserve() hold an empty body until finish() overwrites them, so every object
     * number stays equal to its index + 1.
     */
    private val objects = mutableListOf<ByteArray>() // 1-based object number = index + 1
    private val pageObjNums = mutableListOf<Int>()
    /**
     * Indexed by PdfFont ordinal; -1 means that font's dictionary object has not been added yet.
     */
    private val fontObjNums = IntArray(PdfFont.entries.size) { -1 }
    private var page: PdfPageContent? = null
    private val catalogNum: Int

    private val pagesNum: Int

    init {
        // Reserve Catalog + Pages up front so the catalog dict can reference the page-tree
        // object without a forward reference problem (objects are written in number order).
        catalogNum = reserve()
        pagesNum = reserve()
    }

    private fun reserve(): Int { objects.add(ByteArray(0)); return objects.size }

    private fun set(num: Int, body: ByteArray) { objects[num - 1] = body }

    private fun add(body: ByteArray): Int { objects.add(body); return objects.size }

    /** The shared resource name (`/F1`) for a base-14 font, creating its dictionary object once. */
    internal fun fontName(font: PdfFont): String {
        if (fontObjNums[font.ordinal] < 0) {
            fontObjNums[font.ordinal] = add(
                ascii("<< /Type /Font /Subtype /Type1 /BaseFont /${font.baseFont} /Encoding /WinAnsiEncoding >>"),
            )
        }
        // The name comes from the ordinal, e.g. HELVETICA_BOLD -> F2, and endPage builds the same
        // name when it writes the page's /Font entries.
        return "F${font.ordinal + 1}"
    }

    /** Embeds [argb] (width*height) as a FlateDecode RGB image XObject, plus an alpha soft mask
     *  only when any pixel is translucent. */
    fun addImage(argb: IntArray, width: Int, height: Int): PdfImage {
        val n = width * height
        val rgb = ByteArray(n * 3)
        var alpha: ByteArray? = null
        for (i in 0 until n) {
            val p = argb[i]
            val a = (p ushr 24) and 0xFF
            // toByte keeps only the low 8 bits, so shifting without a mask is enough to pick each
            // channel.
            rgb[i * 3] = (p shr 16).toByte()
            rgb[i * 3 + 1] = (p shr 8).toByte()
            rgb[i * 3 + 2] = p.toByte()
            if (a != 0xFF) {
                // The mask is allocated at the first translucent pixel and pre-filled with 0xFF,
                // so earlier pixels stay fully opaque.
                if (alpha == null) alpha = ByteArray(n) { -1 }
                alpha!![i] = a.toByte()
            }
        }
        // The soft mask is added before the RGB image so its object number is known when /SMask is
        // written into the image dictionary.
        val smaskRef = alpha?.let { a ->
            val z = zlibDeflate(a)
            add(stream("<< /Type /XObject /Subtype /Image /Width $width /Height $height " +
                    "/ColorSpace /DeviceGray /BitsPerComponent 8 /Filter /FlateDecode /Length ${z.size} >>", z))
        }
        val z = zlibDeflate(rgb)
        val smask = smaskRef?.let { " /SMask $it 0 R" }.orEmpty()
        val num = add(stream("<< /Type /XObject /Subtype /Image /Width $width /Height $height " +
                "/ColorSpace /DeviceRGB /BitsPerComponent 8$smask /Filter /FlateDecode /Length ${z.size} >>", z))
        return PdfImage(num, width, height)
    }

    /** Starts a new page; finishes (flushes) any open one first. */
    fun beginPage(w: Float, h: Float): PdfPageContent {
        endPage()
        return PdfPageContent(this, w, h).also { page = it }
    }

    val currentPage: PdfPageContent
        get() = page ?: error("no page")

    val pageCount: Int
        get() = pageObjNums.size + (if (page != null) 1 else 0)

    /** Flushes the open page: compresses its content stream and emits the Page object. */
    fun endPage() {
        val p = page ?: return
        // The page is cleared before flushing, so a second endPage call returns at once and never
        // emits the page twice.
        page = null
        val z = zlibDeflate(ascii(p.ops.toString()))
        val contentsRef = add(stream("<< /Filter /FlateDecode /Length ${z.size} >>", z))
        // showText calls fontName before recording a font, so every used font already has an
        // object number here.
        val fonts = p.usedFonts.joinToString(" ") { "/F${it.ordinal + 1} ${fontObjNums[it.ordinal]} 0 R" }
        // The XObject name is built from the object number, which matches the /ImN name that
        // drawImage writes into the content stream.
        val xobjs = p.usedImages.joinToString(" ") { "/Im${it.objNum} ${it.objNum} 0 R" }
        val resources = buildString {
            append("<< /ProcSet [/PDF /Text /ImageB /ImageC]")
            if (fonts.isNotEmpty()) append(" /Font << $fonts >>")
            if (xobjs.isNotEmpty()) append(" /XObject << $xobjs >>")
            append(" >>")
        }
        pageObjNums.add(
            add(ascii("<< /Type /Page /Parent $pagesNum 0 R /MediaBox [0 0 ${fmt(p.width)} ${fmt(p.height)}] " +
                "/Resources $resources /Contents $contentsRef 0 R >>")),
        )
    }

    /** Closes the document and returns the finished PDF bytes. */
    fun finish(): ByteArray {
        endPage()
        set(pagesNum, ascii("<< /Type /Pages /Kids [${pageObjNums.joinToString(" ") { "$it 0 R" }}] /Count ${pageObjNums.size} >>"))
        set(catalogNum, ascii("<< /Type /Catalog /Pages $pagesNum 0 R >>"))

        val out = ByteSink()
        out.write(ascii("%PDF-1.4\n"))
        // A comment line of high bytes marks the file as binary, so tools do not rewrite its line
        // endings.
        out.write(byteArrayOf('%'.code.toByte(), 0xE2.toByte(), 0xE3.toByte(), 0xCF.toByte(), 0xD3.toByte(), '\n'.code.toByte())) // binary marker
        // These are byte offsets of each "N 0 obj" header, which the xref table needs to locate
        // each object.
        val offsets = IntArray(objects.size)
        objects.forEachIndexed { i, body ->
            offsets[i] = out.size
            out.write(ascii("${i + 1} 0 obj\n"))
            out.write(body)
            out.write(ascii("\nendobj\n"))
        }
        val xrefPos = out.size
        val sb = StringBuilder()
        // Entry 0 is the required free-list head, so both the subsection count and /Size are
        // objects.size + 1.
        sb.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Each entry is exactly 20 bytes: a 10-digit offset, a space, a 5-digit generation, a
        // space, "n", a space and a newline.
        for (off in offsets) sb.append(off.toString().padStart(10, '0')).append(" 00000 n \n")
        sb.append("trailer\n<< /Size ${objects.size + 1} /Root $catalogNum 0 R >>\nstartxref\n$xrefPos\n%%EOF\n")
        out.write(ascii(sb.toString()))
        return out.toByteArray()
    }

    private fun stream(dict: String, data: ByteArray): ByteArray {
        val s = ByteSink()
        s.write(ascii(dict)); s.write(ascii("\nstream\n")); s.write(data); s.write(ascii("\nendstream"))
        return s.toByteArray()
    }
}

/** Decimal for a PDF number rounded to at most four fraction digits, avoiding scientific notation. */
internal fun fmt(v: Float): String {
    // PDF has no syntax for NaN or infinity, so these values are written as 0.
    if (v.isNaN() || v.isInfinite()) return "0"
    // Rounding is done on the absolute value in ten-thousandths, e.g. 2.71828 -> 27183 -> whole 2,
    // frac 7183.
    val scaled = (kotlin.math.abs(v.toDouble()) * 10000.0).roundToLong()
    val whole = scaled / 10000
    val frac = (scaled % 10000).toInt()
    // A value that rounds to zero stays unsigned, so tiny negatives never print as "-0".
    val neg = v < 0f && scaled != 0L
    return if (frac == 0) {
        if (neg) "-$whole" else "$whole"
    } else {
        // Leading zeros are restored before trailing zeros are trimmed, e.g. 0.05 -> 500 -> "0500"
        // -> "05", giving "0.05".
        val f = frac.toString().padStart(4, '0').trimEnd('0')
        (if (neg) "-" else "") + "$whole.$f"
    }
}

/** Latin-1 byte encoding for PDF literal strings / dictionaries. */
private fun ascii(s: String): ByteArray = ByteArray(s.length) { s[it].code.toByte() }

/** zlib-wrapped DEFLATE of [data] (RFC 1950 header and Adler-32 trailer), as /FlateDecode expects. */
internal fun zlibDeflate(data: ByteArray): ByteArray {
    val deflater = Deflater(Deflater.DEFAULT_COMPRESSION)
    deflater.setInput(data)
    deflater.finish()
    val out = ByteSink(data.size / 2 + 64)
    val buf = ByteArray(8192)
    while (!deflater.finished()) {
        val n = deflater.deflate(buf)
        out.write(buf.copyOf(n))
    }
    deflater.end()
    return out.toByteArray()
}
