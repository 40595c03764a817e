/*
 * Computes the Project Summary figures from a list of walls: logical screen count, processor
 * groups and processor count, signal ports, power totals, per-phase amps and weight.
 * computeSummaryStats builds the processor groups once and passes them to both the processor and
 * port totals. Total adjusted watts feed the total amps and, for non-three-phase projects, the
 * X-phase amps; the per-phase amps then pass through the mixed-voltage step. That step returns
 * them unchanged unless walls mix single- and three-phase standards. Each wall's own
 * screenPowerStandard is used when set, otherwise the project standard.
 */
package com.lorlanix.ui.exports

import com.lorlanix.models.PowerPhase
import com.lorlanix.models.PowerStandard
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProcessorPool
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.ceiledTo
import com.lorlanix.models.deriveProcessorUnits
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Result of computeSummaryStats; for projects that are not three-phase, the Y and Z entries of
 * phaseAmpsAdjusted are always 0.0.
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

/**
 * The Project Summary stats — processor count, port totals, and
 * power-phase loading.
 */

fun computeSummaryStats(
    activeWalls: List<ScreenWall>,
    powerStandard: PowerStandard,
    configs: List<ProcessorConfig> = emptyList(),
): SummaryStats {
    /**
     * Built once here because both the processor total and the signal-port total read the same
     * grouping.
     */
    val processorGroups = summaryProcessorGroups(activeWalls)

    /**
     * Walls whose adjustedPowerWatts is null add nothing to this total or to the amps derived from
     * it.
     */
    val totalPowerWattsAdjusted = activeWalls.mapNotNull { it.adjustedPowerWatts }.sum()
    val phaseWattsAdjusted      = summaryPhaseWattsAdjusted(activeWalls)
    /**
     * The total watts are passed in because non-three-phase projects ignore the per-phase watts
     * and put the whole total on X.
     */
    val phaseAmpsAdjusted       = summaryPhaseAmpsAdjusted(phaseWattsAdjusted, totalPowerWattsAdjusted, powerStandard)

    return SummaryStats(
        logicalScreenCount                = summaryLogicalScreenCount(activeWalls),
        processorGroups                   = processorGroups,
        totalProcessors                   = summaryTotalProcessors(activeWalls, processorGroups, configs),
        totalSignalPorts                  = summaryTotalSignalPorts(processorGroups),
        totalPowerWattsAdjusted           = totalPowerWattsAdjusted,
        totalPowerAmpsAdjusted            = summaryTotalPowerAmpsAdjusted(totalPowerWattsAdjusted, powerStandard),
        hasMixedVoltage                   = summaryHasMixedVoltage(activeWalls, powerStandard),
        totalSinglePhaseAmpsAdjusted      = summaryTotalSinglePhaseAmpsAdjusted(activeWalls, powerStandard),
        phaseAmpsAdjusted                 = phaseAmpsAdjusted,
        phaseAmpsMixedAdjusted            = summaryPhaseAmpsMixedAdjusted(activeWalls, powerStandard, phaseAmpsAdjusted),
        totalWeightLbs                    = activeWalls.mapNotNull { it.weightLbs }.sum(),
    )
}

/**
 * A processor group counts as one screen when its first wall has groupUnifiedMode on, otherwise as
 * its member count; ungrouped walls count one each. Example: a unified group of 4 plus 2 ungrouped
 * walls gives 3, while a non-unified group of 4 plus the same 2 walls gives 6.
 */
private fun summaryLogicalScreenCount(activeWalls: List<ScreenWall>): Int {
    val seen = mutableSetOf<Any>()
    var count = 0
    for (wall in activeWalls) {
        // Every member of a group is marked seen when the first one is met, so later members never
        // count the group again.
        if (wall.id in seen) continue
        seen.add(wall.id)
        val gid = wall.processorGroupID
        if (gid != null) {
            val group = activeWalls.filter { it.processorGroupID == gid }
            group.forEach { seen.add(it.id) }
            count += if (group.firstOrNull()?.groupUnifiedMode == true) 1 else group.size
        } else {
            count++
        }
    }
    return count
}

/**
 * One entry per distinct processorGroupID. Walls that have no processorGroupID
 * are treated as individual single-screen groups.
 */
fun summaryProcessorGroups(activeWalls: List<ScreenWall>): List<ProcessorGroup> {
    val groups = mutableMapOf<String, MutableList<ScreenWall>>()
    for (wall in activeWalls) {
        // Ungrouped walls are keyed by their own id and become singleton groups; mutableMapOf
        // keeps insertion order, so groups come out in first-appearance order.
        val key = wall.processorGroupID?.toString() ?: wall.id.toString()
        groups.getOrPut(key) { mutableListOf() }.add(wall)
    }
    // groupID is null for the singleton groups of ungrouped walls.
    return groups.values.map { walls ->
        ProcessorGroup(
            groupID = walls.firstOrNull()?.processorGroupID,
            walls   = walls,
        )
    }
}

/**
 * “Processors needed” count.
 *
 * When [configs] is supplied the count comes straight from [deriveProcessorUnits].
 *
 * When [configs] is empty, falls back to summing per-group counts, with groups
 * that share a subgroup pooled together.
 */
private fun summaryTotalProcessors(
    activeWalls: List<ScreenWall>,
    processorGroups: List<ProcessorGroup>,
    configs: List<ProcessorConfig>,
): Int {
    // With configs supplied, the count is the number of derived units and processorGroups is not
    // consulted.
    if (configs.isNotEmpty()) {
        return deriveProcessorUnits(activeWalls, configs).size
    }

    var total = 0
    // Account for shared pools — walls sharing a pool aren't double-counted.
    val pooled = mutableMapOf<String, MutableList<ProcessorGroup>>()
    for (pg in processorGroups) {
        // Only the first wall's subgroupID decides whether the whole group is pooled.
        val sid = pg.walls.firstOrNull()?.subgroupID
        if (sid != null) {
            pooled.getOrPut(sid.toString()) { mutableListOf() }.add(pg)
            continue
        }
        // A wiring-derived count, when present, takes precedence over processorsNeeded.
        total += pg.processorsFromWiring ?: pg.processorsNeeded
    }
    for ((_, pgs) in pooled) {
        // Each pooled list exists only because its first group's first wall had a non-null
        // subgroupID, so the assertion holds for that wall.
        val rep = pgs[0].walls.first().subgroupID!!
        total += ProcessorPool(rep, pgs).unitsNeeded
    }
    return total
}

/**
 * The first wall's portsFromWiring stands for the whole group; otherwise portsNeeded is summed
 * over its walls. The grand total is rounded up once, so 1.5 + 2.2 = 3.7 gives 4.
 */
private fun summaryTotalSignalPorts(processorGroups: List<ProcessorGroup>): Int =
    processorGroups.sumOf { group ->
        group.walls.firstOrNull()?.portsFromWiring
            ?: group.walls.mapNotNull { it.portsNeeded }.sum()
    }.let { ceil(it).toInt() }

/**
 * Three-phase load uses √3 × line voltage: at 208 V the divisor is about 360.3, so 10,000 W is
 * about 27.76 A before ceiledTo.
 */
private fun summaryAmpsDenom(powerStandard: PowerStandard) =
    if (powerStandard.isThreePhase) sqrt(3.0) * powerStandard.lineVoltage
    else powerStandard.lineVoltage

// ── Power — adjusted totals (respects brightnessPercent) ──

private fun summaryTotalPowerAmpsAdjusted(totalPowerWattsAdjusted: Double, powerStandard: PowerStandard) =
    if (totalPowerWattsAdjusted > 0)
        (totalPowerWattsAdjusted / summaryAmpsDenom(powerStandard)).ceiledTo(2)
    else 0.0

/**
 * True only when at least one wall resolves to three-phase and another to single-phase; an empty
 * list gives false.
 */
private fun summaryHasMixedVoltage(activeWalls: List<ScreenWall>, powerStandard: PowerStandard): Boolean =
    activeWalls.any { (it.screenPowerStandard ?: powerStandard).isThreePhase } &&
    activeWalls.any { !(it.screenPowerStandard ?: powerStandard).isThreePhase }

private fun summaryTotalSinglePhaseAmpsAdjusted(activeWalls: List<ScreenWall>, powerStandard: PowerStandard): Double {
    // Watts are summed only over walls whose resolved standard is not three-phase.
    val singlePhWalls = activeWalls.filter { !(it.screenPowerStandard ?: powerStandard).isThreePhase }
    val totalWatts    = singlePhWalls.mapNotNull { it.adjustedPowerWatts }.sum()
    if (totalWatts <= 0) return 0.0
    // The first single-phase wall's standard supplies the circuitVoltage for all single-phase
    // watts, then the result is rounded up to whole amps: 2,500 W at 120 V gives 20.83, so 21.
    val std = activeWalls.firstOrNull { !(it.screenPowerStandard ?: powerStandard).isThreePhase }
        ?.let { it.screenPowerStandard ?: powerStandard } ?: powerStandard
    return ceil(totalWatts / std.circuitVoltage)
}

/**
 * Per-phase wattage = (Σ raw panel wattage along every circuit loaded onto the
 * phase) × (brightnessPercent / 100).
 *
 * When no wall has power wiring, the adjusted total is split evenly across
 * the three phases.
 */
private fun summaryPhaseWattsAdjusted(activeWalls: List<ScreenWall>): Map<PowerPhase, Double> {
    // Chain entries whose wallID is not in this list contribute 0 W.
    val wallMap: Map<UUID, ScreenWall> = activeWalls.associateBy { it.id }
    val perPhaseRaw = mutableMapOf(
        PowerPhase.X to 0.0, PowerPhase.Y to 0.0, PowerPhase.Z to 0.0
    )
    var hasWiring = false
    activeWalls.forEach { wall ->
        val pw = wall.powerWiring ?: return@forEach
        hasWiring = true
        // The owning wall's brightness scales every panel in its chains, including panels looked
        // up from other walls.
        val brightnessMult = wall.brightnessPercent / 100.0
        pw.distros.forEach { distro ->
            distro.socapexOutputs.forEach { soc ->
                soc.circuits.forEach { circuit ->
                    val watts = circuit.panelChain.sumOf { ccp ->
                        wallMap[ccp.wallID]?.wattsPerPanel ?: 0.0
                    } * brightnessMult
                    perPhaseRaw[circuit.phase] = (perPhaseRaw[circuit.phase] ?: 0.0) + watts
                }
            }
        }
    }
    // Even split without wiring: 900 W gives 300 W on each phase.
    if (!hasWiring) {
        val total = activeWalls.mapNotNull { it.adjustedPowerWatts }.sum()
        val perPhase = total / 3.0
        return mapOf(
            PowerPhase.X to perPhase,
            PowerPhase.Y to perPhase,
            PowerPhase.Z to perPhase,
        )
    }
    return perPhaseRaw
}

private fun summaryPhaseAmpsAdjusted(
    phaseWattsAdjusted: Map<PowerPhase, Double>,
    totalPowerWattsAdjusted: Double,
    powerStandard: PowerStandard,
): Map<PowerPhase, Double> =
    if (powerStandard.isThreePhase)
        /**
         * Each phase's watts are divided by circuitVoltage alone, without √3; phases with no load
         * stay 0.0.
         */
        phaseWattsAdjusted.mapValues { (_, w) ->
            if (w > 0.0) (w / powerStandard.circuitVoltage).ceiledTo(1) else 0.0
        }
    else
        // Non-3-phase projects: all power on X, other phases are unused.
        mapOf(
            PowerPhase.X to if (totalPowerWattsAdjusted > 0)
                (totalPowerWattsAdjusted / powerStandard.circuitVoltage).ceiledTo(1) else 0.0,
            PowerPhase.Y to 0.0,
            PowerPhase.Z to 0.0,
        )

/**
 * Per-phase amps counting only three-phase walls. Returns [phaseAmpsAdjusted]
 * unchanged when the project doesn't mix single- and three-phase walls.
 */
private fun summaryPhaseAmpsMixedAdjusted(
    activeWalls: List<ScreenWall>,
    powerStandard: PowerStandard,
    phaseAmpsAdjusted: Map<PowerPhase, Double>,
): Map<PowerPhase, Double> {
    // Below this point only three-phase walls are counted, so single-phase load is left out of the
    // phase figures.
    if (!summaryHasMixedVoltage(activeWalls, powerStandard)) return phaseAmpsAdjusted
    val wallMap: Map<UUID, ScreenWall> = activeWalls.associateBy { it.id }
    val perPhaseRaw = mutableMapOf(
        PowerPhase.X to 0.0, PowerPhase.Y to 0.0, PowerPhase.Z to 0.0
    )
    var hasWiring = false
    activeWalls.forEach { wall ->
        val isSinglePh = !(wall.screenPowerStandard ?: powerStandard).isThreePhase
        if (!isSinglePh) {
            // Three-phase walls without wiring are skipped, as in summaryPhaseWattsAdjusted.
            val pw = wall.powerWiring ?: return@forEach
            hasWiring = true
            val brightnessMult = wall.brightnessPercent / 100.0
            pw.distros.forEach { distro ->
                distro.socapexOutputs.forEach { soc ->
                    soc.circuits.forEach { circuit ->
                        val watts = circuit.panelChain.sumOf { ccp -> wallMap[ccp.wallID]?.wattsPerPanel ?: 0.0 } * brightnessMult
                        perPhaseRaw[circuit.phase] = (perPhaseRaw[circuit.phase] ?: 0.0) + watts
                    }
                }
            }
        }
    }
    // This fallback returns amps that are not rounded, using the project circuitVoltage: 3,600 W
    // over 3 phases at 120 V gives 10.0 A on each.
    if (!hasWiring) {
        val threePhWalls = activeWalls.filter { (it.screenPowerStandard ?: powerStandard).isThreePhase }
        val total        = threePhWalls.mapNotNull { it.adjustedPowerWatts }.sum()
        val perPhase     = total / 3.0 / powerStandard.circuitVoltage
        return mapOf(PowerPhase.X to perPhase, PowerPhase.Y to perPhase, PowerPhase.Z to perPhase)
    }
    // Wired totals are rounded up to whole amps: 1,250 W at 120 V gives 10.42, so 11.
    return perPhaseRaw.mapValues { (_, w) ->
        if (w > 0.0) ceil(w / powerStandard.circuitVoltage) else 0.0
    }
}
