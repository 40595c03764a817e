package com.lorlanix.gear.rules

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Applies GearRules against ProjectFacts to produce quantities — pure and
 * platform-agnostic.
 */
object RuleEngine {

    /**
     * Every quantity is clamped to this ceiling, keeping the result within Int range.
     */
    const val MAX_COUNT = 1_000_000

    /** Walls a fit traits qualify for (projectors excluded from structural items). */
    fun wallsFor(fits: List<String>, facts: ProjectFacts): List<WallFacts> =
        facts.walls.filter { !it.isProjector && GearTraits.matches(fits, it.traits) }

    private fun cols(w: WallFacts, r: RiggingFilter) = when (r) {
        RiggingFilter.ANY -> w.columns
        RiggingFilter.HANGING -> w.hangingColumns
        RiggingFilter.STACKED -> w.stackedColumns
    }

    private fun scopedValue(name: String, fits: List<String>, facts: ProjectFacts): Double {
        if (name == "processors") {
            val families = fits
                .filter { it.startsWith("processor:", true) }
                .map { it.substringAfter(':') }
            // Processor fits scope the count to the named families; with none, the project-wide
            // total is used.
            if (families.isNotEmpty()) return families.sumOf { facts.value("processors:$it") }
        }
        return facts.value(name)
    }

    private fun base(spec: RuleSpec, fits: List<String>, facts: ProjectFacts): Double? {
        val ws = wallsFor(fits, facts)
        return when (spec.template) {
            RuleTemplate.PER_TILE -> ws.sumOf { w ->
                when (spec.tiles) {
                    TileFilter.ALL -> w.tiles
                    TileFilter.FULL -> w.tilesFull
                    TileFilter.HALF -> w.tilesHalf
                }
            }.toDouble()
            RuleTemplate.PER_COLUMN -> ws.sumOf { cols(it, spec.rigging) }.toDouble()
            // Rows count only on walls with columns of the chosen rigging, so a stacked-only wall
            // adds no rows to a hanging rule.
            RuleTemplate.PER_ROW -> ws.filter { cols(it, spec.rigging) > 0 }.sumOf { it.rows }.toDouble()
            RuleTemplate.PER_COLUMN_ROW -> ws.sumOf { cols(it, spec.rigging) * it.rows }.toDouble()
            RuleTemplate.PER_SCREEN -> ws.count { cols(it, spec.rigging) > 0 }.toDouble()
            RuleTemplate.PER_DATA_PORT -> facts.value("data_ports")
            RuleTemplate.PER_BACKUP_PORT -> facts.value("backup_ports")
            RuleTemplate.PER_PROCESSOR -> scopedValue("processors", fits, facts)
            RuleTemplate.PER_BOX -> facts.value("network_boxes")
            RuleTemplate.PER_FIBER_RUN -> facts.value("fiber_runs")
            RuleTemplate.PER_CIRCUIT -> facts.value("power_circuits")
            RuleTemplate.PER_SOCAPEX_RUN -> facts.value("socapex_runs")
            RuleTemplate.PER_DISTRO -> facts.value("distros")
            RuleTemplate.BY_LOAD -> if (spec.perKw) facts.value("total_kw")
            else facts.value("total_amps")
            RuleTemplate.PER_METER_WIDTH -> ws.filter { cols(it, spec.rigging) > 0 }
                .sumOf { ceil(it.widthM / spec.per.coerceAtLeast(0.01)) } * spec.per

            RuleTemplate.CHAIN_MOTOR -> {
                // Without a rated load on the rule, 1500 lbs per motor is assumed.
                val load = spec.loadLbs ?: 1500.0
                ws.filter { it.hanging && it.hangingColumns > 0 }
                    .sumOf { w ->
                        val byWeight = if (w.weightLbs > 0) ceil(w.weightLbs / load) else 0.0
                        // With per below 1 the spacing divisor is held at 1, so each hanging
                        // column needs at least one motor.
                        val bySpacing = ceil(w.hangingColumns / spec.per.coerceAtLeast(1.0))
                        // Every hanging wall gets at least two motors, even when weight and
                        // spacing both ask for fewer.
                        max(2.0, max(byWeight, bySpacing))
                    } * spec.per
            }

            RuleTemplate.IF_PRESENT -> if (ws.any { cols(it, spec.rigging) > 0 }) 1.0 else 0.0
            RuleTemplate.FIXED -> 1.0
            // The divisor is already baked into `expr`.
            RuleTemplate.FORMULA -> spec.expr?.let {
                // Project facts take precedence; wall-derived values apply only to names the
                // project lacks.
                FactFormula.evaluate(it) { name -> facts.values[name] ?: factFromWalls(name, ws) }
            } ?: 0.0

            // Resolved elsewhere; bar splits go through splitBars().
            RuleTemplate.BAR_SPLIT, RuleTemplate.FOLLOWS -> null
        }
    }

    /**
     * `fit_*` qualifiers read the wall set an item fits. If a project does not
     * carry them as facts, derive them from the eligible walls.
     */
    private fun factFromWalls(name: String, ws: List<WallFacts>): Double? = when (name) {
        "fit_screens" -> ws.size.toDouble()
        "fit_rows" -> ws.sumOf { it.rows }.toDouble()
        "fit_hanging_columns" -> ws.sumOf { it.hangingColumns }.toDouble()
        "fit_stacked_columns" -> ws.sumOf { it.stackedColumns }.toDouble()
        "fit_tiles" -> ws.sumOf { it.tiles }.toDouble()
        "fit_columns" -> ws.sumOf { it.columns }.toDouble()
        else -> null
    }

    /** base x n / per, clamped to [0, MAX_COUNT], ceil, then min/max. */
    fun finish(spec: RuleSpec, raw: Double): Int {
        val v = when (spec.template) {
            // These bases were already multiplied by per, so dividing by it restores the unit
            // count before applying n.
            RuleTemplate.PER_METER_WIDTH, RuleTemplate.CHAIN_MOTOR -> raw / spec.per.coerceAtLeast(0.01) * spec.n
            // A formula's divisor is already inside `expr`.
            RuleTemplate.FORMULA -> raw
            else -> raw * spec.n / spec.per.coerceAtLeast(1e-9)
        }
        // A NaN result counts as zero.
        var q = when {
            v.isNaN() -> 0
            else -> ceil(v.coerceIn(0.0, MAX_COUNT.toDouble()) - 1e-9).toInt()
        }
        // The floor applies to any count that survived to q > 0 (or a FIXED rule);
        // a rule computing 0 stays 0.
        spec.min?.let { if (q > 0 || spec.template == RuleTemplate.FIXED) q = max(q, it) }
        // The maximum applies after the minimum, so it wins when min exceeds max.
        spec.max?.let { q = min(q, it) }
        return q.coerceIn(0, MAX_COUNT)
    }

    /** Final count for item rules; null for split/chain (resolved elsewhere). */
    fun count(spec: RuleSpec, fits: List<String>, facts: ProjectFacts): Int? {
        // Split and follow rules yield null here and must be resolved by their own paths.
        val b = base(spec, fits, facts) ?: return null
        return finish(spec, b)
    }

    /**
     * Bar-split allocation: per wall (non-projector), the matching bar types are
     * filled widest-first; any leftover columns add one of the narrowest bar.
     * Returns counts per bar item.
     */
    fun splitBars(group: List<ItemRule>, facts: ProjectFacts): Map<String, Int> {
        val out = group.associate { it.item to 0 }.toMutableMap()
        for (w in facts.walls) {
            if (w.isProjector) continue
            val usable = group.filter { (it.rule?.barColumns ?: 0) > 0 && GearTraits.matches(it.fits, w.traits) }
                .sortedByDescending { it.rule!!.barColumns!! }
            if (usable.isEmpty()) continue
            // All usable bars share the rigging filter of the widest bar; narrower entries' own
            // rigging is ignored. Example: 10 columns with 4- and 2-column bars gives 2 fours and
            // 1 two, leaving 0.
            var left = cols(w, usable.first().rule!!.rigging)
            for (b in usable) {
                val k = b.rule!!.barColumns!!
                val n = left / k
                out[b.item] = (out[b.item] ?: 0) + n
                left -= n * k
            }
            // A remainder narrower than the narrowest bar still gets one narrowest bar, so the bar
            // count rounds up rather than leaving columns uncovered.
            if (left > 0) {
                val last = usable.last()
                out[last.item] = (out[last.item] ?: 0) + 1
            }
        }
        return out
    }
}
