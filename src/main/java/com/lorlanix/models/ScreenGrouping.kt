package com.lorlanix.models

// Applies a combine selection for [wall] to ProjectStore's grouping state.

fun ProjectStore.applyCombineSelection(wall: ScreenWall, selectedIds: Set<String>) {
    // Read before any combining, so the ungroup path uses the group the screen had on entry.
    val currentGroupId = walls.value.firstOrNull { it.id == wall.id }?.processorGroupID

    // Empty selection = ungroup.
    if (selectedIds.isNotEmpty()) {
        // Combine each selected screen, but only once per existing group (or per ungrouped screen).
        val seen = mutableSetOf<String>()
        for (idStr in selectedIds) {
            val other = walls.value.firstOrNull { it.id.toString() == idStr } ?: continue
            // Keying by group id makes a whole existing group combine once, even when several of
            // its members are selected.
            val key = other.processorGroupID?.toString() ?: other.id.toString()
            if (seen.add(key)) {
                combineWalls(wall.id, other.id)
            }
        }

        // Put the lead screen first, followed by the selected screens in selection order,
        // unless the lead belongs to a subgroup.
        val lead = walls.value.firstOrNull { it.id == wall.id }
        // Re-read after combining, since combineWalls may have assigned the lead a new group id.
        val gid = lead?.processorGroupID
        if (lead != null && gid != null && lead.subgroupID == null) {
            val leadOrder = buildList {
                add(wall.id)
                for (idStr in selectedIds) {
                    // Ids that match no screen are skipped rather than failing the reorder.
                    walls.value.firstOrNull { it.id.toString() == idStr }?.let { add(it.id) }
                }
            }
            reorderGroupMembers(gid, leadOrder)
        }
        return
    }

    // Empty: ungroup every member of the screen's current group.
    if (currentGroupId != null) {
        // Every member of the group is uncombined, not just this screen.
        walls.value
            .filter { it.processorGroupID == currentGroupId }
            .forEach { member -> uncombineWall(member.id) }
    }
}
