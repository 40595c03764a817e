/*
 * Keeps processor configs and walls in state flows and re-derives signal cable routing when the
 * wall layout changes. refreshSignalWiring is the entry point. It first lets single-input feed
 * sizes follow wall resizes, then applies group canvas crops. Then, if the layout snapshot changed
 * or force is set, it routes each signal group once through WiringAutoRouter and stores the result
 * on that group's primary wall. A second pass offsets the port numbering of groups that share a
 * subgroup, and per-wall and per-group snapshots kept between calls let unchanged groups that
 * already have wiring be skipped.
 */
package com.lorlanix.models

import com.lorlanix.routing.WiringAutoRouter
import com.lorlanix.ui.wiring.feedBboxSize
import com.lorlanix.ui.wiring.feedSize
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

class ProjectStore {
    /**
     * followScreenSizes rewrites feed sizes here and also reads these configs to decide whether
     * any of them takes part.
     */
    private val _processorConfigs = MutableStateFlow<List<ProcessorConfig>>(emptyList())

    private var autoWiringEnabled = true
    /**
     * While true, refreshSignalWiring returns at once without following sizes, cropping or
     * routing.
     */
    private var isLoadingProject = false

    // Snapshot of layout fields that affect cable routing — used to detect meaningful changes
    private var lastSignalLayoutSnapshot = ""

    /**
     * Set while the routing passes run so that a reentrant refreshSignalWiring call returns
     * immediately.
     */
    private var isRefreshingWiring = false
    /**
     * Keyed by wall id string and replaced after each routing pass.
     */
    private var perWallLayoutSnapshots: Map<String, String> = emptyMap()
    /**
     * Keyed by processorGroupID, or by wall id for ungrouped walls; a group whose entry equals the
     * new snapshot and already has wiring is not re-routed.
     */
    private var perGroupLayoutSnapshots: Map<String, String> = emptyMap()

    // Walls seen by the previous followScreenSizes call.
    private var sizeWatchWalls: List<ScreenWall>? = null

    /**
     * Compares the walls from the previous call with the current ones, and moves each config's
     * feed size to the new computed size when it still shows the old one.
     */
    private fun followScreenSizes() {
        val before = sizeWatchWalls
        val after = _walls.value
        sizeWatchWalls = after
        // The first call only records the baseline, since there is nothing to compare against yet.
        if (before === null) return
        // Fast path: no processor config has a configured feed size -> nothing to follow.
        if (_processorConfigs.value.none { it.inputWidth != null }) return

        // Any wall size / canvas change at all?
        val beforeById = before.associateBy { it.id }
        // Only walls found by id in both lists are compared; a newly added wall does not count as
        // a resize.
        val anyResized = after.any { w ->
            val b = beforeById[w.id] ?: return@any false
            b.pixelWidth != w.pixelWidth || b.pixelHeight != w.pixelHeight ||
                b.manualCanvasWidth != w.manualCanvasWidth ||
                b.manualCanvasHeight != w.manualCanvasHeight
        }
        if (!anyResized) return

        // Pair units of both layouts up by (groupKey, localIndex).
        val unitsBefore = deriveProcessorUnits(before, _processorConfigs.value)
            .associateBy { it.groupKey to it.localIndex }
        val unitsAfter = deriveProcessorUnits(after, _processorConfigs.value)
            .associateBy { it.groupKey to it.localIndex }

        var changed = false
        val next = _processorConfigs.value.map { cfg ->
            val w = cfg.inputWidth ?: return@map cfg
            val h = cfg.inputHeight ?: return@map cfg
            // Only single-input configs participate.
            if (cfg.inputCount != 1) return@map cfg
            // A config whose (groupKey, localIndex) unit is missing from either layout is left
            // alone.
            val ub = unitsBefore[cfg.groupKey to cfg.localIndex] ?: return@map cfg
            val ua = unitsAfter[cfg.groupKey to cfg.localIndex] ?: return@map cfg
            if (ub.screens.isEmpty() || ua.screens.isEmpty()) return@map cfg
            // Example: a config at 1920x1080 matches the old area; the wall widens so the new area
            // is 3840x1080, and the config becomes 3840x1080 and is marked manual input. A config
            // at 1280x720 matching neither old size is untouched.
            val old = feedSize(ub, before)
            val pair = feedSize(ua, after)
            val oldBbox = feedBboxSize(ub.screens)
            // Guards: only a config still showing either the old area or the old bbox
            // follows the new size.
            if (w to h != old && w to h != oldBbox) return@map cfg
            // A new size with a zero or negative side is not applied.
            if (pair.first <= 0 || pair.second <= 0) return@map cfg
            if (w to h == pair) return@map cfg
            changed = true
            cfg.copy(
                inputWidth = pair.first,
                inputHeight = pair.second,
                isManualInput = true,
            )
        }
        // The flow is reassigned only when some config actually changed.
        if (changed) _processorConfigs.value = next
    }

    /**
     * [force] refreshes even when the layout snapshot matches.
     */
    fun refreshSignalWiring(force: Boolean = false) {
        if (isLoadingProject || isRefreshingWiring) return
        // Follow screen size changes before anything else.
        followScreenSizes()
        syncGroupCanvasCrops()
        // Sizes and crops are still synced when auto wiring is off; only routing is skipped.
        if (!autoWiringEnabled) return
        val newSnapshot = layoutSnapshot()
        if (!force && newSnapshot == lastSignalLayoutSnapshot) return
        lastSignalLayoutSnapshot = newSnapshot

        isRefreshingWiring = true

        // Routing edits a mutable copy, and the walls flow is published once at the end.
        val current = _walls.value.toMutableList()
        // Per-wall layout keys for future comparisons.
        val newPerWallSnapshots = current.associate { it.id.toString() to wallLayoutSnapshot(it) }
        // Per-group layout keys — groups whose key didn't change are skipped below.
        val newGroupSnapshots = signalGroupSnapshots(current)
        // Groups with subgroup members are always re-routed.
        val siblingGroupIDs = current
            .filter { it.subgroupID != null && it.processorGroupID != null }
            .mapNotNull { it.processorGroupID }.toSet()

        // Route once per signal-wire group; the solved cable set lives on the primary
        // wall only. Keyed by processorGroupID when available, else by wall id.
        val seen = mutableSetOf<UUID>()
        for (i in current.indices) {
            val wall = current[i]
            // Empty walls and projectors are never routed.
            if (wall.isEmpty) continue
            if (wall.isProjector) continue

            val gid = wall.processorGroupID
            val members: List<Int>
            val primaryIdx: Int
            if (gid != null) {
                // seen.add returns false for a group already handled, so every later member of
                // that group is skipped.
                if (!seen.add(gid)) continue
                members = current.indices.filter {
                    current[it].processorGroupID == gid && !current[it].isEmpty
                }
                // The primary is the first non-empty member in list order; wall i itself
                // qualifies, so firstOrNull always finds one here.
                primaryIdx = members.firstOrNull() ?: continue
            } else {
                members = listOf(i)
                primaryIdx = i
                seen.add(wall.id)
            }
            // Incremental refresh: skip this group if its routing-relevant layout is
            // unchanged AND it already has routed wiring. Sibling groups always re-route.
            val primaryWall = current[primaryIdx]
            val groupKey = (gid ?: primaryWall.id).toString()
            val isSiblingGroup = gid != null && gid in siblingGroupIDs
            if (!force && !isSiblingGroup && primaryWall.signalWiring != null &&
                perGroupLayoutSnapshots[groupKey] == newGroupSnapshots[groupKey]) continue

            // Route only this group's members; the result is stored on the primary wall
            // and the other members' wiring is cleared.
            val solved = WiringAutoRouter.autoRouteSignal(members.map { current[it] }, current[primaryIdx].wiringRoutingMode)
            current[primaryIdx] = current[primaryIdx].copy(signalWiring = solved)
            // Clearing the other members leaves exactly one copy of the group's cable set, on the
            // primary.
            for (mi in members) {
                if (mi != primaryIdx && current[mi].signalWiring != null) {
                    current[mi] = current[mi].copy(signalWiring = null)
                }
            }
        }

        // Second pass: offset each group's primary wiring by the ports used by earlier
        // groups of the same subgroup.
        val siblingPortAccum = mutableMapOf<String, Int>()
        val seenForShift = mutableSetOf<UUID>()
        for (i in current.indices) {
            // Walls without a subgroup receive no port offset and add nothing to the running
            // count.
            val sid = current[i].subgroupID?.toString() ?: continue
            val groupKey2 = current[i].processorGroupID ?: current[i].id
            if (!seenForShift.add(groupKey2)) continue
            val primaryIdx = if (current[i].processorGroupID != null)
                current.indexOfFirst { it.processorGroupID == groupKey2 && !it.isEmpty }
            else i
            if (primaryIdx < 0) continue
            val primaryWall = current[primaryIdx]
            val primaryWiring = primaryWall.signalWiring ?: continue
            // Example: in subgroup S the first group in list order uses 4 ports, so the total
            // becomes 4. The next group is shifted by 4, and if it uses 3, the total becomes 7,
            // which shifts the third group.
            val portShift = siblingPortAccum.getOrDefault(sid, 0)
            if (portShift > 0) {
                val shifted = primaryWiring.withSiblingPortOffset(portShift, primaryWall.processorType.usesXDBoxes)
                current[primaryIdx] = primaryWall.copy(signalWiring = shifted)
            }
            // The running count is computed from the unshifted wiring.
            siblingPortAccum[sid] =
                portShift + primaryWiring.siblingPortCount(
                    primaryWall.processorType.usesXDBoxes, primaryWall.signalRedundant,
                )
        }

        // Store the per-wall snapshots for future comparisons.
        perWallLayoutSnapshots = newPerWallSnapshots
        // Per-group layout keys — the next refresh skips groups that match these.
        perGroupLayoutSnapshots = newGroupSnapshots

        _walls.value = current
        isRefreshingWiring = false
    }

    /**
     * Applies the group canvas crops to the walls and publishes the result only when
     * the list changed.
     */
    private fun syncGroupCanvasCrops() {
        val synced = applyGroupCanvasCrops(_walls.value)
        // Identity comparison: when applyGroupCanvasCrops returns the same list instance, nothing
        // changed and the flow is not reassigned.
        if (synced === _walls.value) return
        _walls.value = synced
    }

}
