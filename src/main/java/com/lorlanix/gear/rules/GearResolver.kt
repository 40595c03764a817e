package com.lorlanix.gear.rules

import com.lorlanix.models.ClientInventory
import com.lorlanix.models.GearItem
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.round

/**
 * Adjusts the math-derived gear list with a client's inventory profile:
 *  1. applies the profile's built-in edits (disable / spare / case pack),
 *  2. resolves the profile's RULE items against the project facts, adds a
 *     line for each one with a positive count and drops the lines they
 *     replace or fill,
 *  3. swaps FILLS items onto the lines they fill,
 *  4. expands kits into part lines, scaled by the kit line's total,
 *  5. when the inventory tracks stock, marks lines the stock can't cover
 *     with [GearItem.shortBy] and suggests [GearItem.substitutes].
 *
 * With neither an inventory nor a profile, [resolve] returns the base list
 * as is. A missing profile with an inventory present uses an empty profile.
 */
object GearResolver {

    /**
     * Which rule items a [resolve] call evaluates: all of them, only the
     * per-screen ones, or only the project-wide ones. Built-in edits,
     * fills and kits apply on every call.
     */
    enum class Scope {
        /** Every rule item. */
        ALL,
        /** Rule items that are not project-wide. */
        SCREENS,
        /** Project-wide rule items (see [isProjectWide]). */
        PROJECT,
    }

    /** True when this template's demand is project-wide rather than per screen. */
    fun isProjectWide(t: RuleTemplate): Boolean = t in setOf(
        RuleTemplate.FIXED, RuleTemplate.IF_PRESENT,
        RuleTemplate.BY_LOAD, RuleTemplate.PER_DISTRO, RuleTemplate.FORMULA,
    )

    /** A FORMULA rule marked `eachScreen` counts as per screen. */
    fun isProjectWide(r: RuleSpec): Boolean =
        isProjectWide(r.template) &&
            !(r.template == RuleTemplate.FORMULA && r.eachScreen)

    fun resolve(
        base: List<GearItem>,
        inventory: ClientInventory?,
        profile: InventoryProfile?,
        facts: ProjectFacts?,
        scope: Scope = Scope.ALL,
    ): List<GearItem> {
        // Both absent means there is nothing to apply, so the base list is returned unchanged,
        // including any shortBy already on it.
        if (inventory == null && profile == null) return base
        val prof = profile ?: InventoryProfile()

        val inv = inventory

        // 1 — built-in edits: disable, spare, case pack.
        var lines = base.mapNotNull { gi ->
            val edit = prof.builtInEdits[gi.key] ?: return@mapNotNull gi
            // A disabled built-in line is dropped before rules run, so a FOLLOWS rule aimed at it
            // sees no quantity.
            if (edit.disabled) return@mapNotNull null
            // The spare is worked from the calculated count, and the case count then from the
            // total that includes that spare.
            val withNum = gi.copy(spare = edit.spare?.of(gi.calculated) ?: gi.spare)
            if (edit.casePack != null) withNum.copy(casesNeeded = cases(withNum.total, edit.casePack))
            else withNum
        }
        val custom = mutableListOf<GearItem>()
        val replaced = mutableSetOf<String>()
        // 2-3 — rule items, evaluated only when project facts are given
        //     and limited to the rules this call's scope owns.
        if (facts != null) {
            val ruled = prof.items.filter { r ->
                r.rule != null && when (scope) {
                    Scope.ALL -> true
                    Scope.SCREENS -> !isProjectWide(r.rule)
                    Scope.PROJECT -> isProjectWide(r.rule)
                }
            }
            // Pass 1 — demand → counts. BAR_SPLIT rules sharing a
            // barGroup are split together; FOLLOWS take another item's
            // count.
            val counts = mutableMapOf<String, Int>()   // rule item → count this pass
            for (r in ruled) {
                val rule = r.rule!!
                if (rule.template == RuleTemplate.BAR_SPLIT ||
                    rule.template == RuleTemplate.FOLLOWS
                ) continue
                RuleEngine.count(rule, r.fits, facts)?.let { counts[r.item] = it }
            }
            // BAR_SPLIT rules with a blank or missing barGroup each form a group of one, keyed by
            // their own item.
            ruled.filter { it.rule!!.template == RuleTemplate.BAR_SPLIT }
                .groupBy { it.rule!!.barGroup?.takeIf { g -> g.isNotBlank() } ?: it.item }
                .forEach { (_, group) ->
                    counts.putAll(RuleEngine.splitBars(group, facts))
                }
            // FOLLOWS chains settle a few rounds deep (rule items
            // following rule items).
            val follows = ruled.filter { it.rule!!.template == RuleTemplate.FOLLOWS }
            // Three rounds let a FOLLOWS item pick up a count set in the same loop by another
            // FOLLOWS item listed after it; chains deeper than that may keep a count from an
            // earlier round.
            repeat(3) {
                for (r in follows) {
                    val target = r.rule!!.target ?: continue
                    // A target with no rule count falls back to the summed calculated count of
                    // base lines matching it by key or name, so it reads the base list after
                    // built-in edits but before rule items replace or fill anything.
                    val targetQty = counts[target]
                        ?: lines.filter { it.key == target || it.name == target }
                            .sumOf { it.calculated }
                    counts[r.item] = RuleEngine.finish(r.rule, targetQty.toDouble())
                }
            }
            // Pass 2 — collect replaced / filled keys and add a line for
            // each rule item with a positive count.
            for (r in ruled) {
                val q = counts[r.item] ?: 0
                // Replaced and filled keys are collected even when the count is zero, so a rule
                // item with nothing to add still removes the lines it stands for.
                replaced += r.replaces
                r.fills?.let { replaced += it }
                if (q <= 0) continue
                val entry = inv?.entry(r.item)
                custom += GearItem(
                    name = r.item,
                    category = categoryOf(r, entry?.category),
                    calculated = q,
                    spare = r.spare?.of(q) ?: 0,
                    casesNeeded = r.casePack?.let { cases(q + (r.spare?.of(q) ?: 0), it) } ?: 0,
                    notes = listOfNotNull(
                        r.rule!!.template.label.lowercase()
                            .replaceFirstChar { it.uppercase() },
                        entry?.notes?.takeIf { it.isNotBlank() },
                    ).joinToString(" · "),
                    key = r.item,
                )
            }
        }

        // Dropping replaced lines happens before FILLS, so a line both replaced and filled is gone
        // and no filler takes it.
        lines = lines.filterNot { it.key in replaced }

        // 4 — FILLS: filler items take over the line they fill. With
        //     tracked stock and several candidates the line is split
        //     across them by stock; otherwise the first candidate takes
        //     the whole line.
        val fillers = prof.items.filter { it.fills != null && it.rule == null }
            .groupBy { it.fills!! }
        val tracked = inv?.tracksStock == true
        lines = lines.flatMap { gi ->
            val cands = fillers[gi.key]?.sortedWith(
                compareBy({ it.priority }, { it.lengthFt ?: lengthFt(it.item) ?: 0.0 })
            )
            fun notesFor(r: ItemRule) = listOfNotNull(
                gi.notes?.takeIf { it.isNotBlank() },
                inv?.entry(r.item)?.notes?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            when {
                cands.isNullOrEmpty() -> listOf(gi)
                // Ballast: the line needs pounds, not pieces. Bags are
                // rounded up and the pounds supplied ride along in the line.
                gi.ballastLbs > 0 -> fillByWeight(gi, cands, inv, tracked)
                // Split by counted stock; the last candidate absorbs
                // whatever the others' stock can't cover.
                tracked && cands.size != 1 -> {
                    val out = ArrayList<GearItem>()
                    var left = gi.calculated
                    cands.forEachIndexed { i, r ->
                        if (left <= 0) return@forEachIndexed
                        val stock = inv?.countedStock(r.item)
                        // The last candidate, or one without counted stock, takes everything left,
                        // so the split always covers the whole line even past stock; the stock
                        // check later marks the shortfall.
                        val want = if (i == cands.lastIndex || stock == null) left
                                   else minOf(left, stock)
                        if (want > 0) {
                            // Only the first emitted line carries the original spare, so the spare
                            // is not counted once per split line.
                            val first = out.isEmpty()
                            out += resolveLine(::notesFor, gi, r, want,
                                               spare = if (first) gi.spare else 0)
                        }
                        left -= want
                    }
                    // All wants were zero only when the line's calculated count was zero or less;
                    // the first candidate still takes the line so it is not lost.
                    if (out.isEmpty()) listOf(resolveLine(::notesFor, gi, cands.first(),
                                                          gi.calculated, gi.spare))
                    else out
                }
                else -> listOf(resolveLine(::notesFor, gi, cands.first(),
                                           gi.calculated, gi.spare))
            }
        }

        // 5 — add the rule item lines.
        // 6 — expand kits into part lines.
        val withKits = (lines + custom).flatMap { gi ->
            val kit = prof.rule(gi.name)?.kit.orEmpty()
            if (kit.isEmpty()) listOf(gi) else
                listOf(gi) + kit.filter { it.qty > 0 && it.name.isNotBlank() }
                    .map { k ->
                        GearItem(
                            name = k.name,
                            category = gi.category,
                            calculated = (gi.total.toLong() * k.qty)
                                .coerceIn(0L, 1_000_000L).toInt(),
                            spare = 0,
                            casesNeeded = 0,
                            notes = "In ${gi.name}",
                            key = "kit:${gi.name}:${k.name}",
                            kitOf = gi.name,
                        )
                    }
        }
        // Stock check: kit part lines are skipped; each item's total
        // demand across its lines is compared with its counted stock.
        if (tracked && inv != null) {
            // Demand is summed by name over all non-kit lines, because one item can appear on
            // several lines, such as a base line and a split fill line; each such line gets the
            // same shortBy.
            val usedByName = withKits.filter { it.kitOf == null }
                .groupBy { it.name }.mapValues { (_, v) -> v.sumOf { it.total } }
            for (gi in withKits) {
                if (gi.kitOf != null) continue
                val stock = inv.countedStock(gi.name) ?: continue
                // The fallback is only reached for names missing from the map, which the shown
                // filter never produces for non-kit lines.
                val need = usedByName[gi.name] ?: gi.total
                if (need > stock) {
                    // Lines are mutated in place here; kit part lines are never marked even when
                    // their item is tracked.
                    gi.shortBy = need - stock
                    gi.substitutes = substitutesFor(gi, prof, inv, usedByName)
                }
            }
        }
        return withKits
    }

    /**
     * Weight of one unit of a rule item in pounds: the inventory entry's
     * weight first, then the rule's own positive weight, then a weight
     * token in the item name. Null when none of them gives one.
     */
    fun unitWeightLbs(r: ItemRule, inv: ClientInventory? = null): Double? {
        inv?.entry(r.item)?.weightLbs?.takeIf { it > 0 && !it.isNaN() }?.let { return it }
        return r.weightLbs?.takeIf { it > 0 && !it.isNaN() } ?: weightFromName(r.item)
    }

    /** Pounds from a "50lb", "50 lbs", "50#" or "23 kg" token in the name,
     *  or null when there is none or it is not positive. */
    fun weightFromName(name: String): Double? {
        // The negative lookahead keeps "50lbsx" or "50#a" from matching; the pound form is tried
        // before kilograms.
        Regex("""(\d+(?:\.\d+)?)\s*(?:lbs?|#)(?![a-z])""", RegexOption.IGNORE_CASE)
            .find(name)?.let {
                return it.groupValues[1].toDouble().takeIf { w -> w > 0 }
            }
        Regex("""(\d+(?:\.\d+)?)\s*kgs?(?![a-z])""", RegexOption.IGNORE_CASE)
            .find(name)?.let {
                // Kilograms convert at 2.20462 lb each, so "23 kg" gives about 50.7 lb.
                return (it.groupValues[1].toDouble() * 2.20462).takeIf { w -> w > 0 }
            }
        return null
    }

    /** Bag counts round up; each line shows the pounds it supplies. */
    private fun fillByWeight(
        gi: GearItem,
        cands: List<ItemRule>,
        inv: ClientInventory?,
        tracked: Boolean,
    ): List<GearItem> {
        // Bag weight used when neither the inventory nor the rule gives one.
        val builtInUnit = 50.0
        // With tracked stock and several candidates the ballast is split
        // by stock; the last candidate absorbs whatever pounds the others
        // can't cover.
        if (tracked && cands.size != 1) {
            val out = ArrayList<GearItem>()
            var left = gi.ballastLbs
            cands.forEachIndexed { i, r ->
                if (left <= 1e-9) return@forEachIndexed
                val want = fillByWeightBagsFor(inv, builtInUnit, left, r)
                val stock = inv?.countedStock(r.item)
                // Bags are capped by stock except on the last candidate, which takes whatever
                // pounds remain. Example: 180 lb left, 50 lb bags, 2 in stock gives 2 bags and
                // leaves 80 lb for the next.
                val bags = if (i == cands.lastIndex || stock == null) want
                           else minOf(want, stock)
                if (bags > 0) out += fillByWeightLine(inv, gi, builtInUnit, r, bags)
                left -= bags * fillByWeightUnit(inv, builtInUnit, r)
            }
            // When every candidate got zero bags, falls through so the first candidate still
            // supplies the whole ballast.
            if (out.isNotEmpty()) return out
        }
        val r = cands.first()
        val bags = fillByWeightBagsFor(inv, builtInUnit, gi.ballastLbs, r)
        return listOf(fillByWeightLine(inv, gi, builtInUnit, r, bags))
    }

    private fun fmtLbs(v: Double): String =
        if (abs(v - round(v)) < 1e-6) "${round(v).toLong()}"
        else "${(round(v * 10) / 10).toString()}"

    /** Up to three alternates with free stock for a short line: items
     *  filling the same line, sharing its bar group, or of the same kind,
     *  nearest length first. */
    private fun substitutesFor(
        gi: GearItem,
        prof: InventoryProfile,
        inv: ClientInventory,
        used: Map<String, Int>,
    ): List<String> {
        val me = prof.rule(gi.name)
        val myLen = me?.lengthFt ?: lengthFt(gi.name)
        val myKind = kindOf(gi.name)
        return inv.items.keys.asSequence()
            .filter { it != gi.name }
            .filter { name ->
                val r = prof.rule(name)
                // Matches items filling the same line as this one, or, when this item fills
                // nothing, items filling this line's key.
                r?.fills?.let { it == (me?.fills ?: gi.key) } == true ||
                    r?.rule?.barGroup?.let { it == me?.rule?.barGroup } == true ||
                    kindOf(name) == myKind
            }
            .mapNotNull { name ->
                val free = (inv.countedStock(name) ?: return@mapNotNull null) - (used[name] ?: 0)
                if (free <= 0) return@mapNotNull null
                Triple(name, free, prof.rule(name)?.lengthFt ?: lengthFt(name))
            }
            .sortedBy { (_, _, len) ->
                if (myLen == null || len == null) Double.MAX_VALUE else abs(len - myLen)
            }
            .take(3)
            .map { (n, free, _) -> "$n ($free free)" }
            .toList()
    }

    /**
     * A zero or negative pack size or total gives no cases. Example: total 10 in packs of 4 gives
     * 3.
     */
    private fun cases(total: Int, pack: Int): Int =
        if (pack <= 0 || total <= 0) 0
        else kotlin.math.ceil(total.toDouble() / pack).toInt()

    private fun categoryOf(r: ItemRule, invCategory: String?): GearItem.GearCategory {
        // Rigging items go to floor or hanging by the rule's rigging
        // marker, and to hardware when it has none.
        val cat = r.category ?: invCategory.orEmpty()
        return when {
            // Matching ignores case, so "rigging" from the inventory is treated the same as
            // "Rigging" from the rule.
            cat.equals("Rigging", ignoreCase = true) -> when (r.rule?.rigging) {
                com.lorlanix.gear.rules.RiggingFilter.STACKED ->
                    GearItem.GearCategory.RIGGING_FLOOR
                com.lorlanix.gear.rules.RiggingFilter.HANGING ->
                    GearItem.GearCategory.RIGGING_HANGING
                else -> GearItem.GearCategory.RIGGING_HARDWARE
            }
            cat.equals("Accessory", ignoreCase = true) -> GearItem.GearCategory.ACCESSORIES
            else -> GearItem.GearCategory.from(cat)
        }
    }

    // ─── Shape helpers ──────

    private val lengthRegex = Regex(
        """(\d+(?:\.\d+)?)\s*(?:'|ft\b|foot\b|feet\b|m\b|meter\b|metre\b)""",
        RegexOption.IGNORE_CASE,
    )

    /** Length in feet from an item NAME, or null when the name carries
     *  no length token ("FD INSIDE CORNER", "CHAIN BAG 2"). Metre
     *  lengths like "FTG STRAP 1.5 METER" convert to feet. */
    fun lengthFt(name: String): Double? {
        val m = lengthRegex.find(name) ?: return null
        val v = m.groupValues[1].toDoubleOrNull() ?: return null
        // The unit is the text after the digits, so "10'" has unit "'" and stays feet while "1.5
        // METER" becomes about 4.92 ft.
        val unit = m.value.substring(m.groupValues[1].length)
            .trim().lowercase()
        // Any unit starting with m is metres, converted at 3.28084 ft each.
        return if (unit.startsWith("m")) v * 3.28084 else v
    }

    /** The item's name with its length token, digits and punctuation
     *  stripped, lowercased: "SPIGOT 10FT" → "spigot". */
    fun kindOf(name: String): String =
        lengthRegex.replace(name, " ")
            .replace(Regex("""[^A-Za-z]+"""), " ").trim().lowercase()

    private fun resolveLine(
        notesFor: (ItemRule) -> String,
        gi: GearItem,
        r: ItemRule,
        calc: Int,
        spare: Int,
    ): GearItem = gi.copy(
        name = r.item,
        calculated = calc,
        spare = r.spare?.of(calc) ?: spare,
        casesNeeded = r.casePack?.let { cases(calc + (r.spare?.of(calc) ?: spare), it) } ?: 0,
        notes = notesFor(r),
    )

    // Pounds per bag, shared by the bag count and the line builder so
    // both use the same figure.
    private fun fillByWeightUnit(
        inv: ClientInventory?, builtInUnit: Double, r: ItemRule,
    ): Double {
        // Falls back to the built-in 50 lb bag when no weight is known, so bag count and line
        // notes agree.
        return unitWeightLbs(r, inv) ?: builtInUnit
    }

    private fun fillByWeightLine(
        inv: ClientInventory?, gi: GearItem, builtInUnit: Double, r: ItemRule, bags: Int,
    ): GearItem {
        val unit = fillByWeightUnit(inv, builtInUnit, r)
        // Pounds supplied can exceed the asked ballast because bags round up: 120 lb in 50 lb bags
        // gives 3 bags and 150 lb.
        val suppliedLbs = bags * unit
        return gi.copy(
            name = r.item,
            calculated = bags,
            spare = r.spare?.of(bags) ?: 0,
            casesNeeded = r.casePack?.let { cases(bags + (r.spare?.of(bags) ?: 0), it) } ?: 0,
            notes = listOfNotNull(
                "${fmtLbs(unit)} lb each · ${fmtLbs(suppliedLbs)} lb ballast",
                inv?.entry(r.item)?.notes?.takeIf { it.isNotBlank() },
            ).joinToString(" · "),
            ballastLbs = suppliedLbs,
        )
    }

    private fun fillByWeightBagsFor(
        inv: ClientInventory?, builtInUnit: Double, lbs: Double, r: ItemRule,
    ): Int =
        ceil(lbs / fillByWeightUnit(inv, builtInUnit, r) - 1e-9)
            .toInt().coerceIn(0, 1_000_000)
}
