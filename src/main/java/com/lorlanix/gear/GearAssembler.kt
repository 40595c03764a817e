package com.lorlanix.gear

import com.lorlanix.gear.rules.GearResolver
import com.lorlanix.gear.rules.GearRulesInput
import com.lorlanix.gear.rules.RuleTemplate
import com.lorlanix.models.GearItem
import com.lorlanix.models.GearOverride
import com.lorlanix.models.HandAssignmentDelta
import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.screenUnitKey
import com.lorlanix.models.screenUnits
import com.lorlanix.models.unitWalls
import com.lorlanix.ui.exports.summaryProcessorGroups
import kotlin.math.round

/**
 * Stateless assembly of the per-screen and project gear lists from walls,
 * processor groups, overrides and the optional rules engine input.
 */
object GearAssembler {

    /**
     * True when any screen unit carries a non-empty override map or any manual
     * addition is assigned to a screen unit.
     */
    fun hasPerScreenGear(
        perScreenOverrides: Map<String, Map<String, GearOverride>>,
        manualAdditions: List<ManualAddition>,
    ): Boolean = perScreenOverrides.values.any { it.isNotEmpty() } ||
        manualAdditions.any { it.screenUnitID != null }

    fun applyOverrides(items: List<GearItem>, overrides: Map<String, GearOverride>, byKey: Boolean = false): List<GearItem> = items.map { item ->
        // byKey: overrides are looked up by the item's key instead of its name.
        val ov = overrides[if (byKey) item.key else item.name] ?: return@map item
        item.copy(
            calculated = ov.calculated ?: item.calculated,
            spare = ov.spare ?: item.spare,
            userNote = ov.userNote ?: item.userNote,
            notes = ov.description ?: item.notes,
        )
    }

    /**
     * Per-screen-unit gear lines (accessories excluded). Each unit runs the
     * calculator on its own walls, applies its per-screen overrides, follows
     * its own base truss count and is resolved at SCREENS scope; counts are
     * clamped at zero.
     */
    fun perUnitCalculatedGear(
        walls: List<ScreenWall>,
        stock: ((String) -> Int?)?,
        perScreenOverrides: Map<String, Map<String, GearOverride>>,
        handDeltas: Map<String, HandAssignmentDelta> = emptyMap(),
        rules: GearRulesInput? = null,
    ): List<UnitGearList> = screenUnits(walls).map { unit ->
        val key = screenUnitKey(unit)
        val unitWalls = unitWalls(unit, walls)
        // Passing allWalls lets the calculator see the whole project while counting only this
        // unit's walls.
        val calc = GearCalculator(unitWalls, summaryProcessorGroups(unitWalls), allWalls = walls, unitHandDeltas = handDeltas)
        // Accessories are computed here but belong to the project list, so they are dropped before
        // overrides.
        val base = calc.calculate(stock).filter { it.category != GearItem.GearCategory.ACCESSORIES }
        val overrides = perScreenOverrides[key].orEmpty()
        val withOverrides = applyOverrides(base, overrides)
        // Base truss follows the unit's own count; lines with their own value aren't re-followed.
        val trussAdapted = followBaseTruss(base, withOverrides, overrides)
        val items = resolveRules(trussAdapted, rules, calc, overrides, GearResolver.Scope.SCREENS, base)
            // Accessories stay project-level; drop any the rules added for the unit.
            .filter { it.category != GearItem.GearCategory.ACCESSORIES }
        UnitGearList(
            unitKey = key,
            unit = unit,
            items = items.map { it.clampedToZero() },
        )
    }

    /** Applies the rules engine at [scope]; without rules only the typed ballast
     *  fill is applied. [raw] is the raw calculation used for the ballast suggestion. */
    private fun resolveRules(
        lines: List<GearItem>,
        rules: GearRulesInput?,
        calc: GearCalculator,
        overrides: Map<String, GearOverride>,
        scope: GearResolver.Scope,
        raw: List<GearItem> = lines,
    ): List<GearItem> {
        // Without rules, only the typed ballast fill is applied. It compares the lines against
        // themselves because there are no pre-rule lines.
        if (rules == null) return typedBallast(lines, lines, raw, overrides)
        // Captured before resolving so lines the rules add can be told apart from base lines.
        val keysBefore = lines.map { it.key }.toSet()
        val resolved = GearResolver.resolve(
            base = lines,
            inventory = rules.inventory,
            profile = rules.profile,
            facts = calc.facts(),
            scope = scope,
        )
        val spareApplied = mutableSetOf<String>()
        val typed = resolved.map { gi ->
            // Kit parts are derived from the facts; overrides don't pin them.
            if (gi.kitOf != null) return@map gi
            val ov = overrides[gi.key] ?: return@map gi
            when {
                // Lines added by the rules take their override directly, matched by key.
                gi.key !in keysBefore -> applyOverrides(listOf(gi), overrides, byKey = true).first()
                // Base lines already carry the override; the spare is re-applied once per key.
                ov.spare != null && spareApplied.add(gi.key) -> gi.copy(spare = ov.spare)
                else -> gi
            }
        }
        return typedBallast(typed, lines, raw, overrides)
    }

    /** Applies a typed ballast bag count: the first bag line takes the entered count, its weight
     *  and a note comparing it with the suggested count and the required weight; the other bag
     *  lines are dropped. [before] = lines before rules, [raw] = raw calculation. */
    private fun typedBallast(
        out: List<GearItem>,
        before: List<GearItem>,
        raw: List<GearItem>,
        overrides: Map<String, GearOverride>,
    ): List<GearItem> {
        val pin = overrides[BALLAST_BAG_KEY]?.calculated ?: return out                      // no typed fill
        // Without a base bag line carrying a required weight, the typed count has nothing to
        // compare against and is not applied.
        val required = before.firstOrNull { it.key == BALLAST_BAG_KEY && it.ballastLbs > 0 } ?: return out
        val lines = out.filter { it.key == BALLAST_BAG_KEY && it.kitOf == null }
        if (lines.isEmpty()) return out
        val filled = lines.any { it.name != BALLAST_BAG_KEY }
        val anchor = lines.first()
        // Per-bag weight defaults to 50 lb unless the rules filled the bag line by name with a
        // positive count. Then it is taken from that line, e.g. 300 lb over 6 bags gives 50.
        val per = if (!filled || anchor.calculated <= 0) 50.0 else anchor.ballastLbs / anchor.calculated
        // Unfilled, the suggestion comes from the raw calculation, falling back to the anchor's
        // own count. Filled, it is the sum over every bag line the rules produced.
        val formulaQty = if (!filled) raw.firstOrNull { it.key == BALLAST_BAG_KEY }?.calculated ?: anchor.calculated
                         else lines.sumOf { it.calculated }
        val formulaLb = if (!filled) formulaQty * per else lines.sumOf { it.ballastLbs }
        val pinLb = pin * per
        // Shortfall against the weight the tipping check requires. Under half a pound is treated
        // as rounding and not flagged.
        val short = required.ballastLbs - pinLb
        val summary = listOf(
            "${per.toLb()} lb each",
            "Suggested $formulaQty (${formulaLb.toLb()} lb, ${required.ballastLbs.toLb()} lb required)",
            "Entered $pin (${pinLb.toLb()} lb)" + if (short > 0.5) ", ${short.toLb()} lb UNDER the tipping check" else "",
        ).joinToString(" · ")
        val first = anchor.copy(calculated = pin, notes = summary, ballastLbs = pinLb)
        // Compared by identity so only the anchor is replaced; the other bag lines are dropped,
        // and kit bag lines pass through untouched.
        return out.mapNotNull { gi -> when { gi === anchor -> first; lines.contains(gi) -> null; else -> gi } }
    }

    /**
     * Rounds half away from zero for display, e.g. 49.5 gives 50.
     */
    private fun Double.toLb(): String = round(this).toLong().toString()

    /** Project-level accessory lines, resolved at PROJECT scope. Square wood pads follow
     *  the base truss count once per-screen entries have moved it. */
    fun projectAccessories(
        walls: List<ScreenWall>,
        groups: List<ProcessorGroup>,
        stock: ((String) -> Int?)?,
        projectOverrides: Map<String, GearOverride>,
        handDeltas: Map<String, HandAssignmentDelta> = emptyMap(),
        rules: GearRulesInput? = null,
        perScreenOverrides: Map<String, Map<String, GearOverride>> = emptyMap(),
    ): List<GearItem> {
        val calc = GearCalculator(walls, groups, unitHandDeltas = handDeltas)
        val all = calc.calculate(stock)
        val base = all.filter { it.category == GearItem.GearCategory.ACCESSORIES }
        // Manual additions are passed as empty, so only per-screen overrides can move this total.
        val trussProject = projectLines(
            calc, walls, stock, projectOverrides, perScreenOverrides,
            emptyList(), handDeltas
        )
            .filter { it.name in BASE_TRUSS }.sumOf { it.calculated }
        val trussWall = all.filter { it.name in BASE_TRUSS }.sumOf { it.calculated }
        val folded = applyOverrides(base, projectOverrides).map { item ->
            // Only when the truss total moved and the pad has no calculated override.
            if (item.name != WOOD_PAD || trussProject == trussWall || trussWall <= 0) item
            else if (projectOverrides[item.name]?.calculated == null) item.copy(calculated = trussProject) else item
        }
        return resolveRules(folded, rules, calc, projectOverrides, GearResolver.Scope.PROJECT)
    }

    /**
     * Full project-level gear list: the whole-project calculator lines with project
     * overrides, per-screen roll-ups and base-truss following, resolved through the
     * rules engine. Items that only exist through screen entries or each-screen
     * formula rules take the sum of their per-screen counts.
     */
    fun projectCalculatedGear(
        walls: List<ScreenWall>,
        groups: List<ProcessorGroup>,
        stock: ((String) -> Int?)?,
        projectOverrides: Map<String, GearOverride>,
        perScreenOverrides: Map<String, Map<String, GearOverride>>,
        manualAdditions: List<ManualAddition>,
        handDeltas: Map<String, HandAssignmentDelta> = emptyMap(),
        manualProcessorGear: HandAssignmentDelta = HandAssignmentDelta(),
        rules: GearRulesInput? = null,
    ): List<GearItem> {
        val calc = GearCalculator(walls, groups, unitHandDeltas = handDeltas, manualProcessorGear = manualProcessorGear)
        val policy = calc.calculate(stock)
        val touched = sumByScreen(perScreenOverrides)
        // Base truss follows the project count; lines with a calculated project
        // override or touched by screens keep their value.
        val lines = followBaseTruss(
            policy,
            projectLines(calc, walls, stock, projectOverrides, perScreenOverrides, manualAdditions, handDeltas),
            projectOverrides, touched,
        )
        // A ballast bag rolled up from screens is pinned at its project count so the
        // typed-fill readout is applied to it.
        val effectiveOverrides = if (
            BALLAST_BAG_KEY in touched
            && projectOverrides[BALLAST_BAG_KEY]?.calculated == null
        ) {
            // With no bag line in the project list, no pin is added and the overrides pass through
            // unchanged.
            val bag = lines.firstOrNull { it.name == BALLAST_BAG_KEY }
            if (bag == null) projectOverrides
            else projectOverrides + (BALLAST_BAG_KEY to (projectOverrides[BALLAST_BAG_KEY]
                ?: GearOverride()).copy(calculated = bag.calculated))
        } else projectOverrides
        val project = resolveRules(lines, rules, calc, effectiveOverrides, GearResolver.Scope.ALL, policy)
        val rawKeys = policy.map { it.key }.toSet()
        val formulaKeys = rules?.profile?.items.orEmpty()
            .filter { it.rule?.template == RuleTemplate.FORMULA && it.rule.eachScreen }
            .map { it.item }
        // Only items that lack a raw calculator line and have no calculated project override are
        // seeded. Anything else keeps its project value.
        val seedKeys = (touched + formulaKeys).filter {
            it !in rawKeys && projectOverrides[it]?.calculated == null
        }.toSet()
        // Without rules, no per-screen resolution is run, so seeded keys keep their resolved
        // project value.
        if (seedKeys.isEmpty() || rules == null) {
            return project.map { it.clampedToZero() }
        }
        // Sum each seeded item over the per-screen lists (negatives count as zero).
        val sums = perUnitCalculatedGear(walls, stock, perScreenOverrides, handDeltas, rules)
            .flatMap { it.items }
            .filter { it.key in seedKeys && it.kitOf == null }
            .groupBy { it.key }
            .mapValues { (_, parts) -> parts.sumOf { it.calculated.coerceAtLeast(0) } }
        return project.map { item ->
            val sum = sums[item.key]
            // Kit parts keep the rules' derived count rather than the per-screen sum.
            if (sum != null && item.kitOf == null) item.copy(calculated = sum).clampedToZero() else item.clampedToZero()
        }
    }

    private fun projectLines(
        calc: GearCalculator,
        walls: List<ScreenWall>,
        stock: ((String) -> Int?)?,
        projectOverrides: Map<String, GearOverride>,
        perScreenOverrides: Map<String, Map<String, GearOverride>>,
        manualAdditions: List<ManualAddition>,
        handDeltas: Map<String, HandAssignmentDelta>,
    ): List<GearItem> {
        // No per-screen entries: project overrides only, clamped at zero.
        val policy = calc.calculate(stock)
        if (!hasPerScreenGear(perScreenOverrides, manualAdditions)) {
            return applyOverrides(policy, projectOverrides).map { it.clampedToZero() }
        }
        // Lines touched on any screen are summed over every screen unit, each unit
        // applying its own overrides and following its own base truss count.
        val touched = sumByScreen(perScreenOverrides)
        var yieldedCalc = mutableMapOf<String, Int>()
        var trimmedSpare = mutableMapOf<String, Int>()
        // Units are recalculated only when a screen entry set a count or spare. Manual additions
        // alone leave the sums empty, so policy values are used.
        if (touched.isNotEmpty()) for (unit in screenUnits(walls)) {
            val effective = perScreenOverrides[screenUnitKey(unit)].orEmpty()
            val uw = unitWalls(unit, walls)
            val unitLines = GearCalculator(
                uw,
                summaryProcessorGroups(uw),
                allWalls = walls,
                unitHandDeltas = handDeltas,
            ).calculate(stock)
            for (line in followBaseTruss(unitLines, applyOverrides(unitLines, effective), effective))
                if (line.name in touched) {
                    // Negative per-unit counts add nothing to the project sum.
                    yieldedCalc[line.name] = (yieldedCalc[line.name] ?: 0) + line.calculated.coerceAtLeast(0)
                    trimmedSpare[line.name] = (trimmedSpare[line.name] ?: 0) + line.spare.coerceAtLeast(0)
                }
        }
        // A project override wins over the screen sum, which wins over the calculated value.
        return policy.map { line ->
            val ov = projectOverrides[line.name]
            // Precedence for each field: project override, then the screen sum, then the
            // calculator value.
            line.copy(
                calculated = ov?.calculated ?: yieldedCalc[line.name] ?: line.calculated,
                spare = ov?.spare ?: trimmedSpare[line.name] ?: line.spare,
                userNote = ov?.userNote ?: line.userNote,
                notes = ov?.description ?: line.notes,
            ).clampedToZero()
        }
    }

    /**
     * Returns the same instance when nothing is negative.
     */
    private fun GearItem.clampedToZero(): GearItem = if (calculated >= 0 && spare >= 0) this else copy(
        calculated = calculated.coerceAtLeast(0),
        spare = spare.coerceAtLeast(0),
    )

    private val BASE_TRUSS = setOf("ROE Back (GP/BO) Base Truss", "ROE Universal Base Truss")
    private val PER_TRUSS = setOf("ROE 1M Rear Truss", "ROE 0.5M Rear Truss", "ROE Rear Bridge",
        "ROE Rear Bridge Adapter (CB)", "Lateral Support Tube", "Swivel Coupler")
    private const val WOOD_PAD = "Square Wood Pad"
    private const val BALLAST_BAG_KEY = "50lb Black LED bag"

    private fun sumByScreen(perScreenOverrides: Map<String, Map<String, GearOverride>>): Set<String> {
        val t = perScreenOverrides.values.flatMap { m ->
            m.filterValues { ov -> ov.calculated != null || ov.spare != null }.keys
        }.toSet()
        // A per-screen base truss change moves the per-truss parts and pads too,
        // so those lines are summed per screen as well.
        return if (t.any { it in BASE_TRUSS }) t + PER_TRUSS + WOOD_PAD else t
    }

    /** When the base truss count in [lines] differs from [raw], rescales the per-truss parts,
     *  the wood pads and the ballast bags to it. Lines with a calculated override or touched
     *  by screens keep their value. */
    internal fun followBaseTruss(
        raw: List<GearItem>,
        lines: List<GearItem>,
        overrides: Map<String, GearOverride>,
        touchedByScreens: Set<String> = emptySet(),
    ): List<GearItem> {
        fun typed(name: String): Boolean = overrides[name]?.calculated != null || name in touchedByScreens

        val wall = raw.filter { it.name in BASE_TRUSS }.sumOf { it.calculated }
        val follow = lines.filter { it.name in BASE_TRUSS }.sumOf { it.calculated }
        // Nothing is rescaled when the raw calculation has no base truss (a ratio against zero) or
        // when the count did not move.
        if (wall <= 0 || follow == wall) return lines
        return lines.map { item ->
            when {
                // A line the user typed, or one already summed from screens, keeps its value even
                // when the truss count moves.
                typed(item.name) -> item
                item.name in PER_TRUSS -> {
                    // Scales from the raw per-truss count, not the overridden one, so repeated
                    // calls don't compound. Example: raw 6 parts on 4 trusses, followed to 6
                    // trusses gives ceil(6 * 6 / 4) = 9.
                    val rawq = (raw.firstOrNull { it.name == item.name }?.calculated ?: item.calculated).toDouble()
                    item.copy(
                        calculated = if (follow <= 0) 0
                        else kotlin.math.ceil(rawq * follow / wall - 1e-9).toInt()
                    )
                }
                item.name == WOOD_PAD -> item.copy(calculated = follow)
                // Bags: per-truss count of 50 lb bags covering the required weight, times the truss count.
                item.name == BALLAST_BAG_KEY && item.ballastLbs > 0 && follow > 0 ->
                    item.copy(calculated = follow * kotlin.math.ceil(item.ballastLbs / follow / 50.0 - 1e-9).toInt())
                else -> item
            }
        }
    }
}
