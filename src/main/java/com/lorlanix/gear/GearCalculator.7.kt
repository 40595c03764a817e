package com.lorlanix.gear

import com.lorlanix.gear.rules.GearTraits
import com.lorlanix.gear.rules.ProjectFacts
import com.lorlanix.gear.rules.WallFacts
import com.lorlanix.models.HandAssignmentDelta
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import kotlin.math.ceil

class GearCalculator(
    private val walls: List<ScreenWall>,
    private val manualProcessorGear: HandAssignmentDelta = HandAssignmentDelta()
) {

    /**
     * Snapshots every walls-derived fact — per-wall and project-wide — as
     * plain numbers and labels, counting only non-empty walls.
     */
    fun facts(): ProjectFacts {
        // Empty walls are skipped here, so they appear in no per-wall fact or total built from
        // these facts.
        val wallFacts = walls
            .filter { !it.isEmpty }
            .map { w ->
                val led = !w.isProjector
                // Projector walls report no tiles and no rigged columns.
                WallFacts(
                    id = w.id.toString(),
                    name = w.name,
                    productKey = GearTraits.productKey(w),
                    productName = GearTraits.productName(w),
                    traits = GearTraits.of(w),
                    isProjector = w.isProjector,
                    hanging = w.rigging == RiggingMethod.HANGING,
                    tilesFull = if (led) w.fullTileCount else 0,
                    tilesHalf = if (led) w.halfTileCount else 0,
                    columns = w.widthPanels,
                    rows = w.heightRows,
                    hangingColumns = if (led && w.rigging == RiggingMethod.HANGING) topRiggedColumns(w) else 0,
                    stackedColumns = if (led && w.rigging == RiggingMethod.FLOOR) bottomRiggedColumns(w) else 0,
                    widthM = w.widthPanels * w.panelWidthMM / 1000.0,
                    weightLbs = w.weightLbs ?: 0.0,
                    powerWatts = w.powerWatts ?: 0.0,
                )
            }

        // Insertion order is kept, so entries come out in the order written below.
        val v = LinkedHashMap<String, Double>()
        // Projector walls are dropped from every screen total below, but per-wall facts keep them.
        val led = wallFacts.filter { !it.isProjector }

        // ── Screen / structure / rigging ────────────────────────────────
        v["tiles"] = led.sumOf { it.tiles }.toDouble()
        v["tiles_full"] = led.sumOf { it.tilesFull }.toDouble()
        v["tiles_half"] = led.sumOf { it.tilesHalf }.toDouble()
        v["columns"] = led.sumOf { it.columns }.toDouble()
        v["rows"] = led.sumOf { it.rows }.toDouble()
        v["hanging_columns"] = led.sumOf { it.hangingColumns }.toDouble()
        v["stacked_columns"] = led.sumOf { it.stackedColumns }.toDouble()
        v["screens"] = led.size.toDouble()
        v["hanging_screens"] = led.count { it.hanging }.toDouble()
        v["floor_screens"] = led.count { !it.hanging }.toDouble()
        v["width_m"] = led.sumOf { it.widthM }
        v["weight_lbs"] = led.sumOf { it.weightLbs }

        // ── Video processing ────────────────────────────────────────────
        // Rounded up so a fractional port demand counts as a whole port.
        v["signal_ports"] = ceil(getTotalSignalPorts())
        // Data ports exclude the backup share, which is half the redundant ports; 10 total with 4
        // redundant gives ceil(8) = 8.
        v["data_ports"] = ceil(getTotalSignalPorts() - getRedundantSignalPorts() / 2.0)
        v["backup_ports"] = ceil(getRedundantSignalPorts() / 2.0)

        // Per-model totals plus a per-manufacturer total.
        var processors = 0
        for (type in ProcessorType.entries) {
            val n = groupsOf(type).sumOf { getUnitsAfterAssignment(it) } +
                (if (type == ProcessorType.BROMPTON_SX40) manualProcessorGear.processors else 0)
            // Models with zero units are left out of the map, not written as 0.
            if (n > 0) {
                processors += n
                v["processors:${type.serialName}"] = n.toDouble()
                // Model and manufacturer totals share this map under one prefix, so a manufacturer
                // name equal to a model's serial name would merge the two entries.
                v["processors:${type.manufacturer}"] = (v["processors:${type.manufacturer}"] ?: 0.0) + n
            }
        }
        v["processors"] = processors.toDouble()

        // ── Network boxes ───────────────────────────────────────────────
        val sq200 = groupsOf(ProcessorType.BROMPTON_SQ200)
        // Hand-assigned distribution boxes join the XD total, which covers both SX40 and SQ200
        // groups.
        val xdBoxes = (groupsOf(ProcessorType.BROMPTON_SX40) + sq200).sumOf { getBoxesAfterAssignment(it) } +
            manualProcessorGear.distributionBoxes
        val qds = sq200.sumOf { getUnitsAfterAssignment(it) * ProcessorType.BROMPTON_SQ200.qdsBoxesPerUnit }
        val heliosSwitches = groupsOf(ProcessorType.MEGAPIXEL_HELIOS).sumOf { getBoxesAfterAssignment(it) }
        val cvtBoxes = getLedGroups().flatMap { it.walls }
            .filter { !it.isEmpty && it.mxUsesCvt }
            .sumOf { it.cvtBoxesNeeded }
        v["xd_boxes"] = xdBoxes.toDouble()
        v["qds_boxes"] = qds.toDouble()
        v["helios_switches"] = heliosSwitches.toDouble()
        v["cvt_boxes"] = cvtBoxes.toDouble()
        v["network_boxes"] = (xdBoxes + qds + heliosSwitches + cvtBoxes).toDouble()

        // ── Fiber ───────────────────────────────────────────────────────
        // Redundant groups need two fiber runs per box.
        val fiberRuns = (groupsOf(ProcessorType.BROMPTON_SX40) + sq200).sumOf { g ->
            val base = g.walls.firstOrNull()
            // Redundancy is read from the group's first wall only, and a group with no walls
            // counts single runs.
            getBoxesAfterAssignment(g) * (if (base?.processorRedundancy == true) 2 else 1)
        }
        v["fiber_runs"] = fiberRuns.toDouble()

        // ── Power / Y-taps ──────────────────────────────────────────────
        val circuits = getLedGroups().flatMap { g ->
            val base = g.walls.firstOrNull()
            base?.powerWiring?.distros?.flatMap { d -> d.socapexOutputs.flatMap { o -> o.circuits } } ?: emptyList()
        }
        v["power_circuits"] = circuits.count { it.panelChain.isNotEmpty() }.toDouble()
        // A null branch list and empty branches both count as no legs, so such circuits never
        // reach the Y totals.
        val legCounts = circuits.map { c -> c.yCableBranches?.count { it.isNotEmpty() } ?: 0 }
        v["y_circuits"] = legCounts.count { it >= 2 }.toDouble()
        for (n in 2..8) v["y_legs_$n"] = legCounts.count { it == n }.toDouble()
        v["y_legs_more"] = legCounts.count { it > 8 }.toDouble()
        // Only the legs beyond two on each Y circuit are counted; a 5-leg tap adds 3 and a 2-leg
        // tap adds none.
        v["y_extra_legs"] = legCounts.filter { it >= 2 }.sumOf { it - 2 }.toDouble()
        val socapexRuns = getLedGroups().sumOf { group ->
            val base = group.walls.firstOrNull()
            base?.powerWiring?.distros?.let { distros ->
                distros.flatMap { it.socapexOutputs }.count { it.totalPanels > 0 }
            } ?: ceil(group.walls.sumOf { it.widthPanels } / 6.0).toInt()
        }
        v["socapex_runs"] = socapexRuns.toDouble()
        v["total_amps"] = getTotalPowerAmps()
        v["total_kw"] = getTotalPowerWatts() / 1000.0
        // One distro is always counted once any LED wall exists, plus one per full 400 A; 850 A
        // gives 1 + 2 = 3.
        v["distros"] = if (getLedWalls().isEmpty()) 0.0 else 1.0 + (getTotalPowerAmps() / 400.0).toInt()

        // ── Lateral support ─────────────────────────────────────────────
        // Each lateral pipe covers 12 ft; the epsilon keeps exact multiples
        // from rounding up to an extra pipe.
        v["lateral_tubes"] = getTotalLateralTubes().toDouble()
        // A stacked wall adds base truss only when it needs at least one lateral tube.
        v["lateral_trusses"] = getStackWalls().sumOf { w -> if (lateralTubes(w) > 0) floorBaseTruss(w) else 0 }.toDouble()
        v["lateral_span_ft"] = getStackWalls().sumOf { lateralSpanFt(it) }
        // Each stacked wall needs ceil(span/12) pipes; a 24 ft span gives 2, and the 1e-6 keeps
        // float error above 2.0 from making it 3.
        v["lateral_pipes_12ft"] = getStackWalls().sumOf { ceil(lateralSpanFt(it) / 12.0 - 1e-6) }

        // The map holds every total as a Double, including counts.
        return ProjectFacts(wallFacts, v)
    }
}
