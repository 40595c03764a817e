/*
 * Tests the audit that compares the signal format declared for each wall and reports the
 * differences by severity.
 */
package com.lorlanix.color

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SignalPathAuditTest {
    /**
     * The defaults describe a 10-bit, full-range, 4:4:4 RGB, Rec.709, 50 Hz path, so each test
     * changes one field to create a mismatch.
     */
    private fun path(name: String, range: QuantisationRange = QuantisationRange.FULL, chroma: ChromaSampling = ChromaSampling.RGB_444) =
        SignalPath(name, name, bitDepth = 10, range = range, chroma = chroma, colorSpace = SignalColorSpace.REC709, frameRateHz = 50)

    @Test
    fun `a levels mismatch blocks and is listed first`() {
        val r = SignalPathAudit.audit(
            listOf(path("A", chroma = ChromaSampling.YCBCR_422), path("B", range = QuantisationRange.LIMITED), path("C")),
        )
        // The range mismatch comes first as blocking, ahead of the chroma mismatch, which is
        // significant.
        assertEquals(listOf(AuditSeverity.BLOCKING, AuditSeverity.SIGNIFICANT), r.findings.map { it.severity })
        assertEquals(mapOf("Full (0–255)" to listOf("A", "C"), "Limited (16–235)" to listOf("B")), r.findings[0].walls)
        assertEquals(1, r.blockers.size)
        assertTrue(r.headline.startsWith("1 problem in the signal paths"))
    }

    @Test
    fun `matching paths are clean until one is undeclared`() {
        val same = SignalPathAudit.audit(listOf(path("A"), path("B")))
        assertTrue(same.clean)
        assertTrue(same.headline.startsWith("Every wall is being fed the same way"))
        // The two-argument SignalPath declares no format, so D counts as missing and the audit is
        // no longer clean.
        val gap = SignalPathAudit.audit(listOf(path("A"), path("B"), SignalPath("D", "D")))
        assertEquals(2, gap.pathsRecorded)
        assertEquals(listOf("D"), gap.pathsMissing)
        assertFalse(gap.clean)
    }
}
