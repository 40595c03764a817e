/*
 * Builds a two-wall project in a ProjectStore, renders it with generateSummaryPdf and parses the
 * bytes directly to check the PDF's structure: header, cross-reference table, object offsets,
 * trailer, page tree, page sizes, page text and one embedded RGB image. The inflate helper
 * decompresses Flate streams so page content and image pixels can be inspected. The regexes depend
 * on the exact layout the generator writes, with single newlines and single spaces, so a change
 * there breaks these checks before it breaks a PDF reader.
 */
package com.lorlanix.ui.exports

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.exports.pdf.generateSummaryPdf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.util.zip.Inflater
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class SummaryPdfTest {

    /**
     * Decompresses a whole zlib stream into memory and fails the test if the data runs out before
     * the stream's end marker.
     */
    private fun inflate(data: ByteArray): ByteArray {
        val inf = Inflater()
        inf.setInput(data)
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (!inf.finished()) {
            val n = inf.inflate(buf)
            // A truncated stream makes inflate return 0 while needing input, which without this
            // break would loop forever.
            if (n == 0 && inf.needsInput()) break
            out.write(buf, 0, n)
        }
        assertTrue(inf.finished(), "stream ends early")
        // Releases the inflater's native memory.
        inf.end()
        return out.toByteArray()
    }

    @Test
    fun twoWallSummaryIsAWellFormedPdf() = runBlocking {
        val store = ProjectStore()
        store.setProjectName("Stage Left")
        store.updateWalls(
            listOf(
                ScreenWall(name = "Main", widthPanels = 4, heightRows = 3),
                ScreenWall(name = "Side", widthPanels = 2, heightRows = 2, colorIndex = 1),
            ),
        )
        val text = TextMeasurer(createFontFamilyResolver(), Density(1f), LayoutDirection.Ltr)
        val pdf = assertNotNull(generateSummaryPdf(store, text, gearListByScreen = false))
        // The first export is version 1, which carries no version suffix.
        assertEquals("Stage Left_summary.pdf", pdf.fileName)

        // Latin-1 keeps one char per byte, so string indices are byte offsets.
        val s = String(pdf.bytes, Charsets.ISO_8859_1)
        assertTrue(s.startsWith("%PDF-1.4\n"))
        // The file must end with startxref, a byte offset and %%EOF; the captured number is where
        // the xref keyword should be.
        val xrefPos = assertNotNull(Regex("startxref\n(\\d+)\n%%EOF\n$").find(s)).groupValues[1].toInt()
        val head = assertNotNull(Regex("xref\n0 (\\d+)\n").find(s, xrefPos))
        // The xref table must start at exactly that offset, not merely somewhere after it.
        assertEquals(xrefPos, head.range.first)
        val size = head.groupValues[1].toInt()
        // Each entry line holds a 10-digit offset, a generation and a flag; entry 0 is the free
        // head of the list.
        val entries = s.substring(head.range.last + 1).lines().take(size)
        assertEquals("0000000000 65535 f ", entries[0])
        // Every in-use entry points at its own "N 0 obj" header; bodies run to the next object.
        val offsets = (1 until size).map { i -> entries[i].substring(0, 10).toInt() }
        offsets.forEachIndexed { i, off -> assertTrue(s.startsWith("${i + 1} 0 obj\n", off), "object ${i + 1} at $off") }
        val bodies = offsets.mapIndexed { i, off ->
            val end = (offsets.getOrNull(i + 1) ?: xrefPos) - "\nendobj\n".length
            s.substring(off + "${i + 1} 0 obj\n".length, end)
        }
        fun obj(num: Int) = bodies[num - 1]
        fun streamData(body: String): ByteArray {
            val len = assertNotNull(Regex("/Length (\\d+) >>\nstream\n").find(body))
            val start = len.range.last + 1
            // Latin-1 maps each char back to its original byte, so the binary stream data survives
            // the round trip.
            return body.substring(start, start + len.groupValues[1].toInt()).toByteArray(Charsets.ISO_8859_1)
        }
        // The trailer's /Size must match the xref count, and object 1 is the catalog.
        assertTrue(s.contains("trailer\n<< /Size $size /Root 1 0 R >>"))

        // Page tree: /Count matches the kids, and every kid is a page.
        val pages = assertNotNull(Regex("/Pages (\\d+) 0 R").find(obj(1))).groupValues[1].toInt()
        val tree = assertNotNull(Regex("/Kids \\[([^\\]]*)\\] /Count (\\d+)").find(obj(pages)))
        val kids = Regex("(\\d+) 0 R").findAll(tree.groupValues[1]).map { it.groupValues[1].toInt() }.toList()
        assertEquals(kids.size, tree.groupValues[2].toInt())
        // The trailing space after /Page skips the /Pages node, so this counts page objects only;
        // a match means no page is missing from the tree.
        assertEquals(kids.size, bodies.count { it.startsWith("<< /Type /Page ") })
        // One landscape wiring page per screen (both carry signal wiring), between the portrait
        // summary pages and the portrait gear list.
        val landscape = kids.filter { obj(it).contains("/MediaBox [0 0 792 612]") }
        // 792 × 612 points is US Letter turned sideways, at 72 points an inch.
        assertEquals(2, landscape.size)
        assertTrue(obj(kids.first()).contains("/MediaBox [0 0 612 792]"))
        assertTrue(obj(kids.last()).contains("/MediaBox [0 0 612 792]"))

        fun pageText(page: Int): String {
            // A page's text is its Flate-compressed content stream, found through /Contents.
            val contents = assertNotNull(Regex("/Contents (\\d+) 0 R").find(obj(page))).groupValues[1].toInt()
            return String(inflate(streamData(obj(contents))), Charsets.ISO_8859_1)
        }
        assertTrue(pageText(kids.first()).contains("(Stage Left) Tj"))
        assertTrue(pageText(kids.last()).contains("(GEAR LIST) Tj"))

        // An RGB image XObject inflates to exactly width × height × 3 bytes.
        val image = assertNotNull(bodies.firstOrNull { it.contains("/Subtype /Image") && it.contains("/DeviceRGB") })
        val w = assertNotNull(Regex("/Width (\\d+)").find(image)).groupValues[1].toInt()
        val h = assertNotNull(Regex("/Height (\\d+)").find(image)).groupValues[1].toInt()
        assertTrue(image.contains("/Filter /FlateDecode"))
        // Three bytes per pixel, so a 100 × 50 image would have to inflate to exactly 15 000
        // bytes.
        assertEquals(w * h * 3, inflate(streamData(image)).size)
    }
}
