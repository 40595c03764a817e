/*
 * Edits the screen walls in `_walls`, always by building a new list with map or filter and
 * assigning it back, so each edit replaces the list as a whole. Group membership is stored on
 * every wall as `processorGroupID` and `subgroupID`, so a group-wide edit is a map over the walls
 * that share an ID. Each operation calls `markDirty` after updating the list, and operations that
 * change grouping or add walls then refresh the signal and power wiring.
 */
package com.lorlanix.models

import java.util.UUID

// This part of the ProjectStore class holds the operations that edit the screen
// walls: uncombining, changing group modes and unified power, renaming, dissolving
// a subgroup and adding a wall. The members below are declared elsewhere in the
// class and are used here:
//
//   private val _walls: MutableStateFlow<List<ScreenWall>>
//   fun markDirty()
//   fun refreshPowerWiring(...)   (one Boolean parameter with a default value)
//   fun refreshSignalWiring(...)  (one Boolean parameter with a default value)
//   fun resetGroupLayout(groupID: UUID)
//   fun newWallWithDefaults(...): ScreenWall  (a String? and three Int parameters, all with default values)
class ProjectStore {

    fun uncombineWall(id: UUID) {
        // An unknown id returns at once, so nothing is changed, marked dirty or rewired.
        val wall = _walls.value.firstOrNull { it.id == id } ?: return
        // Both IDs are captured before the copy clears them, because they are needed afterwards to
        // find the walls left behind.
        val oldGroupID = wall.processorGroupID
        val oldSubgroupID = wall.subgroupID
        // Take the wall out of its combine group and subgroup and clear its group modes
        _walls.value = _walls.value.map {
            if (it.id == id) it.copy(
                processorGroupID = null,
                subgroupID = null,
                mirror = false,
                unified = false,
                groupColumn = 0,
                groupRow = 0
            ) else it
        }
        // A group or subgroup left with a single wall is dissolved as well
        if (oldGroupID != null) {
            // Example: a group of three walls keeps two walls after one is uncombined, so it stays
            // as it is. A group of two keeps one wall, which is reset the same way. A group that
            // held only this wall keeps none, so nothing more happens.
            val remaining = _walls.value.filter { it.processorGroupID == oldGroupID }
            if (remaining.size == 1) {
                val last = remaining[0]
                _walls.value = _walls.value.map {
                    if (it.id == last.id) it.copy(
                        processorGroupID = null,
                        subgroupID = null,
                        mirror = false,
                        unified = false,
                        groupColumn = 0,
                        groupRow = 0
                    ) else it
                }
            }
        }
        if (oldSubgroupID != null) {
            // This runs after the group step, so the count sees any subgroupID that step already
            // cleared. On the last remaining wall, only subgroupID is cleared, and its
            // subgroupName is kept.
            val remaining = _walls.value.filter { it.subgroupID == oldSubgroupID }
            if (remaining.size == 1) {
                val last = remaining[0]
                _walls.value = _walls.value.map { if (it.id == last.id) it.copy(subgroupID = null) else it }
            }
        }
        markDirty()

        // Uncombining triggers wiring updates since group changed
        refreshSignalWiring()
        refreshPowerWiring()
    }

    // MARK: - Set Group Signal Mode
    fun setGroupMode(forGroupID: UUID, mirror: Boolean, unified: Boolean) {
        // This delegates to the set-based version with a single group.
        setGroupModeForGroups(setOf(forGroupID), mirror, unified)
    }

    fun setGroupModeForGroups(forGroupIDs: Set<UUID>, mirror: Boolean, unified: Boolean) {
        // A wall with a null processorGroupID never matches the set. An empty set changes no wall,
        // but the list is still marked dirty and rewired.
        _walls.value = _walls.value.map { w ->
            if (w.processorGroupID in forGroupIDs) {
                // Update both mode flags on all walls in target groups
                var updated = w.copy(mirror = mirror, unified = unified)
                // Turning mirror on resets the wall's position inside the group
                if (mirror) {
                    // Turning mirror on sets each wall back to column 0 and row 0. Turning it off
                    // leaves the existing positions unchanged.
                    updated = updated.copy(groupColumn = 0, groupRow = 0)
                }
                updated
            } else {
                w
            }
        }
        markDirty()
        refreshSignalWiring()
        refreshPowerWiring()
    }

    // MARK: - Set Group Unified Power
    /// Sets unified power for all walls in the given combine groups and refreshes
    /// the power wiring.
    fun setGroupUnifiedPower(forGroupIDs: Set<UUID>, value: Boolean) {
        _walls.value = _walls.value.map { w ->
            if (w.processorGroupID in forGroupIDs) w.copy(unifiedPower = value) else w
        }
        markDirty()
        // Only the power wiring is refreshed here.
        refreshPowerWiring()
    }

    fun setSubgroupName(subgroupID: UUID, name: String) {
        // Renaming touches only the name fields, so no wiring refresh follows.
        _walls.value = _walls.value.map { w ->
            if (w.subgroupID == subgroupID) w.copy(subgroupName = name) else w
        }
        markDirty()
    }

    /// Sets the combine-group name on every wall belonging to `processorGroupID`.
    fun setGroupName(processorGroupID: UUID, name: String) {
        _walls.value = _walls.value.map { w ->
            if (w.processorGroupID == processorGroupID) w.copy(groupName = name) else w
        }
        markDirty()
    }

    // MARK: - Dissolve Subgroup
    fun dissolveSubgroup(subgroupID: UUID) {
        // Dissolving a subgroup clears subgroupID and subgroupName on its children,
        // then resets the layout of every affected combine group
        val childGroupIDs = _walls.value.filter { it.subgroupID == subgroupID }.mapNotNull { it.processorGroupID }.distinct()
        _walls.value = _walls.value.map {
            if (it.subgroupID == subgroupID) it.copy(subgroupID = null, subgroupName = "") else it
        }
        // The layout reset runs after the list update, so it sees walls that are no longer in the
        // subgroup.
        for (gid in childGroupIDs) { resetGroupLayout(gid) }
        markDirty()
    }

    fun addWall() {
        val newWall = newWallWithDefaults()
        // The new wall, built with all default arguments, is appended at the end of the list.
        _walls.value = _walls.value + newWall
        markDirty()

        // Adding a new wall triggers wiring changes since new wall needs connectors
        refreshSignalWiring()
        refreshPowerWiring()
    }
}
