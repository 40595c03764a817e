package com.lorlanix.models

/*
 * Enforces shared signal settings (frequency, bit depth, switch mode) within a processor
 * group, or within a sub-group when one is assigned.
 */

/**
 * Canonical signal-group key: the sub-group when one is assigned, else the processor group.
 */
private fun signalGroupKey(wall: ScreenWall): String? {
    // A sub-group takes precedence over the processor group, and the prefixes keep a sub-group ID
    // from colliding with an equal processor-group ID.
    wall.subgroupID?.let { return "s:$it" }
    wall.processorGroupID?.let { return "g:$it" }
    return null
}

/** The most common value; ties resolve to the value of the group's earliest screen (stable). */
private fun <T> groupConsensus(members: List<ScreenWall>, selector: (ScreenWall) -> T): T {
    val counts = members.groupingBy(selector).eachCount()
    // Safe to call max() because members is never empty: groupBy only creates non-empty lists.
    val max = counts.values.max()
    val primary = selector(members.first())
    // Checking the first member before scanning keeps ties stable, so for counts 60Hz:2 and 50Hz:2
    // where the first screen is 50Hz, 50Hz wins.
    if (counts[primary] == max) return primary
    return counts.entries.first { it.value == max }.key
}

/**
 * Sets frequency / bit depth / switch mode to the consensus of each group (sub-group when
 * assigned, else processor group) that has at least two non-empty walls; everything else,
 * resolution included, is untouched.
 */
internal fun harmonizeGroupSignalSettings(walls: List<ScreenWall>): List<ScreenWall> {
    val groups = walls
        .filter { !it.isEmpty && signalGroupKey(it) != null }
        .groupBy { signalGroupKey(it)!! }
    if (groups.isEmpty()) return walls
    val fixes = HashMap<String, Triple<Frequency, BitDepth, HeliosSwitchMode>>()
    for ((key, members) in groups) {
        // A lone screen has nothing to disagree with, so it is left as is.
        if (members.size < 2) continue
        fixes[key] = Triple(
            groupConsensus(members) { it.frequency },
            groupConsensus(members) { it.bitDepth },
            groupConsensus(members) { it.heliosSwitchMode },
        )
    }
    if (fixes.isEmpty()) return walls
    return walls.map { w ->
        val fix = signalGroupKey(w)?.let { fixes[it] } ?: return@map w
        // Unchanged walls are returned as the same instance rather than a copy.
        if (w.frequency == fix.first && w.bitDepth == fix.second && w.heliosSwitchMode == fix.third) w
        else w.copy(frequency = fix.first, bitDepth = fix.second, heliosSwitchMode = fix.third)
    }
}

/**
 * How many screens [harmonizeGroupSignalSettings] would correct in signal settings.
 */
internal fun countGroupSignalDrift(walls: List<ScreenWall>): Int {
    val fixed = harmonizeGroupSignalSettings(walls)
    // Index-aligned comparison works because harmonizing maps one-to-one and keeps order.
    return fixed.zip(walls).count { (f, o) ->
        f.frequency != o.frequency || f.bitDepth != o.bitDepth || f.heliosSwitchMode != o.heliosSwitchMode
    }
}
