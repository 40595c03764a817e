/*
 * Checks deriveProcessorUnits, which turns walls and ProcessorConfig cards into numbered processor
 * units and the screens each unit shows. It also checks assignmentAtom, which picks the walls that
 * must go to a processor together. A card is matched to its wall through processorGroupKey, built
 * from the subgroup, the processor group and the wall id.
 */
package com.lorlanix.models

import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ProcessorAllocationTest {
    private fun wall(redundant: Boolean = false) = ScreenWall(
        widthPanels = 4, heightRows = 2, product = ProductType.BLACK_ONYX,
        processorGroupID = UUID.randomUUID(), processorRedundancy = redundant,
    )

    @Test
    fun unitsAreNumberedAcrossGroupsWithOverridesAndBackups() {
        val a = wall()
        val b = wall(redundant = true)
        val keyA = processorGroupKey(a.subgroupID, a.processorGroupID, a.id)
        val units = deriveProcessorUnits(listOf(a, b), listOf(ProcessorConfig(keyA, 0, displayNumber = 10.0)))
        // Wall a takes one unit, and the redundant wall b takes a primary and a backup, so the
        // automatic numbers are 1, 2 and 3. The card for a's key at local index 0 shows 10 instead
        // of 1, and the later units keep 2 and 3.
        assertEquals(listOf(10.0, 2.0, 3.0), units.map { it.number })
        assertEquals(listOf(1.0, 2.0, 3.0), units.map { it.autoNumber })
        assertNull(units[1].mirrorsNumber)
        // The backup shows the number of the primary it mirrors.
        assertEquals(2.0, units[2].mirrorsNumber)
        // Unrouted walls render whole on each of their units.
        val screen = units[0].screens.single()
        assertEquals(a.id, screen.wallID)
        // Four Black Onyx panels at 144 px give 576 px wide, and two rows at 144 px give 288 px
        // tall.
        assertEquals(576, screen.pixelWidth)
        assertEquals(288, screen.pixelHeight)
        assertEquals(b.id, units[2].screens.single().wallID)
    }

    @Test
    fun lockedGroupIsAssignedAsAWhole() {
        val gid = UUID.randomUUID()
        val lead = wall().copy(processorGroupID = gid, groupUnifiedMode = true)
        val member = wall().copy(processorGroupID = gid)
        val loose = wall()
        // The lead in unified mode pulls in the member that shares its processor group. The
        // ungrouped wall forms an atom of its own.
        assertEquals(listOf(lead, member), assignmentAtom(member, listOf(lead, member, loose)))
        assertEquals(listOf(loose), assignmentAtom(loose, listOf(lead, member, loose)))
    }

    @Test
    fun aWindowListedOnTwoCardsShowsOnlyOnTheFirst() {
        val a = wall(); val b = wall(); val moved = wall()
        fun card(w: ScreenWall) =
            ProcessorConfig(processorGroupKey(w.subgroupID, w.processorGroupID, w.id), 0, includedScreens = listOf(moved.id.toString()))
        val units = deriveProcessorUnits(listOf(a, b, moved), listOf(card(a), card(b)))
        // Both cards list the moved wall, but it appears only after a on the first unit. The
        // second unit shows b alone.
        assertEquals(listOf(listOf(a.id, moved.id), listOf(b.id)), units.map { u -> u.screens.map { it.wallID } })
    }
}
