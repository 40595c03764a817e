package com.lorlanix.ui.exports

import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.screenDisplayName

/**
 * Partitions [walls] into logical-display groups:
 *
 *  1. Screens that share a **subgroup** → one group (parent group view)
 *  2. Otherwise, screens that share a **processor group** → one group (group-as-single-screen)
 *  3. Everything else → standalone singleton list
 *
 * Empty screens are excluded entirely.  A screen already placed in a group does not start a new one.
 */
fun buildSummaryGroups(walls: List<ScreenWall>): List<List<ScreenWall>> {
    val active = walls.filter { !it.isEmpty }
    val result = mutableListOf<List<ScreenWall>>()
    val assigned = mutableSetOf<String>()

    for (wall in active) {
        // Ids are compared as strings, so two screens with equal ids are treated as one and the
        // second is skipped.
        if (wall.id.toString() in assigned) continue
        val sgID = wall.subgroupID?.toString()
        val gID  = wall.processorGroupID?.toString()
        when {
            sgID != null -> {
                // Pulls every active screen with this subgroup, including ones earlier in the
                // list, so a subgroup is emitted once, at the position of its first member; empty
                // screens never join.
                val sgScreens = active.filter { it.subgroupID?.toString() == sgID }
                sgScreens.forEach { assigned.add(it.id.toString()) }
                result.add(sgScreens)
            }
            // Reached only when the screen has no subgroup; members with a subgroup that share
            // this processor group and are not yet placed are still pulled in here, so a screen
            // can end up in two groups.
            gID != null -> {
                val groupScreens = active.filter {
                    it.processorGroupID?.toString() == gID && it.id.toString() !in assigned
                }
                groupScreens.forEach { assigned.add(it.id.toString()) }
                result.add(groupScreens)
            }
            else -> {
                assigned.add(wall.id.toString())
                result.add(listOf(wall))
            }
        }
    }
    return result
}

/**
 * Returns a human-readable display name for a [group] of screens.
 *
 * - If the group contains subgroup members: the first non-empty subgroup name (or group name as fallback).
 * - If [groupMirrorMode][ScreenWall.groupMirrorMode] is on: `"name1 + name2 + …"`.
 * - Otherwise: the first non-empty [ScreenWall.groupName], then the first non-empty [ScreenWall.name].
 *
 * [allWalls] is forwarded to [screenDisplayName] for the mirror-mode and last-resort fallback paths.
 */
fun groupDisplayName(group: List<ScreenWall>, allWalls: List<ScreenWall>): String {
    val isParentGroup = group.any { it.subgroupID != null }
    // Throws on an empty group; buildSummaryGroups never yields one.
    val first = group.first()

    return when {
        isParentGroup -> {
            group.firstOrNull { it.subgroupName.isNotEmpty() }?.subgroupName
                ?: group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                ?: screenDisplayName(first, allWalls)
        }
        // A mirrored group of one falls through to the plain naming path instead of producing a
        // name with no separator.
        first.groupMirrorMode && group.size > 1 ->
            group.joinToString(" + ") { screenDisplayName(it, allWalls) }
        else ->
            group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                ?: group.firstOrNull { it.name.isNotEmpty() }?.name
                ?: screenDisplayName(first, allWalls)
    }
}

/**
 * The bounding pixel width of a group of screens, ignoring empty screens.
 * For a single screen, returns that screen's own [ScreenWall.pixelWidth].
 */
fun boundingPixelWidth(walls: List<ScreenWall>): Int {
    val active = walls.filter { !it.isEmpty }
    if (active.isEmpty()) return 0
    // Span from the leftmost column to the furthest right edge, e.g. screens at columns 0 and
    // 1920, each 1920 wide, give 3840.
    return active.maxOf { it.groupPanelCol + it.pixelWidth } -
           active.minOf { it.groupPanelCol }
}

fun boundingPixelHeight(walls: List<ScreenWall>): Int {
    val active = walls.filter { !it.isEmpty }
    if (active.isEmpty()) return 0
    return active.maxOf { it.groupPanelRow + it.pixelHeight } -
           active.minOf { it.groupPanelRow }
}
