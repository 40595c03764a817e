/*
 * Tests the batch-coherence analysis of screens on one processor. Every sample has the same green,
 * blue and white chromaticities and the same primary luminances. Only red chromaticity or white
 * luminance changes, so each test isolates one cause. The analysis runs with a parametric
 * processor's capability unless a test passes another.
 */
package com.lorlanix.color

import com.lorlanix.models.ProcessorType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BatchCoherenceTest {
    private val parametric = ProcessorColor.capabilityOf(ProcessorType.NOVA_VX1000)

    /**
     * Each sample uses its name for both of its first two fields, plus the processor ID p1 that
     * analyse passes.
     */
    private fun screen(name: String, redX: Double = 0.64, redY: Double = 0.33, whiteNits: Double = 200.0) = ScreenSample(
        name, name, "p1",
        XyYData(redX, redY, 40.0), XyYData(0.30, 0.60, 140.0), XyYData(0.15, 0.06, 15.0), XyYData(0.3127, 0.3290, whiteNits),
    )

    private fun analyse(vararg s: ScreenSample, capability: ProcessorColorCapability = parametric) =
        BatchCoherence.analyse("p1", "Proc 1", s.toList(), capability)

    @Test
    fun `identical screens are coherent and need no decision`() {
        val r = assertNotNull(analyse(screen("A"), screen("B")))
        assertEquals(Coherence.COHERENT, r.verdict)
        assertEquals(0.0, r.worstColorDeltaE)
        assertEquals(listOf(listOf("A", "B")), r.clusters)
        assertTrue(r.options.isEmpty())
        assertFalse(r.needsDecision)
        // A single screen gives null instead of a trivially coherent result.
        assertNull(analyse(screen("A")))
    }

    @Test
    fun `a shifted red makes two batches and an incoherent verdict`() {
        val r = assertNotNull(analyse(screen("A"), screen("B", redX = 0.70, redY = 0.29), screen("C")))
        assertEquals(Coherence.INCOHERENT, r.verdict)
        assertEquals("red", r.worstChannel)
        assertEquals("A" to "B", r.worstPair)
        assertEquals(listOf(listOf("A", "C"), listOf("B")), r.clusters)
        // With the parametric capability the first option is not recommended; the other capability
        // below marks all four options as recommended.
        assertEquals(listOf(false, true, true, true), r.options.map { it.recommended })
        assertTrue("agree internally, almost certainly" in r.plainSummary)
        val native = analyse(screen("A"), screen("B", redX = 0.70, redY = 0.29), capability = ProcessorColor.capabilityOf(ProcessorType.BROMPTON_SX40))
        assertEquals(listOf(true, true, true, true), native!!.options.map { it.recommended })
    }

    @Test
    fun `a brightness spread alone is marginal`() {
        val r = assertNotNull(analyse(screen("A"), screen("B", whiteNits = 180.0)))
        // White drops from 200 to 180 nits, which the analysis reports as a 10 % spread.
        assertEquals(10, r.luminanceSpreadPercent)
        assertEquals(Coherence.MARGINAL, r.verdict)
        assertTrue("Their brightness also differs by 10%." in r.plainSummary)
    }
}
