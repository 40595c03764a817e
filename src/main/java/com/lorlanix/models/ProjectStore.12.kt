/*
 * Holds a project's walls and processor configs as state flows and derives views and panel layouts
 * from them. Every edit assigns a freshly mapped list to `_walls.value` rather than changing walls
 * in place. `processorPools` and `totalProcessors` are recomputed on each read. The layout methods
 * set `groupPanelCol`/`groupPanelRow` in pixels. `reorderGroupMembers` then chains a layout reset,
 * `markDirty` and both wiring refreshes in that order.
 */
package com.lorlanix.models

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

class ProjectStore {

    // ── Processor pool ─────────────────────────────────────────────────

    private val _processorConfigs = MutableStateFlow<List<ProcessorConfig>>(emptyList())

    // ── Derived ────────────────────────────────────────────────────────


    /** Derived view of processor pools: processor groups whose first wall shares the same
     *  subgroup ID. Not stored; recomputed on every read. */
    val processorPools: List<ProcessorPool>
        get() {
            val poolMap = mutableMapOf<String, MutableList<ProcessorGroup>>()
            for (pg in processorGroups) {
                // Groups with no walls, or whose first wall has a null subgroup ID, are skipped
                // and belong to no pool.
                val parentGroupID = pg.walls.firstOrNull()?.subgroupID ?: continue
                poolMap.getOrPut(parentGroupID.toString()) { mutableListOf() }.add(pg)
            }
            // Every list holds a group whose first wall had a non-null subgroup ID, so the `!!`
            // below cannot fail.
            return poolMap.map { (_, pgs) ->
                ProcessorPool(
                    id               = pgs.first().walls.first().subgroupID!!,
                    processorGroups  = pgs
                )
            }
        }

    /** Number of processor units the project needs, derived from the active walls and the
     *  processor configs. */
    val totalProcessors: Int
        get() {
            val cfgs = _processorConfigs.value
            return deriveProcessorUnits(activeWalls, cfgs).size
        }




    /**
     * Unlike the cable panel setter, this sets no positioned flag. An unknown id leaves every wall
     * unchanged.
     */
    fun setScreenGroupPosition(id: UUID, pixelX: Int, pixelY: Int) {
        _walls.value = _walls.value.map { w ->
            if (w.id == id) w.copy(groupPanelCol = pixelX, groupPanelRow = pixelY) else w
        }
    }

    // Places a screen in the cable panel and flags its position as set
    fun setScreenProducerPosition(id: UUID, pixelX: Int, pixelY: Int) {
        _walls.value = _walls.value.map { w ->
            if (w.id == id) w.copy(cablePanelCol = pixelX, cablePanelRow = pixelY, cablePanelPositioned = true) else w
        }
    }

    /** Lay out the members of a processor group in a horizontal row in `groupPanelCol`/`groupPanelRow`,
     *  preserving their order in `_walls`. Only mutates the group's own members, so other groups stay
     *  put. */
    fun resetGroupLayout(groupID: UUID) {
        val groupMembers = _walls.value.filter { it.processorGroupID == groupID }
        var nextCol = 0
        _walls.value = _walls.value.map { w ->
            if (w.processorGroupID == groupID) {
                val placed = w.copy(groupPanelCol = nextCol, groupPanelRow = 0)
                // Widths accumulate left to right. Members 3840 and 1920 wide land at columns 0
                // and 3840. Empty members are placed too.
                nextCol += w.pixelWidth
                placed
            } else w
        }
    }

    /** Reorder a group's non-empty members so that those listed in `leadOrder` come first, in that
     *  order, followed by the remaining members in their current order. The members are written back
     *  into the group's existing `_walls` slots. The group's positions are then reset, the project is
     *  marked dirty and the wiring is refreshed. */
    fun reorderGroupMembers(groupID: UUID, leadOrder: List<UUID>) {
        val walls = _walls.value
        // Slots of the group's non-empty members; with at most one there is nothing to swap.
        val memberIndices = walls.indices.filter {
            walls[it].processorGroupID == groupID && !walls[it].isEmpty
        }
        if (memberIndices.size <= 1) return

        val members    = memberIndices.map { walls[it] }
        val leadSet    = leadOrder.toSet()
        // Lead IDs that match no non-empty member are dropped. With members A, B, C and leadOrder
        // [C, A], the result is C, A, B.
        val lead       = leadOrder.mapNotNull { id -> members.find { it.id == id } }
        // Leads first in their desired order, then any non-lead members (keeps the group's size
        // invariant even if leadOrder omits one).
        val reordered  = lead + members.filter { it.id !in leadSet }
        // A repeated lead ID makes the list too long. For example, [A, A] gives four entries for
        // three members, so nothing changes.
        if (reordered.size != members.size) return

        val newWalls = walls.toMutableList()
        // The k-th reordered wall goes into the k-th original slot, so walls outside the group
        // keep their indices.
        memberIndices.forEachIndexed { k, idx -> newWalls[idx] = reordered[k] }
        _walls.value = newWalls
        // Layout runs after the write so that columns follow the new order.
        resetGroupLayout(groupID)
        markDirty()
        refreshSignalWiring()
        refreshPowerWiring()
    }

    /** Move a group so it sits directly to the right of an anchor group's bounding box,
     *  with its top aligned to the anchor's top. */
    private fun positionGroupBeside(anchorMembers: Set<UUID>, movingMembers: Set<UUID>) {
        val anchor = _walls.value.filter { it.id in anchorMembers }
        val moving = _walls.value.filter { it.id in movingMembers }
        if (anchor.isEmpty() || moving.isEmpty()) return
        val anchorRight = anchor.maxOf { it.groupPanelCol + it.pixelWidth }
        val anchorTop   = anchor.minOf { it.groupPanelRow }
        val movingLeft  = moving.minOf { it.groupPanelCol }
        val movingTop   = moving.minOf { it.groupPanelRow }
        // With an anchor right edge of 3840 and a moving left edge of 100, deltaX is 3740. Every
        // moving wall shifts by the same delta, which keeps the group's internal offsets.
        val deltaX = anchorRight - movingLeft
        val deltaY = anchorTop - movingTop
        _walls.value = _walls.value.map { w ->
            if (w.id in movingMembers)
                w.copy(groupPanelCol = w.groupPanelCol + deltaX, groupPanelRow = w.groupPanelRow + deltaY)
            else w
        }
    }

}
