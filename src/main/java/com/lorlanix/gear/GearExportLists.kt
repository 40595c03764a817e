package com.lorlanix.gear

import com.lorlanix.models.ClientInventory
import com.lorlanix.models.GearItem
import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.screenUnitKey
import com.lorlanix.models.unsupportedTilesWarning
import com.lorlanix.ui.screenDisplayName
import com.lorlanix.ui.exports.buildSummaryGroups
import com.lorlanix.ui.exports.groupDisplayName
import com.lorlanix.ui.exports.summaryProcessorGroups
import com.lorlanix.ui.summary.screenUnitLabel

object GearExportLists {

    const val BALLAST_BAG_KEY = "50lb Black LED bag"

    data class Section(val title: String, val items: List<GearItem>)

    private val CABLE_CATS = setOf(GearItem.GearCategory.SIGNAL, GearItem.GearCategory.POWER, GearItem.GearCategory.CONTROL)
    private val RIGGING_CATS = setOf(GearItem.GearCategory.RIGGING_HANGING, GearItem.GearCategory.RIGGING_FLOOR, GearItem.GearCategory.RIGGING_HARDWARE)

    /**
     * Lines with no quantity and inventory-only lines are hidden from every export list.
     */
    private fun visible(items: List<GearItem>) = items.filter { it.total > 0 && it.category != GearItem.GearCategory.INVENTORY_ONLY }

    /**
     * The label names the client inventory the item is drawn from; the index must be the
     * addition's position in the store's full list so order is the same across exports.
     */
    fun additionItem(store: ProjectStore, add: ManualAddition, idx: Int) = GearItem(
        name = add.itemName,
        category = add.category,
        calculated = add.qty,
        spare = add.spare,
        notes = "From ${add.clientID} inventory",
        manualAdditionID = add.id,
        userNote = store.gearOverrides.value[add.itemName]?.userNote.orEmpty(),
    ).also { it.insertionOrder = 20000 + idx }

    // ── Project-wide gear list. ──────────────────────────────────────────────────────────────────
    fun project(store: ProjectStore, walls: List<ScreenWall>, stock: ((String) -> Int?)?): List<GearItem> {
        if (walls.isEmpty()) return emptyList()
        // Groups are built from the given walls, so a one-screen list counts no other screen's
        // processors, boxes or cables.
        val calc = GearAssembler.projectCalculatedGear(
            walls = walls, groups = summaryProcessorGroups(walls), stock = stock,
            projectOverrides = store.gearOverrides.value, perScreenOverrides = store.perScreenOverrides.value,
            manualAdditions = store.manualAdditions.value, handDeltas = store.handAssignmentGearDeltas,
            manualProcessorGear = store.manualProcessorGear,
            rules = store.gearRulesInput,
        )
        val adds = store.manualAdditions.value.mapIndexed { i, a -> additionItem(store, a, i) }
        // Calculated lines and additions with the same name are merged before filtering, so an
        // addition can lift a zero calculated line into view.
        return visible(mergeGearByName(calc + adds))
    }

    // ── Gear list per screen unit, plus a project-wide section. ──────────────────────────────────
    fun perScreen(store: ProjectStore, walls: List<ScreenWall>, stock: ((String) -> Int?)?, allWalls: List<ScreenWall> = walls): List<Section> {
        if (walls.isEmpty()) return emptyList()
        val adds = store.manualAdditions.value.withIndex()
        val units = GearAssembler.perUnitCalculatedGear(walls, stock, store.perScreenOverrides.value, store.handAssignmentGearDeltas, rules = store.gearRulesInput)
        val unitKeys = units.map { it.unitKey }.toSet()
        val sections = units.map { u ->
            val unitAdds = adds.filter { it.value.screenUnitID == u.unitKey }.map { additionItem(store, it.value, it.index) }
            Section(screenUnitLabel(u.unit, allWalls), visible(mergeGearByName(u.items + unitAdds)))
        }.toMutableList()
        // Project-wide accessories plus the additions not tied to one of the listed units.
        val acc = GearAssembler.projectAccessories(
            walls = walls, groups = store.processorGroups, stock = stock,
            projectOverrides = store.gearOverrides.value, handDeltas = store.handAssignmentGearDeltas,
            rules = store.gearRulesInput,
            perScreenOverrides = store.perScreenOverrides.value
        )
        // Additions whose unit is not among the listed units, including those filtered out by the
        // given walls, go to the project-wide section so they still appear once.
        val pw = adds.filter { it.value.screenUnitID == null || it.value.screenUnitID !in unitKeys }
            .map { additionItem(store, it.value, it.index) }
        sections += Section("Project-wide", visible(mergeGearByName(acc + pw)))
        // Units with nothing visible, and an empty project-wide section, are left out of the
        // export.
        return sections.filter { it.items.isNotEmpty() }
    }

    // ── Breakout for the given processor groups. ─────────────────────────────────────────────────
    fun breakout(
        store: ProjectStore,
        walls: List<ScreenWall>,
        groups: List<ProcessorGroup>,
        stock: ((String) -> Int?)?
    ): List<GearItem> {
        if (walls.isEmpty()) return emptyList()
        // Gear overrides, per-screen overrides and manual additions are left out here.
        return visible(GearAssembler.projectCalculatedGear(walls, groups, stock, emptyMap(), emptyMap(), emptyList(), store.handAssignmentGearDeltas, manualProcessorGear = store.manualProcessorGear, rules = store.gearRulesInput))
    }

    // ── Per group weight summary. ────────────────────────────────────────────────────────────────
    /**
     * Weight summary of one summary group:
     *
     *  - [requiredBallast] is the summed modelled ballast of the group's walls.
     *  - [ballast] is the ballast bag weight on that unit's gear list, or [requiredBallast]
     *    when the unit has no gear list.
     *  - [rigging] and [cables] are quantity × inventory weight of the unit's gear lines when
     *    every line has a known weight; otherwise the larger of the modelled estimate and the
     *    known part. Without lines or inventory the modelled estimate is used.
     *  - [riggingWeighed]/[cablesWeighed] tell whether those weights come fully from inventory.
     */
    data class UnitWeight(
        val title: String,
        val panels: Double,
        val rigging: Double,
        val cables: Double,
        val ballast: Double,
        val requiredBallast: Double,
        val supportWarnings: List<String> = emptyList(),
        val riggingWeighed: Boolean = false,
        val cablesWeighed: Boolean = false,
    ) {
        val total: Double get() = panels + rigging + cables + ballast
        /**
         * Half a pound of slack keeps rounding in the listed bag weights from flagging a unit
         * whose ballast matches the model.
         */
        val underBallasted: Boolean get() = ballast + 0.5 < requiredBallast
    }

    /**
     * The summary's per-group weight lines — panels from the modelled wall loads, rigging and
     * cables from the assembled per-unit gear lines plus the unit's manual additions, ballast
     * from the unit's ballast bag lines when listed.
     */
    fun unitWeights(
        store: ProjectStore,
        scopedWalls: List<ScreenWall>,
        allWalls: List<ScreenWall>,
        stock: ((String) -> Int?)?,
    ): List<UnitWeight> {
        // Empty and projector walls carry no modelled load and are left out of both the calculator
        // and the per-unit gear.
        val loadWalls = scopedWalls.filter { !it.isEmpty && !it.isProjector }
        if (loadWalls.isEmpty()) return emptyList()
        // allWalls is passed along with the load walls so names and shared context can refer to
        // walls outside the scope.
        val loadCalc = GearCalculator(loadWalls, summaryProcessorGroups(loadWalls), allWalls)
        val rules = store.gearRulesInput
        val perUnit: Map<String, List<GearItem>> = GearAssembler
            .perUnitCalculatedGear(loadWalls, stock, store.perScreenOverrides.value, store.handAssignmentGearDeltas, rules = rules)
            .associate { it.unitKey to it.items }
        // Ballast bag weight listed per unit (kit members excluded).
        val onList = perUnit.mapValues { (_, items) ->
            items.filter { it.key == BALLAST_BAG_KEY && it.kitOf == null }.sumOf { it.ballastLbs }
        }
        val inv = rules?.inventory
        val adds = store.manualAdditions.value
        return buildSummaryGroups(scopedWalls).map { group ->
            val groupWalls = group.filter { !it.isEmpty && !it.isProjector }
            val loads = groupWalls.map { loadCalc.wallLoads(it) }
            val required = loads.sumOf { it.ballastLbs }
            // The group's unit key comes from its first wall, so all walls in a summary group are
            // assumed to share one unit.
            val key = screenUnitKey(group.first())
            // Inventory weight only replaces the modelled estimate when every line has a weight; a
            // partial match falls back to the larger of the two, so a half-weighed unit is never
            // reported lighter than its model.
            val (rigging, rigReal) = weighed(unitWeightsLines(perUnit, adds, key, RIGGING_CATS), inv, loads.sumOf { it.riggingLbs })
            val (cables, cabReal) = weighed(unitWeightsLines(perUnit, adds, key, CABLE_CATS), inv, loads.sumOf { it.cableLbs })
            UnitWeight(
                groupDisplayName(group, allWalls), loads.sumOf { it.panelsLbs }, rigging, cables,
                onList[key] ?: required, required, group.mapNotNull { w -> w.unsupportedTilesWarning?.let { "${screenDisplayName(w, allWalls)}: $it." } },
                rigReal, cabReal
            )
        }
    }

    /** Inventory weight of [lines] with whether every line was weighed; else the [estimate]. */
    fun weighed(lines: List<Pair<String, Int>>, inv: ClientInventory?, estimate: Double): Pair<Double, Boolean> {
        if (lines.isEmpty() || inv == null) return estimate to false
        val ws = lines.map { (n, q) -> inv.entry(n)?.weightLbs?.let { it * q } }
        val known = ws.filterNotNull().sum()
        // Example: two lines weighing 30 lb and unknown with an estimate of 50 give 50 to false;
        // if both are weighed at 30 and 25, the result is 55 to true whatever the estimate.
        return if (ws.all { it != null }) known to true else maxOf(estimate, known) to false
    }

    /** Name/quantity lines of [cats] at [unitKey]: assembled lines (kit members, ballast and the
     *  ballast bag excluded) plus the unit's manual additions, zero quantities dropped. */
    private fun unitWeightsLines(
        perUnit: Map<String, List<GearItem>>,
        adds: List<ManualAddition>,
        unitKey: String,
        cats: Set<GearItem.GearCategory>,
    ): List<Pair<String, Int>> {
        val fromList = (perUnit[unitKey] ?: emptyList())
            .filter { it.kitOf == null && it.ballastLbs <= 0.0 && it.key != BALLAST_BAG_KEY && it.category in cats }
            .map { it.name to it.calculated }
        val fromAdds = adds.filter { it.screenUnitID == unitKey && it.category in cats }.map { it.itemName to it.qty }
        // Zero quantities are dropped so they cannot add a null weight that would mark the whole
        // unit as not fully weighed.
        return (fromList + fromAdds).filter { it.second > 0 }
    }
}
