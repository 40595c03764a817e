/*
 * Tests how processor types map to colour-correction capability, and the per-wall plan with its
 * headline that is built from those capabilities.
 */
package com.lorlanix.color

import com.lorlanix.models.ProcessorType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ProcessorColorTest {
    @Test
    fun `capability tiers and LUT sizes`() {
        // A null type refuses LUTs yet still reports a best LUT size of 33.
        val none = ProcessorColor.capabilityOf(null)
        assertEquals(CorrectionTier.UPSTREAM_ONLY, none.tier)
        assertFalse(none.acceptsLut)
        assertEquals(33, none.bestLutSize)
        assertEquals(65, ProcessorColor.capabilityOf(ProcessorType.NOVA_MX40).bestLutSize)
        assertFalse(ProcessorColor.capabilityOf(ProcessorType.BROMPTON_SQ200).acceptsLut)
    }

    @Test
    fun `plan names the weakest wall`() {
        val plan = ProcessorColor.planFor(
            listOf("Main" to ProcessorType.BROMPTON_SX40, "Side" to ProcessorType.NOVA_VX1000, "Roof" to ProcessorType.NOVA_MX40),
        )
        // Rows follow the input order and carry each type's display name.
        assertEquals(listOf("Brompton SX40", "Novastar VX1000", "Novastar MX40 Pro"), plan.rows.map { it.processorName })
        assertTrue(plan.allCorrectable)
        assertTrue(plan.anyGamutLocked)
        assertEquals("Side", plan.weakestWall)
        assertTrue(plan.headline.startsWith("2 of 3 walls can be fully corrected. Side can only be white-balanced, "))

        // A wall with no processor type makes the plan not fully correctable, and it is named as
        // the weakest wall instead of the correctable one.
        val open = ProcessorColor.planFor(listOf("Main" to ProcessorType.BROMPTON_SX40, "Loose" to null))
        assertFalse(open.allCorrectable)
        assertEquals("Loose", open.weakestWall)
        assertEquals("No walls selected.", ProcessorColor.planFor(emptyList()).headline)
    }
}
