package com.lorlanix.gear

import com.lorlanix.models.BrickFrameSystem
import com.lorlanix.models.CatalogGearRule
import com.lorlanix.models.GearItem
import com.lorlanix.models.GearItem.GearCategory
import com.lorlanix.models.ProductType
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.deriveProductFamily
import com.lorlanix.models.hangingRuns
import kotlin.math.roundToInt

/**
 * Per-custom-product gear derived from each product spec's gear rules.
 * A product with a brick-frame system gets its frames and bars by name
 * and weight; without one the generic formula rules apply.
 *
 * Rigging rules are scoped to the walls whose rigging method matches the
 * rule's bucket (hanging or floor); every other category counts the whole
 * product group.
 */
object ProductGearRules {

    /** Rule `quantityMode` sentinel: floor stacking gear. With a brick-frame
     *  system it resolves to ROE parts; without one it falls back to the
     *  generic bar formula. */
    const val STANDARD_FLOOR_RIG = "Standard Floor Rig"

    /** Rule `quantityMode` sentinel: hanging rig gear, the hanging mirror of
     *  [STANDARD_FLOOR_RIG]. With a brick-frame system it resolves to the
     *  system's bars; without one it falls back to the generic hanging bars. */
    const val STANDARD_HANGING_RIG = "Standard Hanging Rig"

    private val RIGGING_CATEGORIES = setOf(
        GearCategory.RIGGING_HANGING,
        GearCategory.RIGGING_FLOOR,
        GearCategory.RIGGING_HARDWARE,
    )

    /** Derived items for every custom-product group among [walls]. */
    fun gearItemsFor(walls: List<ScreenWall>): List<GearItem> {
        // Derived items are numbered from 30000 upward in emission order, so they sort after
        // entries with lower insertion orders. The counter is shared across all groups, so order
        // follows group order, then frames, then rules.
        var nextOrder = 30_000
        return walls
            .filter {
                // Only non-empty custom walls with at least one gear rule count. This keeps the
                // customSpec!! calls below from meeting null.
                it.product == ProductType.CUSTOM && !it.isEmpty &&
                    (it.customSpec?.gearRules?.isNotEmpty() == true)
            }
            .groupBy { it.customSpec!!.displayName }
            .flatMap { (_, group) ->
                val spec = group.first().customSpec!!
                // If the name yields a blank family, the short display name is used, so prefixes
                // and notes never start with an empty family.
                val family = deriveProductFamily(spec.name).ifBlank {
                    spec.shortDisplayName
                }
                val brick = spec.brickFrames
                // Brick frames come first, ahead of the rule-derived items.
                val frames = if (brick != null) brickFrames(group, brick) else emptyList()
                frames.map {
                    it.insertionOrder = nextOrder++
                    it
                } + spec.gearRules.flatMap { rule ->
                    val items = when (rule.quantityMode) {
                        // The sentinel modes handle floor and hanging rigs themselves. Their own
                        // wall filter replaces the category scoping below.
                        STANDARD_FLOOR_RIG -> {
                            val floorWalls = group.filter {
                                it.rigging == RiggingMethod.FLOOR
                            }
                            standardFloorRig(floorWalls, family, rule.spare, brick)
                        }
                        STANDARD_HANGING_RIG -> {
                            val hangingWalls = group.filter {
                                it.rigging == RiggingMethod.HANGING
                            }
                            // With a brick system the hanging rig is the
                            // system's bars; otherwise the generic hanging bars.
                            if (brick != null) brickBars(hangingWalls, brick, GearItem.GearCategory.RIGGING_HANGING, rule.spare)
                            else standardHangingRig(hangingWalls, family, rule.spare)
                        }
                        else -> {
                            // An unknown or unmatched category string falls back to accessories,
                            // which counts the whole group.
                            val category = GearCategory.entries
                                .firstOrNull { it.rawValue == rule.category }
                                ?: GearCategory.ACCESSORIES
                            // Per-display scoping only for rigging buckets;
                            // other categories carry the whole job.
                            val scope = when (category) {
                                GearCategory.RIGGING_HANGING ->
                                    group.filter { it.rigging == RiggingMethod.HANGING }
                                GearCategory.RIGGING_FLOOR ->
                                    group.filter { it.rigging == RiggingMethod.FLOOR }
                                else -> group
                            }
                            // A rigging bucket with no matching walls yields nothing, even for
                            // Fixed rules.
                            if (scope.isEmpty()) emptyList()
                            else {
                                val qty = quantityFor(
                                    rule,
                                    panels = scope.sumOf { it.totalPanelCount },
                                    rows = scope.sumOf { it.heightRows },
                                    cols = scope.sumOf { it.widthPanels },
                                    screens = scope.size,
                                    watts = scope.sumOf { it.powerWatts ?: 0.0 },
                                )
                                // Rules that work out to zero or less, for example a rate of 0 or
                                // no wattage, add no item.
                                if (qty <= 0) emptyList()
                                else {
                                    // Rigging items get the family as a prefix unless the rule
                                    // name already starts with it, ignoring case. This avoids
                                    // names like "X X Bar".
                                    val name = if (
                                        category in RIGGING_CATEGORIES &&
                                        !rule.name.startsWith(family, ignoreCase = true)
                                    ) "$family ${rule.name}" else rule.name
                                    listOf(
                                        GearItem(
                                            name = name,
                                            category = category,
                                            calculated = qty,
                                            spare = rule.spare,
                                            notes = "For $family" +
                                                if (rule.notes.isBlank()) "" else " · ${rule.notes}",
                                        ),
                                    )
                                }
                            }
                        }
                    }
                    items.map {
                        it.insertionOrder = nextOrder++
                        it
                    }
                }
            }
    }

    /** Floor kit for [floorWalls]. Without a brick system: generic stacking
     *  bars plus base trusses, rear trusses and rear bridges. With one: the
     *  system's bars plus ROE base trusses, rear trusses and rear bridges.
     *  Each base truss gets a rear truss per started metre of wall height,
     *  one rear bridge per rear truss, and one square wood pad. */
    private fun standardFloorRig(
        floorWalls: List<ScreenWall>,
        family: String,
        spare: Int,
        brick: BrickFrameSystem? = null,
    ): List<GearItem> {
        if (floorWalls.isEmpty()) return emptyList()
        // Truss counts are summed per wall.
        var baseTruss = 0
        var rearTruss = 0
        for (w in floorWalls) {
            val cols = w.widthPanels
            val rows = w.heightRows
            // Walls with no columns or rows add no trusses, which avoids counting a truss on zero
            // width.
            if (cols <= 0 || rows <= 0) continue
            val heightM = rows * w.panelHeightMM / 1000.0
            // Above 4m every column gets a base truss; otherwise one per two
            // columns, plus one more on even widths.
            val bt = if (heightM > 4.0) cols else (cols + 1) / 2 + (if (cols % 2 == 0) 1 else 0)
            baseTruss += bt
            // Each base truss takes one rear truss per started metre of height. Example: 5 base
            // trusses on a 2.5 m wall give 5 × 3 = 15 rear trusses.
            rearTruss += bt * Math.ceil(heightM).toInt()
        }
        // One rear bridge per rear truss and one wood pad per base truss.
        val rearBridge = rearTruss
        val woodPad = baseTruss
        val floor = GearItem.GearCategory.RIGGING_FLOOR
        val note = "For $family"
        val items = mutableListOf<GearItem?>()
        fun add(name: String, cat: GearCategory, qty: Int, itemNote: String = note) {
            // Items with a zero quantity are skipped, so a floor rig can be left with only some
            // lines.
            if (qty > 0) items.add(
                GearItem(name = name, category = cat, calculated = qty,
                    spare = spare,
                    notes = itemNote),
            )
        }
        if (brick != null) {
            items.addAll(brickBars(floorWalls, brick, floor, spare))
            // With a brick system the bars come from the system. The ROE truss set replaces the
            // generic family names.
            add("ROE Universal Base Truss", floor, baseTruss, "$note · 6.9 kg")
            add("ROE 1M Rear Truss", floor, rearTruss, "$note · 2.3 kg")
            add("ROE Rear Bridge", floor, rearBridge, "$note · 1 per rear truss")
        } else {
            val (oneMeter, halfMeter) = barSplit(floorWalls)
            add("$family Stacking Bar (1m)", floor, oneMeter, "$note · 1 per 2 columns")
            add("$family Stacking Bar (0.5m)", floor, halfMeter, "$note · odd-column ends")
            add("$family Base Truss", floor, baseTruss)
            add("$family Rear Truss", floor, rearTruss)
            add("$family Rear Bridge", floor, rearBridge, "$note · 1 per rear truss")
        }
        // The wood pad is an accessory, not floor rigging, and appears in both branches.
        add("Square Wood Pad", GearItem.GearCategory.ACCESSORIES, woodPad,
            "1 per base truss")
        return items.filterNotNull()
    }

    /** Full and half brick frames summed over [walls]; names and weights
     *  come from the brick system. */
    private fun brickFrames(
        walls: List<ScreenWall>,
        brick: BrickFrameSystem,
    ): List<GearItem> {
        var full = 0
        var half = 0
        for (w in walls) {
            // Counts come from the brick system's own layout for each wall's width and height.
            val c = brick.countsFor(w.widthPanels, w.heightRows)
            full += c.fullFrames
            half += c.halfFrames
        }
        // Frames carry no spare. Zero counts are dropped.
        return listOf(
            if (full > 0) GearItem(
                name = brick.fullFrameName,
                category = GearItem.GearCategory.RIGGING_HARDWARE,
                calculated = full,
                spare = 0,
                notes = "2×2 panels · ${brick.fullFrameKg} kg · brick layered",
            ) else null,
            if (half > 0) GearItem(
                name = brick.halfFrameName,
                category = GearItem.GearCategory.RIGGING_HARDWARE,
                calculated = half,
                spare = 0,
                notes = "1×2 panels · ${brick.halfFrameKg} kg · offset-row ends",
            ) else null,
        ).filterNotNull()
    }

    /** Full and half bars of the brick system summed over [walls]. Shared by
     *  the floor rig and the hanging rig; only the full bars carry the spare. */
    private fun brickBars(
        walls: List<ScreenWall>,
        brick: BrickFrameSystem,
        cat: GearItem.GearCategory,
        spare: Int,
    ): List<GearItem> {
        var bars = 0
        var halfBars = 0
        for (w in walls) {
            val c = brick.countsFor(w.widthPanels, w.heightRows)
            bars += c.bars
            halfBars += c.halfBars
        }
        // Only full bars carry the rule's spare. Half bars are always 0 spare.
        return listOf(
            if (bars > 0) GearItem(
                name = brick.barName,
                category = cat,
                calculated = bars,
                spare = spare,
                notes = "2 panels wide · ${brick.barKg} kg · 1 per 2 columns",
            ) else null,
            if (halfBars > 0) GearItem(
                name = brick.halfBarName,
                category = cat,
                calculated = halfBars,
                spare = 0,
                notes = "1 panel wide · ${brick.halfBarKg} kg · odd-width end",
            ) else null,
        ).filterNotNull()
    }

    /** Generic hanging rig: 1m hanging bars plus 0.5m bars on odd-column
     *  ends, counted per hanging run of every hanging display. */
    private fun standardHangingRig(
        hangingWalls: List<ScreenWall>,
        family: String,
        spare: Int,
    ): List<GearItem> {
        // No hanging walls means no hanging bars, even when the rule exists.
        if (hangingWalls.isEmpty()) return emptyList()
        val (oneMeter, halfMeter) = barSplit(hangingWalls, byRuns = true)
        val hang = GearItem.GearCategory.RIGGING_HANGING
        val items = mutableListOf<GearItem?>()
        fun add(name: String, qty: Int, itemNote: String) {
            if (qty > 0) items.add(
                GearItem(
                    name = name, category = hang,
                    calculated = qty,
                    spare = spare,
                    notes = itemNote,
                ),
            )
        }
        add("$family Hanging Bar (1m)", oneMeter, "For $family · 1 per 2 columns")
        add("$family Hanging Bar (0.5m)", halfMeter, "For $family · odd-column ends")
        return items.filterNotNull()
    }

    /** (1m bars, 0.5m bars) over [walls]: each run of n columns takes
     *  n / colsPerBar full bars plus one half bar for any remainder, where
     *  colsPerBar is the number of panels in one metre (at least 1).
     *  [byRuns]: each wall is split into its hanging runs; otherwise the
     *  whole width is a single run. */
    private fun barSplit(
        walls: List<ScreenWall>,
        byRuns: Boolean = false,
    ): Pair<Int, Int> {
        var one = 0
        var half = 0
        for (w in walls) {
            // Walls with no columns or rows contribute nothing.
            if (w.widthPanels <= 0 || w.heightRows <= 0) continue
            // A zero or negative panel width would make the division by panelWidthMM meaningless,
            // so such walls add no bars.
            if (w.panelWidthMM <= 0) continue
            // Panels per metre, rounded and never below 1, so n / colsPerBar and n % colsPerBar
            // cannot divide by zero. Example: 500 mm panels give 2, 7 columns give 3 full bars and
            // 1 half bar. 600 mm panels round 1.67 to 2.
            val colsPerBar = (1000.0 / w.panelWidthMM)
                .roundToInt().coerceAtLeast(1)
            // With byRuns each hanging run is counted separately. Otherwise the whole width is one
            // run.
            val runs = if (byRuns) w.hangingRuns() else listOf(w.widthPanels)
            for (n in runs) {
                // Every run counts on its own, so two odd runs on one wall need two half bars.
                one += n / colsPerBar
                if (n % colsPerBar != 0) half += 1
            }
        }
        return one to half
    }

    /**
     * The rate scales the chosen measure and the result rounds up, so any fraction buys a whole
     * item. Example: 7 columns × 0.5 gives 4. Fixed truncates the rate instead. Unknown modes
     * count per panel.
     */
    private fun quantityFor(
        rule: CatalogGearRule,
        panels: Int,
        rows: Int,
        cols: Int,
        screens: Int,
        watts: Double,
    ): Int = when (rule.quantityMode) {
        "Fixed" -> rule.rate.toInt()
        "Per Column" -> Math.ceil(cols * rule.rate).toInt()
        "Per Row" -> Math.ceil(rows * rule.rate).toInt()
        "Per Screen" -> Math.ceil(screens * rule.rate).toInt()
        "Per Kilowatt" ->
            if (watts > 0) Math.ceil((watts / 1000.0) * rule.rate).toInt() else 0
        else -> Math.ceil(panels * rule.rate).toInt()
    }
}
