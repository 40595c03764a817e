package com.lorlanix.gear

import com.lorlanix.models.GearItem
import com.lorlanix.models.GearTemplate
import com.lorlanix.models.HandAssignmentDelta
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProductType
import com.lorlanix.models.QuantityMode
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.max

class GearCalculator(
    private val walls: List<ScreenWall> = emptyList(),
    // Manually placed processors; added to the SX40 processor count.
    private val manualProcessorGear: HandAssignmentDelta = HandAssignmentDelta(),
) {

    /**
     * Evaluates the gear templates and calculates quantities based on the current walls.
     *
     * @param templates The current list of GearTemplates
     * @param totalAmps Total amperage used to size the SOCAPEX distros
     */
    fun evaluateTemplates(
        templates: List<GearTemplate>,
        totalAmps: Double = 0.0,
        totalSocapexCables: Int = 0,
        useMetric: Boolean = false,
    ): List<GearItem> {
        if (walls.isEmpty()) return emptyList()

        // Projector walls count width times height; LED walls use their own panel total.
        val panelCount = walls.sumOf { if (it.isProjector) it.widthPanels * it.heightRows else it.totalPanelCount }
        val screenCount = walls.size
        val totalRows = walls.sumOf { it.heightRows }
        val totalCols = walls.sumOf { it.widthPanels }
        // Columns rigged from the top vs the bottom of each wall.
        val hangingCols = walls.filter { it.rigging == RiggingMethod.HANGING && !it.isProjector }.sumOf { topRiggedColumns(it) }
        val floorCols   = walls.filter { it.rigging == RiggingMethod.FLOOR && !it.isProjector }.sumOf { bottomRiggedColumns(it) }
        // Walls with no power figure add nothing, so PER_KILOWATT gives 0 when no wall has one.
        val totalWatts = walls.mapNotNull { it.powerWatts }.sum()
        val projectorCount = walls.filter { it.isProjector }.sumOf { it.widthPanels * it.heightRows }
        val carbonProducts = setOf(ProductType.CARBON3, ProductType.ROE_CARBON5, ProductType.ROE_CARBON8)
        val nonCarbonPanels = walls.filter { !it.isProjector && it.product !in carbonProducts }.sumOf { it.totalPanelCount }
        val s8Screens = walls.count { !it.isProjector && it.processorType == ProcessorType.BROMPTON_S8 }


        // SOCAPEX distros: fill 400 A first, then 200 A, then 100 A (each loaded to 80%)
        val socapexCombo = mutableMapOf(400 to 0, 200 to 0, 100 to 0)
        if (totalAmps > 0) {
            // The combination is only worked out when some template will read it; otherwise every
            // size stays 0.
            if (templates.any { it.quantityMode == QuantityMode.SOCAPEX_DISTRO }) {
                var rem = totalAmps
                // Each distro size is counted at 80% of its rating (400 A gives 320, 200 A gives
                // 160, 100 A gives 80); for example, 900 A takes two 400 A distros (640), one 200
                // A (160) and one 100 A for the last 100 A.
                socapexCombo[400] = (rem / 320).toInt()
                rem -= socapexCombo[400]!! * 320
                socapexCombo[200] = (rem / 160).toInt()
                rem -= socapexCombo[200]!! * 160
                // The remainder is below 160 here, so it is rounded up to whole 100 A distros; 170
                // A left never happens, but 100 A left needs two, and 0 needs none.
                socapexCombo[100] = if (rem > 0) ceil(rem / 80).toInt() else 0
            }
        }

        val resultItems = mutableListOf<GearItem>()
        templates.forEachIndexed { idx, template ->
            val calculated = when (template.quantityMode) {
                QuantityMode.PER_PANEL -> ceil(panelCount * template.rate).toInt()
                QuantityMode.PER_SCREEN -> ceil(screenCount * template.rate).toInt()
                QuantityMode.PER_ROW -> ceil(totalRows * template.rate).toInt()
                QuantityMode.PER_COLUMN -> {
                    // Rigging templates use the side-specific column count;
                    // everything else uses the total columns.
                    val applicableCols = when (template.category) {
                        GearItem.GearCategory.RIGGING_HANGING -> hangingCols
                        GearItem.GearCategory.RIGGING_FLOOR   -> floorCols
                        else -> totalCols
                    }
                    ceil(applicableCols * template.rate).toInt()
                }
                QuantityMode.PER_KILOWATT -> if (totalWatts > 0) ceil((totalWatts / 1000.0) * template.rate).toInt() else 0
                // The rate is truncated, so 2.9 gives 2.
                QuantityMode.FIXED -> template.rate.toInt()
                QuantityMode.SOCAPEX_DISTRO -> {
                    // The template rate names the distro size (400, 200 or 100 A).
                    socapexCombo[template.rate.toInt()] ?: 0
                }
                QuantityMode.SOCAPEX_CABLE -> totalSocapexCables
                QuantityMode.PER_SCREEN_WIDTH -> {
                    // rate is the section length in metres; imperial plans round
                    // it to whole feet.
                    val metricM = if (template.rate > 0.0) template.rate else 1.0
                    // Rounds the section to whole feet and converts back to metres; a 3.0 m rate
                    // becomes 10 ft, about 3.048 m.
                    val imperialM = (metricM * 3.28084).roundToInt() / 3.28084
                    val sectionM = if (useMetric) metricM else imperialM
                    val widthWalls = when (template.category) {
                        GearItem.GearCategory.RIGGING_HANGING, GearItem.GearCategory.RIGGING_HARDWARE ->
                            walls.filter { it.rigging == RiggingMethod.HANGING && !it.isProjector }
                        GearItem.GearCategory.RIGGING_FLOOR ->
                            walls.filter { it.rigging == RiggingMethod.FLOOR && !it.isProjector }
                        else -> walls.filter { !it.isProjector }
                    }
                    // Each wall rounds up on its own, so two 5.5 m walls with 3 m sections need 2
                    // + 2 sections, not ceil(11 / 3).
                    widthWalls.sumOf { wall ->
                        ceil(wall.widthPanels * wall.panelWidthMM / 1000.0 / sectionM).toInt()
                    }
                }
                QuantityMode.CHAIN_MOTOR -> {
                    // rate is the most columns one motor may cover; each motor
                    // lifts up to 1500 lbs.
                    val maxLoadLbs = 1500.0
                    // A rate below 1 is raised to 1 so the width division cannot be by zero.
                    val maxColsPerMotor = max(1, template.rate.toInt())
                    // Unlike the column counts above, projector walls with hanging rigging are
                    // counted here too.
                    val hangingWalls = walls.filter { it.rigging == RiggingMethod.HANGING }
                    if (hangingWalls.isEmpty()) 0
                    else hangingWalls.sumOf { w ->
                        val fromWeight = w.weightLbs?.let { ceil(it / maxLoadLbs).toInt() } ?: 0
                        // For example, 10 columns at 4 columns per motor gives 3 motors.
                        val fromWidth = ceil(w.widthPanels.toDouble() / maxColsPerMotor).toInt()
                        // Always pair motors for redundancy.
                        maxOf(2, fromWeight, fromWidth)
                    }
                }
                QuantityMode.PER_PROJECTOR_SCREEN -> ceil(projectorCount * template.rate).toInt()
                QuantityMode.PER_NON_CARBON_PANEL -> ceil(nonCarbonPanels * template.rate).toInt()
                // The manually placed processors are added before the rate is applied, and only
                // for SX40.
                QuantityMode.PER_SX40_SCREEN -> ceil((poolAwareUnitCountOf(ProcessorType.BROMPTON_SX40) + manualProcessorGear.processors) * template.rate).toInt()
                QuantityMode.PER_SQ200_SCREEN -> ceil(poolAwareUnitCountOf(ProcessorType.BROMPTON_SQ200) * template.rate).toInt()
                QuantityMode.PER_M2B_SCREEN -> ceil(poolAwareUnitCountOf(ProcessorType.BROMPTON_M2B) * template.rate).toInt()
                QuantityMode.PER_S8_SCREEN -> ceil(poolAwareUnitCountOf(ProcessorType.BROMPTON_S8) * template.rate).toInt()
                QuantityMode.PER_MCTRL4K_SCREEN -> ceil(poolAwareUnitCountOf(ProcessorType.NOVA_MCTRL4K) * template.rate).toInt()
                // A group's processor type is read from its first wall; a group with no walls
                // matches no type.
                QuantityMode.PER_MCTRL4K_UNIT -> ceil(getLedGroups().filter { it.walls.firstOrNull()?.processorType == ProcessorType.NOVA_MCTRL4K }.sumOf { getUnitsAfterAssignment(it) } * template.rate).toInt()
                QuantityMode.PER_VX1000_UNIT -> ceil(getLedGroups().filter { it.walls.firstOrNull()?.processorType == ProcessorType.NOVA_VX1000 }.sumOf { getUnitsAfterAssignment(it) } * template.rate).toInt()
                QuantityMode.PER_VX4S_UNIT -> ceil(getLedGroups().filter { it.walls.firstOrNull()?.processorType == ProcessorType.NOVA_VX4S }.sumOf { getUnitsAfterAssignment(it) } * template.rate).toInt()
                QuantityMode.PER_MCTRL660_UNIT -> ceil(getLedGroups().filter { it.walls.firstOrNull()?.processorType == ProcessorType.NOVA_MCTRL660_PRO }.sumOf { getUnitsAfterAssignment(it) } * template.rate).toInt()
                QuantityMode.PER_CLX4_UNIT  -> ceil(getLedGroups().filter { it.walls.firstOrNull()?.processorType == ProcessorType.COLORLIGHT_X4 }.sumOf { getUnitsAfterAssignment(it) } * template.rate).toInt()
                QuantityMode.PER_CLX16_UNIT -> ceil(getLedGroups().filter { it.walls.firstOrNull()?.processorType == ProcessorType.COLORLIGHT_X16 }.sumOf { getUnitsAfterAssignment(it) } * template.rate).toInt()
                QuantityMode.PER_CLX20_UNIT -> ceil(getLedGroups().filter { it.walls.firstOrNull()?.processorType == ProcessorType.COLORLIGHT_X20 }.sumOf { getUnitsAfterAssignment(it) } * template.rate).toInt()
                QuantityMode.PER_CLX26_UNIT -> ceil(getLedGroups().filter { it.walls.firstOrNull()?.processorType == ProcessorType.COLORLIGHT_X26 }.sumOf { getUnitsAfterAssignment(it) } * template.rate).toInt()
                QuantityMode.PER_CLX40_UNIT -> ceil(getLedGroups().filter { it.walls.firstOrNull()?.processorType == ProcessorType.COLORLIGHT_X40 }.sumOf { getUnitsAfterAssignment(it) } * template.rate).toInt()
                QuantityMode.PER_HELIOS_UNIT -> ceil(getLedGroups().filter { it.walls.firstOrNull()?.processorType == ProcessorType.MEGAPIXEL_HELIOS }.sumOf { getUnitsAfterAssignment(it) } * template.rate).toInt()

                QuantityMode.PER_SIGNAL_PORT -> {
                    // Sum port counts across groups. Prefer the persisted
                    // assignment count, falling back to the per-wall port
                    // estimate when nothing is assigned.
                    val totalPorts = getLedGroups().sumOf { group ->
                        val sw = group.walls.firstOrNull()?.signalWiring
                        // Any non-empty assignment list on the first wall wins over the port
                        // estimates of every wall in the group.
                        if (sw != null && sw.assignments.isNotEmpty()) {
                            sw.assignments.size.toDouble()
                        } else {
                            // Walls with no port estimate add nothing.
                            group.walls.mapNotNull { it.portsNeeded }.sum().toDouble()
                        }
                    }
                    ceil(totalPorts * template.rate).toInt()
                }
                QuantityMode.PER_PRODUCT_PANEL -> {
                    // template.name holds the ProductType's rawValue; names that
                    // match no product yield nothing.
                    val product = ProductType.values().firstOrNull { it.rawValue == template.name }
                    if (product == null) 0
                    else {
                        // Full tiles count toward the wall's own product, half
                        // tiles toward the product's half-height variant.
                        val panels = walls.sumOf { w ->
                            when {
                                // A wall whose product matches takes this branch first, so its
                                // half tiles are not also counted here.
                                w.product == product -> w.fullTileCount
                                w.product.halfHeightProduct == product -> w.halfTileCount
                                else -> 0
                            }
                        }
                        ceil(panels * template.rate).toInt()
                    }
                }
                QuantityMode.INTER_COLUMN_JUMPS -> {
                    // Wired walls count every column change along each
                    // circuit's panel chain; unwired walls assume one jump per
                    // column boundary.
                    var jumps = 0
                    for (w in walls.filter { !it.isProjector }) {
                        val pwiring = w.powerWiring
                        if (pwiring != null) {
                            for (d in pwiring.distros) {
                                for (so in d.socapexOutputs) {
                                    for (c in so.circuits) {
                                        val chain = c.panelChain
                                        // A chain of zero or one panel has no neighbour to jump
                                        // to.
                                        if (chain.size <= 1) continue
                                        for (i in 0 until chain.size - 1) {
                                            // Only adjacent panels are compared, so a chain going
                                            // from column 1 to 2 and back to 1 counts two jumps.
                                            if (chain[i].col != chain[i + 1].col) jumps++
                                        }
                                    }
                                }
                            }
                        } else {
                            // A wall 6 panels wide has 5 column boundaries; a width of 0 adds
                            // nothing instead of -1.
                            jumps += (w.widthPanels - 1).coerceAtLeast(0)
                        }
                    }
                    ceil(jumps * template.rate).toInt()
                }
                QuantityMode.IF_GRAPHITE_EXISTS -> {
                    // Trigger template: 0 when no Graphite walls exist,
                    // otherwise exactly `rate`.
                    if (getGp().isEmpty() && getGpH().isEmpty()) 0
                    else template.rate.toInt()
                }
                QuantityMode.PER_FLOOR_UPRIGHT -> {
                    // One upright every `rate` columns plus one closing upright
                    // per floor wall.
                    val floorWalls = walls.filter {
                        it.rigging == RiggingMethod.FLOOR && !it.isProjector
                    }
                    // A zero or negative rate falls back to 1 so the division is always defined.
                    val rate = if (template.rate > 0.0) template.rate else 1.0
                    floorWalls.sumOf { w ->
                        ceil(w.widthPanels / rate).toInt() + 1
                    }
                }
            }

            // Templates that work out to zero or less add no item.
            if (calculated > 0) {
                resultItems.add(GearItem(
                    name = template.name,
                    category = template.category,
                    quantity = calculated,
                    spareCount = template.spare,
                    notes = template.notes,
                ).apply {
                    // Record the template's index so items keep template order.
                    insertionOrder = idx
                })
            }
        }

        // Custom products: group walls by their catalog product ID. Each
        // distinct custom product gets one fixture row per line its spec
        // reports.
        val customWalls = walls.filter { it.product == ProductType.CUSTOM }
        val groupedCustom = customWalls.groupBy {
            // Walls with neither ID each get a random key, so every such wall forms its own group.
            it.catalogProductId ?: it.customSpec?.id?.toString() ?: UUID.randomUUID().toString()
        }
        // Sorting by product ID gives custom rows a stable order; walls with no ID sort first
        // under the empty key.
        for ((_, cwalls) in groupedCustom.entries.sortedBy { entry ->
            entry.value.first().catalogProductId ?: entry.value.first().customSpec?.id?.toString() ?: ""
        }) {
            val first = cwalls.firstOrNull()
            val spec = first?.customSpec
            // A blank note is replaced by the default text, just like a missing one.
            val extraNote = spec?.gearStatNote?.takeIf { it.isNotBlank() } ?: "Custom product"
            // Without a spec, the whole group is listed as one tile line, counted the same way as
            // panelCount above.
            val fixtures = spec?.fixtureCounts(cwalls) { if (it.isProjector) it.widthPanels * it.heightRows else it.totalPanelCount }
                ?: listOf("Custom LED Tile" to cwalls.sumOf { if (it.isProjector) it.widthPanels * it.heightRows else it.totalPanelCount })
            for ((name, qty) in fixtures) {
                if (qty > 0) {
                    // Spares are 5% rounded up with at least 2; 100 tiles give 5 spares, 20 tiles
                    // give 2.
                    val spare = maxOf(2, ceil(qty * 0.05).toInt())
                    resultItems += GearItem(name = name, category = GearItem.GearCategory.FIXTURES, quantity = qty, spareCount = spare, notes = extraNote).apply {
                        // Custom items don't correspond to a gear template index;
                        // give them a synthetic order after all template items.
                        insertionOrder = 10_000 + resultItems.size
                    }
                }
            }
        }
        // Product-specific gear comes from the ProductGearRules registry.
        resultItems.addAll(com.lorlanix.gear.ProductGearRules.gearItemsFor(walls))

        return resultItems
    }

}
