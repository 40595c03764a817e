/*
 * Holds the project's walls and processor configurations, and applies saved user defaults when
 * walls are created or copied. A new wall starts from ScreenWall defaults, is overlaid with stored
 * preferences, and then gets a catalog product override. Copies get fresh IDs, cleared neighbour
 * links and a shifted grid position. Each action replaces the whole wall list, calls markDirty and
 * then refreshes wiring, so callers need no follow-up step.
 */
package com.lorlanix.models

import kotlinx.coroutines.flow.MutableStateFlow
import java.util.UUID

class ProjectStore {

    private val userPrefs = com.lorlanix.platform.AppPreferences
    /**
     * Starts empty. The two gear-delta properties at the end read it together with activeWalls
     * each time they are accessed, so nothing is cached.
     */
    private val _processorConfigs = MutableStateFlow<List<ProcessorConfig>>(emptyList())

    var isETSBuild = false
        private set

    private fun applyUserDefaults(w: ScreenWall): ScreenWall {
        // Each preference is stored as an enum name. A missing key falls back to the wall's own
        // value, and a stored name that matches no constant makes valueOf throw, which runCatching
        // turns into that same wall value.
        val proc = runCatching { ProcessorType.valueOf(userPrefs.getString("default.processor", w.processorType.name)) }.getOrDefault(w.processorType)
        // Bit depth: use saved default, but fall back to the first value the processor supports.
        val bitRaw = runCatching { BitDepth.valueOf(userPrefs.getString("default.bitDepth", w.bitDepth.name)) }.getOrDefault(w.bitDepth)
        // A saved bit depth that the chosen processor does not list is replaced by the first entry
        // of its allowedBitDepths. This keeps the pair consistent even though processor and bit
        // depth defaults are saved separately.
        val bit = if (proc.allowedBitDepths.contains(bitRaw)) bitRaw else proc.allowedBitDepths.first()
        val freq = runCatching { Frequency.valueOf(userPrefs.getString("default.frequency", w.frequency.name)) }.getOrDefault(w.frequency)
        val sigMode = runCatching { WiringRoutingMode.valueOf(userPrefs.getString("default.routeMode", w.wiringRoutingMode.name)) }.getOrDefault(w.wiringRoutingMode)
        val pwrMode = runCatching { WiringRoutingMode.valueOf(userPrefs.getString("default.powerRouteMode", w.powerWiringRoutingMode.name)) }.getOrDefault(w.powerWiringRoutingMode)
        // With no saved preference, Y-cable power follows isETSBuild, which only this class can
        // set.
        val yCable = userPrefs.getBoolean("default.powerYCableEnabled", isETSBuild)
        return w.copy(
            processorType        = proc,
            frequency            = freq,
            bitDepth             = bit,
            wiringRoutingMode    = sigMode,
            powerWiringRoutingMode = pwrMode,
            powerYCableEnabled   = yCable
        )
    }

    /** Enable Y-cable for power runs on all existing (non-empty) screens. */
    fun enableYCablePowerForAllScreens() {
        // Empty walls keep their current flag.
        _walls.value = _walls.value.map { w ->
            if (w.isEmpty) w else w.copy(powerYCableEnabled = true)
        }
        markDirty()
        refreshPowerWiring(force = true)
    }

    /** User default power standard for new imports/new-screen defaults. */
    fun userDefaultPowerStandard(): PowerStandard =
        runCatching { PowerStandard.valueOf(userPrefs.getString("default.powerStandard", "USA")) }
            .getOrDefault(PowerStandard.USA)

    // ─────────────────────────────────────────────────────────────────────────
    // Wall actions

    fun newWallWithDefaults(
        name: String? = null,
        widthPanels: Int = 0,
        heightRows: Int = 0,
        colorIndex: Int = _walls.value.size    // caller can override
    ): ScreenWall {
        var w = ScreenWall(widthPanels = widthPanels, heightRows = heightRows, colorIndex = colorIndex)
        if (name != null) w = w.copy(name = name)
        // The name is applied before the defaults, and applyUserDefaults leaves name, size and
        // colour alone. The override is then looked up from the product on the already defaulted
        // wall.
        w = applyUserDefaults(w)
        return w.copy(
            productOverride = builtinCatalogOverride(w.product)
        )
    }

    fun duplicateWall(wall: ScreenWall) {
        // This must be read from the original, because the copy is taken out of its group. For
        // example, a grouped wall at groupPanelCol 3 with pixelWidth 4 is copied to column 7, row
        // 0, while an ungrouped wall keeps its column and row.
        val inGroup = wall.processorGroupID != null
        val newWall = wall.copy(
            id = UUID.randomUUID(),
            name = "",
            processorGroupID = null,
            isDataMaster = false,
            isPowerInjection = false,
            rightNeighborWallID = null,
            leftNeighborWallID = null,
            colorIndex = _walls.value.size,
            groupPanelCol = if (inGroup) wall.groupPanelCol + wall.pixelWidth else wall.groupPanelCol,
            groupPanelRow = if (inGroup) 0 else wall.groupPanelRow
        )
        // The copy is appended before the wiring refreshes and reRouteWallGroup, so they can find
        // it by id.
        _walls.value = _walls.value + newWall
        markDirty()
        refreshSignalWiring()
        refreshPowerWiring()
        reRouteWallGroup(newWall.id)
    }

    /** Duplicate an entire processor group — all member walls with fresh UUIDs.
     *  The new group is placed to the right of the original using max(col+width) of origins. */
    fun duplicateGroup(groupID: UUID) {
        val members = _walls.value.filter { it.processorGroupID == groupID }
        // An unknown group ID changes nothing: no dirty mark and no refresh.
        if (members.isEmpty()) return
        val newGroupID = UUID.randomUUID()
        val newColorIndex = _walls.value.size
        // Place new group to the right
        val maxRightEdge  = members.maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: 0
        val minStartCol   = members.minOfOrNull { it.groupPanelCol } ?: 0
        // For example, members at columns 2 (width 4) and 6 (width 3) give a right edge of 9 and a
        // start of 2. The offset of 7 moves them to columns 9 and 13, just past the original
        // group, and maxOf(0, …) keeps every column at zero or above.
        val colOffset     = maxRightEdge - minStartCol
        // Remap subgroup IDs: each original sub-group session gets its own new UUID
        val subgroupIdMap = members.mapNotNull { it.subgroupID }.toSet()
            .associateWith { UUID.randomUUID() }
        // Originals that share a subgroupID get one shared new ID, and members without one stay
        // without. All copies take a single colour index: the wall count before they were
        // appended.
        val copies = members.map { orig ->
            orig.copy(
                    id                      = UUID.randomUUID(),
                    groupName               = "",
                    processorGroupID        = newGroupID,
                    subgroupID              = orig.subgroupID?.let { subgroupIdMap[it] },
                    // Clear neighbour relationships — they'll be re-detected after placement
                    rightNeighborWallID     = null,
                    leftNeighborWallID      = null,
                    colorIndex              = newColorIndex,
                    groupPanelCol           = maxOf(0, orig.groupPanelCol + colOffset),
                    groupPanelRow           = orig.groupPanelRow,
                    // Preserve all other config (processor, product, position, wire mode…)
            )
        }
        // After both refreshes, reRouteWallGroup is called once for the whole new group, through
        // its first non-empty copy. If every copy is empty, it is not called at all.
        _walls.value = _walls.value + copies
        markDirty()
        refreshSignalWiring()
        refreshPowerWiring()
        // Re-route the new group
        copies.firstOrNull { !it.isEmpty }?.let { reRouteWallGroup(it.id) }
    }

    /** Gear deltas from hand assignment. */
    val handAssignmentGearDeltas: Map<String, HandAssignmentDelta>
        get() = handAssignmentDeltas(activeWalls, _processorConfigs.value)

    /** Gear delta for manually assigned processors. */
    val manualProcessorGear: HandAssignmentDelta
        get() = manualProcessorGearDelta(activeWalls, _processorConfigs.value)

}
