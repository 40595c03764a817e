/*
 * Derives project-wide totals for power, weight, signal ports and processor grouping from the
 * current list of active screen walls, recomputing each value on every read rather than caching
 * it. The power getters layer on each other: phaseAmpsMixedAdjusted falls back to
 * phaseAmpsAdjusted, which converts phaseWattsAdjusted into amps. Each wall's effective power
 * standard is its own screenPowerStandard, or the store-wide _powerStandard when that is null.
 * Unit preference and power standard are held in private state flows whose current values are read
 * directly.
 */
package com.lorlanix.models

import com.lorlanix.gear.GearExportLists
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.ceil

class ProjectStore {
    val walls: StateFlow<List<ScreenWall>> = _walls.asStateFlow()

    /**
     * Defaults to false, so weight is formatted in pounds until metric is chosen.
     */
    private val _useMetric = MutableStateFlow(false)

    /**
     * Store-wide standard, used for any wall whose screenPowerStandard is null.
     */
    private val _powerStandard = MutableStateFlow(PowerStandard.USA)

    // ── Power totals ──

    val totalSinglePhaseAmpsAdjusted: Double
        get() {
            // Only walls whose effective standard is single-phase count, and walls with a null
            // adjustedPowerWatts add zero.
            val baseStandard = _powerStandard.value
            val watts = activeWalls
                .filter { !(it.screenPowerStandard ?: baseStandard).isThreePhase }
                .sumOf { it.adjustedPowerWatts ?: 0.0 }
            if (watts <= 0) return 0.0
            // All single-phase walls share the voltage of the first such wall, and the result
            // rounds up to whole amps; for example, 2500 W at 120 V gives 20.83, which becomes 21.
            val firstWall = activeWalls.firstOrNull { !(it.screenPowerStandard ?: baseStandard).isThreePhase }
            val std = firstWall?.let { it.screenPowerStandard ?: baseStandard } ?: baseStandard
            return ceil(watts / std.circuitVoltage)
        }

    val phaseAmpsAdjusted: Map<PowerPhase, Double>
        get() {
            val watts = phaseWattsAdjusted
            // Uses only the store-wide standard, ignoring any per-wall overrides.
            return if (!_powerStandard.value.isThreePhase) {
                // Single-phase: sum all walls (across all phases) onto one leg
                val totalWatts = watts.values.sum()
                val amps1 = if (totalWatts > 0) ceiledTo(totalWatts / _powerStandard.value.circuitVoltage, 1) else 0.0
                mapOf(PowerPhase.X to amps1, PowerPhase.Y to 0.0, PowerPhase.Z to 0.0)
            } else {
                watts.mapValues { (_, w) ->
                    if (w > 0) ceiledTo(w / _powerStandard.value.circuitVoltage, 1) else 0.0
                }
            }
        }

    /** Per-phase amps accounting for walls with different power standards.
     *  Only walls on a three-phase standard contribute; each circuit's load counts toward its assigned leg. */
    val phaseAmpsMixedAdjusted: Map<PowerPhase, Double>
        get() {
            // Without mixed standards, the plain per-phase figures apply unchanged.
            if (!hasMixedVoltage) return phaseAmpsAdjusted
            val baseStandard = _powerStandard.value
            val wallById = activeWalls.associateBy { it.id }
            val amps = mutableMapOf(PowerPhase.X to 0.0, PowerPhase.Y to 0.0, PowerPhase.Z to 0.0)
            var hasWiring = false
            for (wall in activeWalls) {
                val std = wall.screenPowerStandard ?: baseStandard
                // Walls on a single-phase standard, and walls with no wiring, are skipped
                // entirely.
                if (!std.isThreePhase) continue
                val wiring = wall.powerWiring ?: continue
                hasWiring = true
                val brightness = wall.brightnessPercent / 100.0
                for (distro in wiring.distros) {
                    for (output in distro.socapexOutputs) {
                        for (circuit in output.circuits) {
                            // Each circuit's watts are the panel watts of every wall named in its
                            // chain, scaled by the brightness of the wall that owns the wiring; a
                            // wallID not among the active walls adds zero.
                            val watts = circuit.panelChain.sumOf { term ->
                                wallById[term.wallID]?.wattsPerPanel ?: 0.0
                            } * brightness
                            amps[circuit.phase] = (amps[circuit.phase] ?: 0.0) + watts
                        }
                    }
                }
            }
            return if (!hasWiring) {
                // Three-phase walls but no wiring yet — fall back to even split
                val totalW = activeWalls
                    .filter { (it.screenPowerStandard ?: baseStandard).isThreePhase }
                    .sumOf { it.adjustedPowerWatts ?: 0.0 }
                // This fallback divides evenly across three legs and is not rounded, unlike the
                // wired branch.
                val perLeg = totalW / 3.0 / baseStandard.circuitVoltage
                mapOf(PowerPhase.X to perLeg, PowerPhase.Y to perLeg, PowerPhase.Z to perLeg)
            } else {
                // Wired legs are rounded up to whole amps using the store-wide voltage.
                amps.mapValues { (_, w) ->
                    if (w > 0) ceil(w / baseStandard.circuitVoltage) else 0.0
                }
            }
        }

    /** Total adjusted watts per phase, derived from the three-phase power wiring assignment.
     *  Each circuit's load counts toward its assigned leg. Falls back to a 3-way even split
     *  when no wiring exists yet. */
    val phaseWattsAdjusted: Map<PowerPhase, Double>
        get() {
            val byId = activeWalls.associateBy { it.id }
            val watts = mutableMapOf(PowerPhase.X to 0.0, PowerPhase.Y to 0.0, PowerPhase.Z to 0.0)
            var hasWiring = false
            // Unlike the mixed version, every wall that has wiring counts here, whatever its
            // standard.
            for (wall in activeWalls) {
                val wiring = wall.powerWiring ?: continue
                hasWiring = true
                val brightness = wall.brightnessPercent / 100.0
                for (distro in wiring.distros) {
                    for (output in distro.socapexOutputs) {
                        for (circuit in output.circuits) {
                            val circuitWatts = circuit.panelChain.sumOf { term ->
                                byId[term.wallID]?.wattsPerPanel ?: 0.0
                            } * brightness
                            watts[circuit.phase] = (watts[circuit.phase] ?: 0.0) + circuitWatts
                        }
                    }
                }
            }
            // With no wiring at all, the total adjusted watts are split evenly, so 900 W gives 300
            // W per leg.
            if (!hasWiring) {
                // Fallback: even 3-way split of the total adjusted watts
                val even = totalPowerWattsAdjusted / 3.0
                return mapOf(PowerPhase.X to even, PowerPhase.Y to even, PowerPhase.Z to even)
            }
            return watts
        }

    val totalPanels: Int
        get() = activeWalls.sumOf { it.totalPanelCount }

    // ── Weight ──

    val totalWeightLbs: Double
        get() {
            // Projector walls are excluded from the walls being weighed, while the full wall list,
            // including inactive walls, is also passed in.
            val allSel = GearExportLists.unitWeights(
                this,
                activeWalls.filterNot { it.isProjector },
                _walls.value,
                null
            )
            return allSel.sumOf { it.total }
        }

    val totalWeightFormatted: String
        get() = if (_useMetric.value) "${(totalWeightLbs * 0.453592).toInt()}kg"
        else "${totalWeightLbs.toInt()}lbs"

    // ── Signal ──

    val totalSignalPorts: Int
        get() {
            val groups = processorGroups
            // Each group takes its first wall's portsFromWiring when present, otherwise the sum of
            // its walls' non-null portsNeeded; only the grand total is rounded up, so 2.5 plus 1.0
            // gives 4.
            return ceil(groups.sumOf { group ->
                group.walls.firstOrNull()?.portsFromWiring
                    ?: group.walls.mapNotNull { it.portsNeeded }.sum()
            }).toInt()
        }

    // ── Processor Groups ──

    val processorGroups: List<ProcessorGroup>
        get() {
            val grouped = mutableMapOf<String, MutableList<ScreenWall>>()
            for (wall in activeWalls) {
                // A wall with no group ID is keyed by its own ID, so it forms a group by itself.
                val key = (wall.processorGroupID ?: wall.id).toString()
                grouped.getOrPut(key) { mutableListOf() }.add(wall)
            }
            // Groups follow the order in which their first wall appears, and an ungrouped wall's
            // group carries a null ID.
            return grouped.map { (_, walls) ->
                ProcessorGroup(walls.firstOrNull()?.processorGroupID, walls)
            }
        }
}
