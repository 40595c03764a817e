/*
 * Merges two screen walls, along with the processor groups they belong to, and then re-lays out
 * and rewires the project. If either wall ID is missing, the call ends without changing anything.
 * When the walls sit in two different groups, both groups stay, but all their walls are tied into
 * one shared subgroup. Otherwise the walls fold into a single flat group. Each branch writes
 * _walls twice, first membership and then settings copied from one member, before placing the
 * newcomers and refreshing the wiring.
 */
package com.lorlanix.models

import java.util.UUID

// This file shows part 12 of 17 of the ProjectStore class. This part merges two screen walls
// into one processor group, then lays out the group and refreshes the wiring. It uses these
// members declared in other parts:
//
// private val _walls: MutableStateFlow<List<ScreenWall>>
// fun markDirty()
// fun refreshPowerWiring(force: Boolean = false)
// fun refreshSignalWiring(force: Boolean = false)
// fun resetGroupLayout(groupID: UUID)
// private fun positionGroupBeside(anchorIDs: Set<UUID>, movingIDs: Set<UUID>)
class ProjectStore(initialProject: ProjectData) {

    // ─── Operations ───

    fun combineWalls(a: UUID, b: UUID) {
        val ai = _walls.value.indexOfFirst { it.id == a }
        if (ai < 0) return
        val bi = _walls.value.indexOfFirst { it.id == b }
        if (bi < 0) return

        val wa = _walls.value[ai]; val wb = _walls.value[bi]
        val gA = wa.processorGroupID; val gB = wb.processorGroupID

        if (gA != null && gB != null && gA != gB) {
            // Two different groups: join both into one subgroup
            val newSG = wa.subgroupID ?: wb.subgroupID ?: UUID.randomUUID()
            val sgName = wa.subgroupName.ifEmpty { wb.subgroupName }
            // This is read before the update, so it holds only the walls that already shared the
            // subgroup; they stay in place as the anchor.
            val oldSGIDs = _walls.value.filter { it.subgroupID == newSG }.map { it.id }.toSet()

            val updated = _walls.value.toMutableList()
            for (i in updated.indices) {
                val u = updated[i]
                if (u.processorGroupID != gA && u.processorGroupID != gB) continue
                updated[i] = u.copy(subgroupID = newSG, subgroupName = sgName)
            }
            _walls.value = updated

            // Give all subgroup members the signal settings of its first member.
            val sg = updated.firstOrNull { it.subgroupID == newSG } ?: wa
            val bd = sg.bitDepth; val freq = sg.frequency; val hsm = sg.heliosSwitchMode
            val sgUpdated = _walls.value.toMutableList()
            for (i in sgUpdated.indices) {
                if (sgUpdated[i].subgroupID != newSG) continue
                sgUpdated[i] = sgUpdated[i].copy(
                    bitDepth = bd, frequency = freq, heliosSwitchMode = hsm
                )
            }
            _walls.value = sgUpdated

            // Place the newly added members beside the existing ones (or beside group A).
            val allMembers = _walls.value.filter { it.subgroupID == newSG }.map { it.id }.toSet()
            // Example: if a's subgroup already held walls 1 and 2, those two anchor and every
            // other wall of both groups moves; with no earlier subgroup, group A anchors and group
            // B moves beside it.
            val (anchor, moving) = if (oldSGIDs.isNotEmpty()) {
                oldSGIDs to (allMembers - oldSGIDs)
            } else {
                val aSet = _walls.value.filter { it.processorGroupID == gA }.map { it.id }.toSet()
                val bSet = allMembers - aSet
                aSet to bSet
            }
            positionGroupBeside(anchorIDs = anchor, movingIDs = moving)
        } else {
            // Flat-group path
            val gID = gA ?: gB ?: UUID.randomUUID()
            val oldGIDs = _walls.value.filter { it.processorGroupID == gID }.map { it.id }.toSet()

            val updated = _walls.value.toMutableList()
            for (i in updated.indices) {
                val u = updated[i]
                // A wall joins if it is a or b itself, or if it shares a's or b's group.
                val inA = (u.id == a) || (gA != null && u.processorGroupID == gA)
                val inB = (u.id == b) || (gB != null && u.processorGroupID == gB)
                if (!inA && !inB) continue
                updated[i] = u.copy(processorGroupID = gID)
            }
            _walls.value = updated

            // Walls a and b were just given gID, so a first member exists here.
            val g = _walls.value.firstOrNull { it.processorGroupID == gID } ?: return
            val col = g.colorIndex
            val red = g.signalRedundant
            val bd = g.bitDepth; val fr = g.frequency; val hsm = g.heliosSwitchMode
            val rig = g.rigging

            val gUpdated = _walls.value.toMutableList()
            for (i in gUpdated.indices) {
                if (gUpdated[i].processorGroupID != gID) continue
                gUpdated[i] = gUpdated[i].copy(
                    rigging = rig, colorIndex = col, signalRedundant = red,
                    bitDepth = bd, frequency = fr, heliosSwitchMode = hsm
                )
            }
            _walls.value = gUpdated

            val newGMembers = _walls.value.filter { it.processorGroupID == gID }.map { it.id }.toSet()
            val newIDs = newGMembers - oldGIDs
            // With no earlier members the whole group is laid out fresh; when a and b were already
            // in the same group, newIDs is empty and nothing moves.
            if (oldGIDs.isEmpty()) {
                resetGroupLayout(gID)
            } else if (newIDs.isNotEmpty()) {
                positionGroupBeside(anchorIDs = oldGIDs, movingIDs = newIDs)
            }
        }

        // These calls run once, after both branches have written their final wall list.
        markDirty()
        refreshSignalWiring()
        refreshPowerWiring()
    }

}
