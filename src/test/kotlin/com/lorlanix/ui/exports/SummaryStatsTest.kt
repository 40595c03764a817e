package com.lorlanix.ui.exports

import com.lorlanix.models.PowerPhase
import com.lorlanix.models.PowerStandard
import com.lorlanix.models.ScreenWall
import org.junit.jupiter.api.Test
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SummaryStatsTest {
    // Graphite draws 320 W a panel; the default Brompton processor adds no CVT boxes.
    private val main = ScreenWall(name = "Main", widthPanels = 4, heightRows = 3) // 12 panels: 3840 W
    private val side = ScreenWall(name = "Side", widthPanels = 2, heightRows = 2, brightnessPercent = 50.0) // 4 panels at half: 640 W

    @Test
    fun unwiredThreePhaseProjectSplitsItsPowerEvenlyOverThePhases() {
        val s = computeSummaryStats(listOf(main, side), PowerStandard.USA)
        assertEquals(2, s.logicalScreenCount)
        assertEquals(4480.0, s.totalPowerWattsAdjusted)
        // 4480 W / (√3 × 208 V) = 12.435 A, rounded up to 12.44.
        assertEquals(12.44, s.totalPowerAmpsAdjusted)
        // 4480 W / 3 = 1493.3 W a phase; / 208 V = 7.18 A, rounded up to 7.2.
        val even = mapOf(PowerPhase.X to 7.2, PowerPhase.Y to 7.2, PowerPhase.Z to 7.2)
        assertEquals(even, s.phaseAmpsAdjusted)
        assertFalse(s.hasMixedVoltage)
        assertEquals(0.0, s.totalSinglePhaseAmpsAdjusted)
        assertEquals(even, s.phaseAmpsMixedAdjusted)
    }

    @Test
    fun singlePhaseScreenInAThreePhaseProjectIsCountedApart() {
        val s = computeSummaryStats(listOf(main, side.copy(screenPowerStandard = PowerStandard.USA_1P)), PowerStandard.USA)
        assertTrue(s.hasMixedVoltage)
        // 640 W / 120 V = 5.33 A, rounded up to whole amps.
        assertEquals(6.0, s.totalSinglePhaseAmpsAdjusted)
        // Only the three-phase 3840 W goes on the phases: 1280 W / 208 V = 6.1538 A each, unrounded.
        assertEquals(setOf(PowerPhase.X, PowerPhase.Y, PowerPhase.Z), s.phaseAmpsMixedAdjusted.keys)
        s.phaseAmpsMixedAdjusted.values.forEach { assertEquals(6.1538, it, 1e-4) }
    }

    @Test
    fun groupedScreensCountAsOneScreenOnlyWhenUnified() {
        val gid = UUID.randomUUID()
        fun group(unified: Boolean) = listOf(
            main.copy(processorGroupID = gid, groupUnifiedMode = unified),
            side.copy(processorGroupID = gid, groupUnifiedMode = unified),
        )
        assertEquals(1, computeSummaryStats(group(unified = true), PowerStandard.USA).logicalScreenCount)
        assertEquals(2, computeSummaryStats(group(unified = false), PowerStandard.USA).logicalScreenCount)
    }

    @Test
    fun aScreenPlacedWithItsSubgroupIsNotListedAgainWithItsProcessorGroup() {
        val gid = UUID.randomUUID()
        val inSubgroup = main.copy(processorGroupID = gid, subgroupID = UUID.randomUUID())
        val plain = side.copy(processorGroupID = gid)
        assertEquals(listOf(listOf(inSubgroup), listOf(plain)), buildSummaryGroups(listOf(inSubgroup, plain)))
    }
}
