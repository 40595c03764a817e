package com.lorlanix.gear.rules

import kotlin.math.abs

/**
 * Scores how well an inventory item name matches a needed gear name: overlap of canonical words,
 * adjusted for length agreement and penalized when connectors, series, families, kinds or
 * shapes disagree.
 */
object GearMatchSuggester {
    // Connector / product vocabulary (lowercased) mapped to canonical tokens.
    private val synonyms = mapOf(
        "soca" to "socapex", "socapex" to "socapex",
        "powercon" to "true1", "true1" to "true1", "pctrue1" to "true1",
        "ethercon" to "ethercon", "cat6" to "ethercon", "cat6a" to "ethercon", "etherc" to "ethercon",
        "fiber" to "fiber", "fibre" to "fiber", "fbr" to "fiber", "lc" to "fiber", "opticalcon" to "fiber",
        "jumper" to "jumper", "jumpers" to "jumper", "ext" to "jumper", "extension" to "jumper",
        "header" to "hangbar", "hanging" to "hangbar", "hanger" to "hangbar", "flybar" to "hangbar",
        "base" to "base", "foot" to "base", "feet" to "base",
        "distro" to "distro", "distribution" to "distro",
        "processor" to "processor", "proc" to "processor",
        "switch" to "switch",
        "tile" to "tile", "tiles" to "tile", "panel" to "tile", "cabinet" to "tile",
        "breakout" to "breakout", "2fer" to "twofer", "twofer" to "twofer", "y" to "twofer",
        "graphite" to "gp", "gp" to "gp", "gp2" to "gp", "gp2v2" to "gp",
        "blackpearl" to "bp", "bp" to "bp",
        "onyx" to "bo", "bo" to "bo",
        "carbon" to "cb", "cb" to "cb",
        "sandbag" to "ballast", "bag" to "ballast", "ballast" to "ballast",
        "truss" to "truss",
        "laser" to "laser", "level" to "level", "mallet" to "mallet",
        "divider" to "divider", "splitter" to "divider", "converter" to "divider",
        "rack" to "rack", "trunking" to "rack",
        "kit" to "kit", "package" to "kit", "pkg" to "kit"
    )

    /**
     * Dropped before synonym lookup, so "x" and "-" never reach the series rule or the synonym
     * table.
     */
    private val noise = setOf(
        "the", "and", "for", "led", "roe", "with", "cable", "cables", "of", "to", "pin", "mm",
        "v2", "-", "x"
    )

    // Product families: names from different families are treated as different products.
    private val families = setOf(
        "gp", "bp", "bo", "cb", "ax", "pl", "ruby", "sapphire", "vanish", "quartz",
        "strip", "mc7", "mch7", "kappa", "pandora", "hibino", "glux", "nx4", "c5", "c16",
        "df5", "aoto"
    )

    // Item shapes: a need and an item naming different shapes are penalized.
    private val shapes = setOf(
        "jumper", "breakout", "twofer", "divider", "hangbar", "base", "distro", "processor",
        "switch", "tile", "ballast", "truss", "kit", "rack"
    )

    /** Score at or above which a suggestion counts as confident. */
    const val CONFIDENT = 0.7

    /**
     * Canonical word set of a name: lowercase, split on letters/digits/dots, drop noise and bare
     * numbers or lengths like "25ft" or "1.5m", map synonyms. Duplicates collapse, so "Jumper
     * jumpers" counts once.
     */
    fun words(name: String): Set<String> {
        // Dots are kept inside tokens so "1.5m" is filtered as one length.
        val w = Regex("[A-Za-z0-9.]+").findAll(name.lowercase())
            .map { it.value.trim('.') }
            .filter { it.isNotEmpty() && it !in noise && !Regex("\\d+(\\.\\d+)?(ft|m|mm)?").matches(it) }
            .map { t -> Regex("^([1-8])[wx]$").find(t)?.let { "w${it.groupValues[1]}" } ?: synonyms[t] ?: t } // 5W, 7x → w5, w7
            .toMutableSet()
        // Socapex together with True1 implies a breakout cable.
        if ("socapex" in w && "true1" in w) w.add("breakout")
        // Empty when every token is noise or a number; score then returns 0.
        return w
    }

    /** 0..1 similarity of two gear names; [suggest] keeps scores at or above its floor (0.45 by default). */
    fun score(need: String, item: String): Double {
        val a = words(need)
        val b = words(item)
        // Guards the divisions below against empty sets.
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val shared = a.intersect(b)
        // Overlap coefficient against the smaller set plus a Dice term, weighted equally.
        val overlap = shared.size.toDouble() / minOf(a.size, b.size).coerceAtLeast(1)
        // Example: sizes 3 and 4 sharing 2 give overlap 2/3, dice 4/7, s ≈ 0.62.
        val dice = 2.0 * shared.size / (a.size + b.size)
        var s = 0.5 * overlap + 0.5 * dice
        // Fewer than two shared words between multi-word names: halve.
        if (shared.size < 2 && minOf(a.size, b.size) > 1) s *= 0.5
        // Length agreement: near-identical lengths boost, others are penalized by their ratio.
        val la = GearResolver.lengthFt(need)
        val lb = GearResolver.lengthFt(item)
        if (la != null && lb != null) {
            // Floor of 0.01 keeps a zero length from dividing by zero.
            val ratio = maxOf(la, lb) / minOf(la, lb).coerceAtLeast(0.01)
            s *= when {
                // 10 ft vs 10.5 ft boosts; 10 vs 15 gives ratio 1.5, so 0.85; 10 vs 25 gives 0.55.
                abs(la - lb) < 0.6 -> 1.25
                ratio <= 2.0 -> 0.85
                else -> 0.55
            }
        }
        // Both names mention connectors but share none: heavy penalty.
        val connectors = setOf("socapex", "true1", "ethercon", "fiber", "hdmi")
        val ca = a.intersect(connectors)
        val cb = b.intersect(connectors)
        // Applied only when both sides name a connector; a name without one is not penalized.
        if (ca.isNotEmpty() && cb.isNotEmpty() && ca.intersect(cb).isEmpty()) s *= 0.2
        val kinds = setOf("socapex", "true1", "ethercon", "fiber", "jumper", "hangbar", "base",
            "distro", "processor", "switch", "tile", "breakout", "twofer", "ballast", "truss")
        // Series tokens (w1..w8): a mismatch is penalized, a match nudged up.
        val wa = a.filter { it.matches(Regex("w[1-8]")) }.toSet()
        val wb = b.filter { it.matches(Regex("w[1-8]")) }.toSet()
        // Boosts can push s past 1; the final clamp caps it.
        if (wa.isNotEmpty() && wb.isNotEmpty()) s = if (wa.intersect(wb).isEmpty()) s * 0.3 else s * 1.1
        // Product families: a mismatch is penalized, a match nudged up.
        val fa = a.intersect(families)
        val fb = b.intersect(families)
        if (fa.isNotEmpty() && fb.isNotEmpty()) {
            s = if (fa.intersect(fb).isEmpty()) s * 0.3 else s * 1.15
        }
        // Both names name a kind of gear but share none.
        val ka = a.intersect(kinds)
        val kb = b.intersect(kinds)
        // Kinds overlap shapes and connectors, so one mismatch can be penalized by several rules
        // in turn.
        if (ka.isNotEmpty() && kb.isNotEmpty() && ka.intersect(kb).isEmpty()) s *= 0.3
        // Shapes: penalize a need shape the item lacks, and an item shape the need lacks.
        val sa = a.intersect(shapes)
        val sb = b.intersect(shapes)
        // Together with the next line, disjoint shapes on both sides cost 0.4 × 0.4 = 0.16.
        if (sa.isNotEmpty() && sa.intersect(sb).isEmpty()) s *= 0.4
        // Also fires when the need names no shape but the item does.
        if ((sb - sa).isNotEmpty() && sa.intersect(sb).isEmpty()) s *= 0.4  // item shape the need never names
        // Clamp comes last so boosts applied after the length factor cannot exceed 1.
        return s.coerceIn(0.0, 1.0)
    }

    /**
     * Ties keep input order because sortedByDescending is stable; limit caps results after
     * filtering.
     */
    fun suggest(need: String, items: Collection<String>, limit: Int = 3, minScore: Double = 0.45): List<Pair<String, Double>> =
        items.map { it to score(need, it) }
            .filter { it.second >= minScore }
            .sortedByDescending { it.second }
            .take(limit)
}
