package com.lorlanix.models

import androidx.compose.runtime.internal.StabilityInferred
import com.lorlanix.routing.WiringAutoRouter
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

@StabilityInferred(parameters = 0)
class ProjectStore {
    /**
     * Default power standard for power routing; a wall's own screenPowerStandard takes precedence
     * in reRoutePowerForGroup.
     */
    private val _powerStandard = MutableStateFlow(PowerStandard.USA)

    /** Last layout snapshot captured per wall ID. */
    private var perWallLayoutSnapshots: Map<String, String> = emptyMap()

    /** Last power snapshot captured per wall ID — see
     *  [reRoutePowerForGroup]. */
    private var perWallPowerSnapshots: Map<String, String> = emptyMap()

    /** Group ID → the layout snapshots of its member walls, joined by "|". */
    private var perGroupLayoutSnapshots: Map<String, String> = emptyMap()

    /** Group ID → the power snapshots of its member walls, joined by "|". */
    private var perGroupPowerSnapshots: Map<String, String> = emptyMap()

    /**
     * When false, automatic routing is skipped unless autoRouteSubgroup is called with force set.
     */
    private var autoWiringEnabled: Boolean = true

    /** Re-routes the signal wiring of every processor group in the subgroup.
     *  Each group's sibling ports start after the ports used by the groups
     *  routed before it. */
    fun autoRouteSubgroup(subgroupID: UUID, force: Boolean = false) {
        // reRouteWallGroup passes force = true, but it has already returned if auto-wiring is off.
        if (!autoWiringEnabled && !force) return
        val list = _walls.value.toMutableList()
        val seen = mutableSetOf<UUID>()
        var portOffset = 0
        for (i in list.indices) {
            val wall = list[i]
            if (wall.subgroupID != subgroupID || wall.isEmpty || wall.isProjector) continue
            // A wall with no processor group is keyed by its own ID and routed as a one-wall
            // group. The seen set routes each group once, at its first wall in list order.
            val key = wall.processorGroupID ?: wall.id
            if (!seen.add(key)) continue
            // Members are gathered from the whole wall list by processorGroupID, skipping empty
            // walls. The first entry acts as the group's primary.
            val group = wall.processorGroupID?.let { gid -> list.filter { it.processorGroupID == gid && !it.isEmpty } }
                ?: listOf(wall)
            val primaryIdx = list.indexOfFirst { it.id == group.first().id }
            var sig = WiringAutoRouter.autoRouteSignal(group, group.first().wiringRoutingMode)
            // The span is measured before any offset is applied. If the first group uses 4 sibling
            // ports and the second uses 3, the first keeps offset 0, the second is shifted by 4,
            // and a third would start at 7.
            val span = sig.siblingPortCount(group.first().processorType.usesXDBoxes, group.first().signalRedundant)
            if (portOffset > 0) sig = sig.withSiblingPortOffset(portOffset, group.first().processorType.usesXDBoxes)
            // Only the primary wall receives the routed signal wiring.
            list[primaryIdx] = list[primaryIdx].copy(signalWiring = sig)
            portOffset += span
        }
        // The updated list is published once, after every group has been routed.
        _walls.value = list
        markDirty()
    }

    fun setDisabledTiles(
        id: String,
        tiles: Set<TileCell>,
        hangGapMode: HangGapMode? = null,
        rigging: RiggingMethod? = null
    ) {
        // Builds a TileEdit from the given tiles, hang-gap mode and rigging, with null as its last
        // argument.
        applyTileEdit(id, TileEdit(tiles, hangGapMode, rigging, null))
    }

    fun applyTileEdit(id: String, edit: TileEdit) {
        transformWall(id) { w -> edit.applyTo(w) }
        // The wall is read after the edit has been applied. If no wall has this ID string, nothing
        // further happens.
        val wall = _walls.value.firstOrNull { it.id.toString() == id } ?: return
            val rigging = edit.rigging
        // Rigging is pushed to the wall's group only when the edit sets one that differs from the
        // wall's current rigging.
        if (rigging != null && rigging != wall.rigging) setRiggingForWallGroup(id, rigging)
        reRouteWallGroup(wall.id)
    }

    /** Re-routes the signal wiring of the wall's processor group (or of its
     *  whole subgroup), then its power wiring. */
    fun reRouteWallGroup(wallId: UUID) {
        if (!autoWiringEnabled) return
        val list = _walls.value.toMutableList()
        val i = list.indexOfFirst { it.id == wallId }
        if (i < 0) return
        val wall = list[i]
        // Empty walls and projectors get no wiring.
        if (wall.isEmpty || wall.isProjector) return
        val subgroupId = wall.subgroupID
        // For a wall in a subgroup, every group in that subgroup is re-routed so that port offsets
        // stay consistent. The snapshot maps below are not updated on this path.
        if (subgroupId != null) { autoRouteSubgroup(subgroupId, force = true); reRoutePowerForGroup(wallId); return }
        val gid = wall.processorGroupID
        val groupWalls = if (gid != null) list.filter { it.processorGroupID == gid && !it.isEmpty } else listOf(wall)
        // The primary is the first non-empty group member in list order. The wall itself qualifies
        // because it was already checked to be non-empty.
        val primary = groupWalls.firstOrNull() ?: return
        val pIdx = list.indexOfFirst { it.id == primary.id }
        if (pIdx < 0) return
        list[pIdx] = list[pIdx].copy(signalWiring = WiringAutoRouter.autoRouteSignal(groupWalls, groupWalls.first().wiringRoutingMode))
        // Only the primary wall carries the group's signal wiring.
        for (m in groupWalls) { if (m.id != primary.id && m.signalWiring != null) { val mI = list.indexOfFirst { it.id == m.id }; if (mI >= 0) list[mI] = list[mI].copy(signalWiring = null) } }
        // Snapshots are keyed per wall by the primary's ID, and per group by the group ID, or by
        // the primary's ID for an ungrouped wall.
        perWallLayoutSnapshots = perWallLayoutSnapshots + (primary.id.toString() to wallLayoutSnapshot(list[pIdx]))
        perGroupLayoutSnapshots = perGroupLayoutSnapshots + ((gid ?: primary.id).toString() to groupWalls.joinToString("|") { wallLayoutSnapshot(it) })
        _walls.value = list
        markDirty()
        // Power is routed after signal, working from the list that was just published.
        reRoutePowerForGroup(wallId)
    }

    /**
     * Routes power for the wall's group onto its primary wall. It neither checks autoWiringEnabled
     * nor calls markDirty.
     */
    private fun reRoutePowerForGroup(wallId: UUID) {
        val list = _walls.value.toMutableList()
        val i = list.indexOfFirst { it.id == wallId }
        if (i < 0) return
        val wall = list[i]
        val gid = wall.processorGroupID
        // A grouped empty wall is not included in groupWalls. If no members remain, the method
        // returns.
        val groupWalls = if (gid != null) list.filter { it.processorGroupID == gid && !it.isEmpty } else listOf(wall)
        val primary = groupWalls.firstOrNull() ?: return
        val stdForPower = primary.screenPowerStandard ?: _powerStandard.value
        // With the ADJUSTED formula, brightness scales power, so 80 percent gives 0.8. Any other
        // formula uses 1.0.
        val br = if (primary.powerWattFormula == PowerWattFormula.ADJUSTED) primary.brightnessPercent / 100.0 else 1.0
        // The chosen standard's safeWatts value is passed as the router's last argument.
        val pw = WiringAutoRouter.autoRoutePower(groupWalls, br, false, stdForPower.safeWatts)
        val pIdx = list.indexOfFirst { it.id == primary.id }
        if (pIdx < 0) return
        list[pIdx] = list[pIdx].copy(powerWiring = pw)
        // Only the primary wall carries the group's power wiring.
        for (m in groupWalls) { if (m.id != primary.id && m.powerWiring != null) { val mI = list.indexOfFirst { it.id == m.id }; if (mI >= 0) list[mI] = list[mI].copy(powerWiring = null) } }
        perWallPowerSnapshots = perWallPowerSnapshots + (primary.id.toString() to wallPowerSnapshot(list[pIdx]))
        perGroupPowerSnapshots = perGroupPowerSnapshots + ((gid ?: primary.id).toString() to groupWalls.joinToString("|") { wallPowerSnapshot(it) })
        _walls.value = list
    }

}
