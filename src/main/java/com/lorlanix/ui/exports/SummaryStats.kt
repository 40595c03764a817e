package com.lorlanix.ui.exports

import com.lorlanix.models.PowerPhase
import com.lorlanix.models.ProcessorGroup

/**
 * The amp and watt totals are the adjusted figures; the per-phase maps are keyed by phase and may
 * omit phases.
 */
data class SummaryStats(
    val logicalScreenCount: Int,
    val processorGroups: List<ProcessorGroup>,
    val totalProcessors: Int,
    val totalSignalPorts: Int,
    val totalPowerWattsAdjusted: Double,
    val totalPowerAmpsAdjusted: Double,
    val hasMixedVoltage: Boolean,
    val totalSinglePhaseAmpsAdjusted: Double,
    val phaseAmpsAdjusted: Map<PowerPhase, Double>,
    val phaseAmpsMixedAdjusted: Map<PowerPhase, Double>,
    val totalWeightLbs: Double,
)
