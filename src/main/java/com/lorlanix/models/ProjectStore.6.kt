/*
 * Holds the project's screen walls in a StateFlow, tracks a dirty flag and revision counter, and
 * reruns automatic power routing only for the processor groups whose settings changed. Each wall
 * is reduced to a colon-joined text fingerprint, and the walls of a group are joined with '|' into
 * one group fingerprint. refreshPowerWiring compares the new group fingerprints with those stored
 * on its previous run and skips unchanged groups that already have wiring. While isLoadingProject
 * is true, both markDirty and refreshPowerWiring do nothing, so a load can replace walls without
 * counting as edits.
 */
package com.lorlanix.models

import com.lorlanix.routing.WiringAutoRouter
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProjectStore {

    // ── Walls ──────────────────────────────────────────────────────────────
    val walls: StateFlow<List<ScreenWall>> = _walls.asStateFlow()
    val projectGeneration: StateFlow<Long> = _projectGeneration.asStateFlow()

    // ── Global state ───────────────────────────────────────────────────────
    private val _powerStandard = MutableStateFlow(PowerStandard.USA)

    var isETSBuild: Boolean = false

    /** When false, refreshPowerWiring() does nothing. */
    var autoWiringEnabled: Boolean = true

    // ── Dirty-state tracking ───────────────────────────────────────────────
    private val _isDirty = MutableStateFlow(false)
    /**
     * Must be set back to false once loading finishes, or edits stop being counted and power
     * wiring stops refreshing.
     */
    var isLoadingProject: Boolean = false
    /**
     * Each call bumps the revision, even when the store is already dirty: two edits take revision
     * 4 to 6.
     */
    fun markDirty() {
        if (!isLoadingProject) {
            _isDirty.value = true
            _revision.value = _revision.value + 1
        }
    }
    /**
     * Resets only the flag; the revision keeps counting up.
     */
    fun markClean() { _isDirty.value = false }

    // ── Wall revision tracker ────────────────────────────────────────────────
    // Power snapshots taken on the last refreshPowerWiring() run, per wall and per group.
    private var perWallPowerSnapshots: Map<String, String> = emptyMap()
    /**
     * Keyed by processor group ID text, or by wall ID text for an ungrouped wall; empty until
     * refreshPowerWiring first runs.
     */
    private var perGroupPowerSnapshots: Map<String, String> = emptyMap()

    // Incremented by markDirty() while no project is loading.
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    /**
     * Covers every wall in list order, with fields joined by ':' and walls by '|'; a null group or
     * subgroup ID becomes empty text. Only the listed fields are included, so a change to a
     * power-only setting leaves the result unchanged.
     */
    fun layoutSnapshot(): String {
        return _walls.value.joinToString("|") {
            "${it.id}:${it.widthPanels}:${it.heightRows}:${it.firstRowHalf}:${it.lastRowHalf}:${it.product}:${it.frequency}:${it.bitDepth}:${it.portFormula}:${it.signalRedundant}:${it.cdRedundancy}:${it.processorRedundancy}:${it.processorType}:${it.heliosRedundancyMode}:${it.heliosSwitchMode}:${it.ultraLowLatency}:${it.ullCabling}:${it.extraProcessors}:${it.mxReceivingCard}:${it.mxPortMode}:${it.mxRedundancyMode}:${it.mxCustomBackups}:${it.mxConnection}:${it.mxCvtBox}:${it.wiringRoutingMode}:${it.groupUnifiedMode}:${it.groupMirrorMode}:${it.groupSplitPx}:${it.groupSplitPxList}:${it.processorSplitCols}:${it.processorSplitRows}:${it.processorSplitAxis}:${it.manualCanvasWidth}:${it.manualCanvasHeight}:${it.manualCanvasOffsetX}:${it.manualCanvasOffsetY}:${it.canvasSplitCol}:${it.canvasSplitCols}:${it.canvasSplitRows}:${it.processorGroupID ?: ""}:${it.subgroupID ?: ""}:${it.groupPanelCol}:${it.groupPanelRow}:${it.isEmpty}:${it.disabledTiles}:${it.hangGapMode}:${it.rigging}:${it.placedFixtures}:${it.cornerTiles}:${it.triangleTiles}:${it.bigTriangleTiles}:${it.halfTiles}"
        }
    }

    /**
     * Builds the same field list as layoutSnapshot, for a single wall.
     */
    private fun wallLayoutSnapshot(w: ScreenWall): String {
        return "${w.id}:${w.widthPanels}:${w.heightRows}:${w.firstRowHalf}:${w.lastRowHalf}:${w.product}:" +
               "${w.frequency}:${w.bitDepth}:${w.portFormula}:${w.signalRedundant}:${w.cdRedundancy}:" +
               "${w.processorRedundancy}:${w.processorType}:${w.heliosRedundancyMode}:${w.heliosSwitchMode}:" +
               "${w.ultraLowLatency}:${w.ullCabling}:${w.extraProcessors}:${w.mxReceivingCard}:${w.mxPortMode}:" +
               "${w.mxRedundancyMode}:${w.mxCustomBackups}:${w.mxConnection}:${w.mxCvtBox}:${w.wiringRoutingMode}:" +
               "${w.groupUnifiedMode}:${w.groupMirrorMode}:${w.groupSplitPx}:${w.groupSplitPxList}:" +
               "${w.processorSplitCols}:${w.processorSplitRows}:${w.processorSplitAxis}:" +
               "${w.manualCanvasWidth}:${w.manualCanvasHeight}:${w.manualCanvasOffsetX}:${w.manualCanvasOffsetY}:" +
               "${w.canvasSplitCol}:${w.canvasSplitCols}:${w.canvasSplitRows}:" +
               "${w.processorGroupID ?: ""}:${w.subgroupID ?: ""}:${w.groupPanelCol}:${w.groupPanelRow}:" +
               "${w.isEmpty}:${w.disabledTiles}:${w.hangGapMode}:${w.rigging}:${w.placedFixtures}:" +
               "${w.cornerTiles}:${w.triangleTiles}:${w.bigTriangleTiles}:${w.halfTiles}"
    }

    /**
     * Holds size, product, power settings, group ID and tile shapes but no signal settings, so
     * changing frequency or bit depth leaves it unchanged and does not trigger power rerouting.
     */
    private fun wallPowerSnapshot(w: ScreenWall): String {
        return "${w.id}:${w.widthPanels}:${w.heightRows}:${w.firstRowHalf}:${w.lastRowHalf}:${w.product}:" +
               "${w.powerWiringRoutingMode}:${w.powerWattFormula}:${w.brightnessPercent}:" +
               "${w.powerPortFormula}:${w.powerYCableEnabled}:${w.groupUnifiedMode}:" +
               "${w.groupMirrorMode}:${w.groupUnifiedPower}:${w.screenPowerStandard}:" +
               "${w.processorGroupID ?: ""}:" +
               "${w.isEmpty}:${w.disabledTiles}:${w.hangGapMode}:${w.rigging}:${w.placedFixtures}:" +
               "${w.cornerTiles}:${w.triangleTiles}:${w.bigTriangleTiles}:${w.halfTiles}"
    }

    /**
     * Skips empty and projector walls. For walls A and B in group G plus an ungrouped wall C, the
     * result is {G: "A|B", C: "C"}, with each part being a wallLayoutSnapshot.
     */
    private fun signalGroupSnapshots(walls: List<ScreenWall>): Map<String, String> =
        buildMap {
            val seen = mutableSetOf<UUID>()
            for (wall in walls) {
                if (wall.isEmpty || wall.isProjector) continue
                val gid = wall.processorGroupID
                val members = if (gid != null) {
                    // seen.add returns false for a group already handled, so each group is written
                    // once, at its first qualifying wall.
                    if (!seen.add(gid)) continue
                    walls.filter { it.processorGroupID == gid && !it.isEmpty }
                } else {
                    seen.add(wall.id)
                    listOf(wall)
                }
                val key = (gid ?: wall.id).toString()
                put(key, members.joinToString("|") { wallLayoutSnapshot(it) })
            }
        }

    /**
     * Uses the same grouping as signalGroupSnapshots, with string keys and power fingerprints;
     * refreshPowerWiring relies on these keys matching its own gidKey.
     */
    private fun powerGroupSnapshots(walls: List<ScreenWall>): Map<String, String> =
        buildMap {
            val seen = mutableSetOf<String>()
            for (wall in walls) {
                if (wall.isEmpty || wall.isProjector) continue
                val gid = wall.processorGroupID
                val key = gid?.toString() ?: wall.id.toString()
                if (!seen.add(key)) continue
                val members = if (gid != null) walls.filter { it.processorGroupID == gid && !it.isEmpty } else listOf(wall)
                put(key, members.joinToString("|") { wallPowerSnapshot(it) })
            }
        }

    /**
     * Recomputes power wiring for groups whose power snapshot changed or whose
     * primary wall has no power wiring yet, or for all groups when [force] is true.
     * No-op while a project is loading or when autoWiringEnabled is false.
     */
    fun refreshPowerWiring(force: Boolean = false) {
        if (isLoadingProject) return
        if (!autoWiringEnabled) return

        // Edits go into this copy, and the walls flow is updated once at the end.
        val current = _walls.value.toMutableList()
        val powerStd = _powerStandard.value

        val newPowerSnapshots  = current.associate { wall -> wall.id.toString() to wallPowerSnapshot(wall) }
        val newGroupSnapshots  = powerGroupSnapshots(current)

        // Makes sure each group is routed only once, even though the loop visits every member.
        val seenGroups = mutableSetOf<String>()
        var changed    = false

        for (wall in current) {
            if (wall.isEmpty || wall.isProjector) continue
            val gidKey     = wall.processorGroupID?.toString() ?: wall.id.toString()
            if (!seenGroups.add(gidKey)) continue
            // Non-empty members of the wall's processor group, or the wall alone
            val groupWalls  = if (wall.processorGroupID != null)
                current.filter { it.processorGroupID == wall.processorGroupID && !it.isEmpty }
            else listOf(wall)
            // The primary is the group's first non-empty wall in list order, and it is the only
            // wall that keeps the group's wiring.
            val primary = groupWalls.firstOrNull() ?: continue
            // On the first run the stored map is empty, so the lookup gives null, which differs
            // from every new fingerprint, and every group is routed.
            if (!force && primary.powerWiring != null && perGroupPowerSnapshots[gidKey] == newGroupSnapshots[gidKey]) continue
            // A wall's own power standard overrides the store-wide default.
            val std     = primary.screenPowerStandard ?: powerStd
            // With ADJUSTED and brightness 80, mult is 0.8; any other formula uses 1.0.
            val mult    = if (primary.powerWattFormula == PowerWattFormula.ADJUSTED) primary.brightnessPercent / 100.0 else 1.0
            val pw      = WiringAutoRouter.autoRoutePower(groupWalls, mult, false, std.safeWatts)
            // Write power wiring to the primary wall and clear it from others
            run {
                // changed becomes true whenever a group is routed, even if the new wiring equals
                // the old one.
                val idx = current.indexOfFirst { it.id == primary.id }
                if (idx >= 0) { current[idx] = current[idx].copy(powerWiring = pw); changed = true }
            }
            // Clears stale wiring from non-primary members, for example after the group's order
            // changed which wall is first.
            for (m in groupWalls) {
                if (m.id != primary.id && m.powerWiring != null) {
                    val idx = current.indexOfFirst { it.id == m.id }
                    if (idx >= 0) { current[idx] = current[idx].copy(powerWiring = null); changed = true }
                }
            }
        }

        // Stored even when nothing was rerouted, so the next call compares against the current
        // state.
        perWallPowerSnapshots  = newPowerSnapshots
        perGroupPowerSnapshots = newGroupSnapshots
        // The walls flow gets a new list only when at least one wall was rewritten.
        if (changed) _walls.value = current
    }

}
