package com.lorlanix.ui

import com.lorlanix.models.ScreenWall
import java.util.UUID

// ── Screen naming utilities ───────────────────────────────────────────────────
//   group members → "<group label>.N" (carries over custom group names)
//   standalone walls → custom name or "Screen N"

/** De-duplicate walls, returning one representative per visible group/parent card. */
fun visibleWalls(walls: List<ScreenWall>): List<ScreenWall> {
    // Sets record which groups already have a representative, so only the first wall of each group
    // survives the filter, in list order.
    val seenGroups  = mutableSetOf<String>()
    val seenParents = mutableSetOf<String>()
    return walls.filter { w ->
        val sid = w.subgroupID?.toString()
        val gid = w.processorGroupID?.toString()
        when {
            // subgroupID is tested before processorGroupID, so a wall in both a parent and a
            // processor group counts once, under its parent.
            sid != null -> seenParents.add(sid)                    // parent-group representative
            gid != null -> seenGroups.add(gid)                     // processor-group representative
            else        -> true                                    // standalone screen
        }
    }
}

/** Index-based default name — never uses custom name or cardinal suffix. */
private fun rawScreenName(wall: ScreenWall, allWalls: List<ScreenWall>): String {
    // A wall absent from the visible list, such as a non-first group member, falls back to its
    // index in allWalls. An unknown id yields "Screen 1".
    val idx = visibleWalls(allWalls).indexOfFirst { it.id == wall.id }.takeIf { it >= 0 } ?: allWalls.indexOfFirst { it.id == wall.id }.coerceAtLeast(0)
    return "Screen ${idx + 1}"
}

fun screenDisplayName(wall: ScreenWall, allWalls: List<ScreenWall>): String {
    // A custom wall name always wins, even for group members.
    if (wall.name.isNotEmpty()) return wall.name
    val gid = wall.processorGroupID
    return if (gid != null) {
        // Walls in a processor group get member names from their group. Other walls get plain
        // auto-numbers.
        groupMemberDefaultName(wall, allWalls.filter { it.processorGroupID == gid }, allWalls)  // parent group
    } else {
        rawScreenName(wall, allWalls)   // auto-number
    }
}

// ── Parent-group name helpers ─────────────────────────────────────────────────

/** Number-based default: "Parent Group 1", "Parent Group 2", … */
fun parentGroupDefaultName(parentWalls: List<ScreenWall>, allWalls: List<ScreenWall>): String {
    val w = parentWalls.firstOrNull() ?: return "Parent Group 1"
    val parentReps = visibleWalls(allWalls).filter { it.subgroupID != null }
    // Numbering follows parent representatives only, so with walls [standalone, parent A, parent
    // B], B becomes "Parent Group 2".
    val idx = parentReps.indexOfFirst { it.subgroupID == w.subgroupID }.takeIf { it >= 0 } ?: 0
    return "Parent Group ${idx + 1}"
}

/** Card header / sidebar label — custom name overrides the number-based default. */
fun parentGroupLabel(parentWalls: List<ScreenWall>, allWalls: List<ScreenWall>): String {
    val w = parentWalls.firstOrNull() ?: return parentGroupDefaultName(parentWalls, allWalls)
    return w.subgroupName.ifEmpty { parentGroupDefaultName(parentWalls, allWalls) }
}

// ── Processor-group helpers ───────────────────────────────────────────────────

fun groupDefaultName(groupWalls: List<ScreenWall>, allWalls: List<ScreenWall>): String {
    val w = groupWalls.firstOrNull() ?: return "Screen 1"
    val sid = w.subgroupID  // set → child group inside a parent; null → standalone group
    return if (sid != null) {
        // Per-parent numbering "Group N" for child groups
        val seenGids = mutableSetOf<UUID>()
        // Child groups are numbered within their own parent. Walls under the parent with no
        // processorGroupID are dropped and never take a number.
        val childGroupReps = allWalls.filter { it.subgroupID == sid }
            .filter { c -> c.processorGroupID?.let { gid -> seenGids.add(gid) } ?: false }
        val gidIdx = childGroupReps.indexOfFirst { it.processorGroupID == w.processorGroupID }
            .takeIf { it >= 0 } ?: 0
        "Group ${gidIdx + 1}"
    } else {
        val vWalls = visibleWalls(allWalls)
        val idx = vWalls.indexOfFirst { it.processorGroupID == w.processorGroupID }.takeIf { it >= 0 }
            ?: vWalls.indexOf(w).takeIf { it >= 0 } ?: 0
        "Screen ${idx + 1}"
    }
}

fun groupLabel(groupWalls: List<ScreenWall>, allWalls: List<ScreenWall>): String {
    val w = groupWalls.firstOrNull() ?: return groupDefaultName(groupWalls, allWalls)
    // The group name is tried first, then the first wall's own name, then the numbered default.
    return w.groupName.ifEmpty { w.name }.ifEmpty { groupDefaultName(groupWalls, allWalls) }
}

fun groupMemberDefaultName(member: ScreenWall, groupWalls: List<ScreenWall>, allWalls: List<ScreenWall>): String {
    val rep  = groupWalls.firstOrNull()
    val idx  = groupWalls.indexOfFirst { it.id == member.id }.takeIf { it >= 0 } ?: 0
    return if (rep?.subgroupID != null) {
        // Child-group member: custom group name plus position, otherwise the raw screen name
        val customLabel = rep.groupName.ifEmpty { rep.name }
        // With custom label "Left" and a member at index 2, this gives "Left.3".
        if (customLabel.isNotEmpty()) "$customLabel.${idx + 1}"
        else rawScreenName(member, allWalls)
    } else {
        "${groupLabel(groupWalls, allWalls)}.${idx + 1}"
    }
}
