/*
 * Holds one LED project's editable state, mostly as MutableStateFlow values, plus plain overlay
 * flags and string snapshot baselines. newProject resets the fields together, rebuilds the layout
 * and power snapshot baselines from the fresh walls, forces both wiring refreshes and then marks
 * the project clean. The derived properties below recompute on every read from the active walls
 * and the project power standard, so each read reflects the current flow values.
 */
package com.lorlanix.models

import com.lorlanix.gear.rules.EmbeddedInventory
import com.lorlanix.livemonitor.MonitorLogEntry
import com.lorlanix.persistence.ScreenSnapshot
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Every field is private and every member shown reads or writes the fields directly, so the flows
 * and plain vars are only changed through this class's own methods.
 */
class ProjectStore {

    /**
     * Starts with the same name that newProject writes back.
     */
    private val _projectName = MutableStateFlow("New LED Project")

    private val _logos = MutableStateFlow<List<LogoEntry>>(emptyList())

    private val _selectedLogoID = MutableStateFlow<UUID?>(null)

    private val _summaryPDFVersion = MutableStateFlow(0)

    private val _mediaGuideVersion = MutableStateFlow(0)

    private val _manualAdditions = MutableStateFlow<List<ManualAddition>>(emptyList())

    private val _gearOverrides = MutableStateFlow<Map<String, GearOverride>>(emptyMap())

    /**
     * Gear overrides nested two string keys deep, cleared together with the flat _gearOverrides in
     * newProject.
     */
    private val _perScreenOverrides =
        MutableStateFlow<Map<String, Map<String, GearOverride>>>(emptyMap())

    private val _gearTemplates = MutableStateFlow<List<GearTemplate>>(emptyList())

    private val _customProducts = MutableStateFlow<List<CustomProduct>>(emptyList())

    /**
     * Initialised to USA, but newProject replaces it with userDefaultPowerStandard(), so a reset
     * project can start on a different standard.
     */
    private val _powerStandard = MutableStateFlow(PowerStandard.USA)
    private var overlayShowTitles = true
    private var overlayShowLogo = true
    private var overlayShowProcessorZones = true
    private var overlayShowCoords = true
    private var overlayShowLabels = true
    private var overlayShowGuides = true
    private var overlayShowSmpte = true
    private var overlayShowArMarkers = false
    private var producerShowGapSpacing = true

    private val _summaryExportForBreakout = MutableStateFlow(false)

    private val _summaryGearListByScreen = MutableStateFlow(false)

    private val _projectSnapshots = MutableStateFlow<List<ScreenSnapshot>>(emptyList())

    private val _hiddenProjectSnapshotIds = MutableStateFlow<Set<String>>(emptySet())

    private val _summaryBreakouts = MutableStateFlow<List<SummaryBreakout>>(emptyList())

    private val _summaryBreakoutAssignments =
        MutableStateFlow<Map<UUID, UUID>>(emptyMap())

    private val _summaryNewBreakoutName = MutableStateFlow("")

    private val _processorConfigs =
        MutableStateFlow<List<ProcessorConfig>>(emptyList())

    private val _previewSettings =
        MutableStateFlow<Map<String, PreviewSettings>>(emptyMap())

    private var hasAutoScannedLiveMonitor = false

    private val _embeddedInventory = MutableStateFlow<EmbeddedInventory?>(null)

    private val _liveMonitorIps = MutableStateFlow<List<String>>(emptyList())

    private val _liveMonitorStacks = MutableStateFlow<List<List<String>>>(emptyList())

    private val _liveMonitorLog = MutableStateFlow<List<MonitorLogEntry>>(emptyList())

    /**
     * A LinkedHashMap keeps entries in insertion order, and newProject empties it in place rather
     * than replacing it.
     */
    private val liveMonitorAutoIpsByProcessor: MutableMap<String, String> = LinkedHashMap()

    private var isLoadingProject = false

    private var lastSignalLayoutSnapshot: String = ""

    private var perWallLayoutSnapshots: Map<String, String> = emptyMap()

    private var perWallPowerSnapshots: Map<String, String> = emptyMap()

    private var perGroupLayoutSnapshots: Map<String, String> = emptyMap()

    private var perGroupPowerSnapshots: Map<String, String> = emptyMap()

    /**
     * Resets to a single empty wall with default settings.
     */
    fun newProject() {
        // The flag is raised for the whole field reset and lowered before the snapshot rebuild and
        // wiring refresh, so those later steps run with it false.
        isLoadingProject = true
        _projectName.value   = "New LED Project"
        _walls.value         = listOf(applyUserDefaults(ScreenWall()))
        _powerStandard.value = userDefaultPowerStandard()
        _logos.value         = emptyList()
        _selectedLogoID.value = null
        _summaryPDFVersion.value = 0
        _mediaGuideVersion.value = 0
        _manualAdditions.value   = emptyList()
        _gearOverrides.value     = emptyMap()
        _perScreenOverrides.value = emptyMap()
        _gearTemplates.value      = builtInGearTemplates
        _customProducts.value     = emptyList()
        overlayShowTitles         = true
        overlayShowLogo           = true
        overlayShowProcessorZones = true
        overlayShowCoords         = true
        overlayShowLabels         = true
        overlayShowGuides         = true
        overlayShowSmpte          = true
        overlayShowArMarkers      = false
        producerShowGapSpacing    = true
        _summaryExportForBreakout.value = false
        _summaryGearListByScreen.value  = false
        _summaryBreakouts.value        = emptyList()
        _summaryBreakoutAssignments.value = emptyMap()
        _summaryNewBreakoutName.value  = ""
        _projectSnapshots.value        = emptyList()
        _hiddenProjectSnapshotIds.value = emptySet()
        _processorConfigs.value        = emptyList()
        _previewSettings.value         = emptyMap()
        _liveMonitorIps.value          = emptyList()
        _embeddedInventory.value       = null
        _liveMonitorStacks.value       = emptyList()
        _liveMonitorLog.value          = emptyList()
        liveMonitorAutoIpsByProcessor.clear()
        hasAutoScannedLiveMonitor = false
        isLoadingProject = false
        // Baselines are rebuilt from the newly created walls so later comparisons start from the
        // reset layout rather than from the previous project.
        sizeWatchWalls        = _walls.value
        lastSignalLayoutSnapshot = layoutSnapshot()
        perWallLayoutSnapshots   = _walls.value.associate { it.id.toString() to wallLayoutSnapshot(it) }
        perWallPowerSnapshots    = _walls.value.associate { it.id.toString() to wallPowerSnapshot(it) }
        perGroupLayoutSnapshots  = signalGroupSnapshots(_walls.value)
        perGroupPowerSnapshots   = powerGroupSnapshots(_walls.value)
        // Both refreshes are forced, so the new wall gets wiring even though its snapshots were
        // just set to match it.
        refreshSignalWiring(force = true)
        refreshPowerWiring(force = true)
        // Clean-marking and the generation bump come last, after all state and wiring are in
        // place.
        setDirty(false)
        _projectGeneration.value++
    }

    /**
     * A wall whose isEmpty is true is skipped by every total and count below.
     */
    fun getActiveWalls(): List<ScreenWall> = _walls.value.filter { !it.isEmpty }

    /** Walls counted as logical screens. Walls sharing a `processorGroupID` count once when
     *  the group is unified, otherwise each counts; an ungrouped wall is its own screen. */
    val logicalScreenCount: Int
        get() {
            val groupCounted = LinkedHashSet<UUID>()
            var n = 0
            for (w in getActiveWalls()) {
                // A wall already added as a sibling of an earlier grouped wall is skipped, so each
                // group is counted once. Example: A and B in a unified group, C and D in a
                // non-unified group, E ungrouped gives 1 + 2 + 1 = 4.
                if (w.id in groupCounted) continue
                groupCounted += w.id
                val gid = w.processorGroupID
                if (gid != null) {
                    // getActiveWalls() is refiltered for each new group, so the cost grows with
                    // walls times groups; only the first sibling's groupUnifiedMode decides the
                    // group's count.
                    val siblings = getActiveWalls().filter { it.processorGroupID == gid }
                    for (s in siblings) groupCounted += s.id
                    // A unified group is one screen; otherwise every wall in it is a screen.
                    n += if (siblings.firstOrNull()?.groupUnifiedMode == true) 1 else siblings.size
                } else {
                    n += 1
                }
            }
            return n
        }

    val totalPowerWatts: Double
        get() = getActiveWalls().mapNotNull { it.powerWatts }.sum()

    val totalPowerWattsAdjusted: Double
        get() = getActiveWalls().mapNotNull { it.adjustedPowerWatts }.sum()

    /** Divisor for watts→amps. Single/split-phase = voltage; three-phase line current = V_LL × √3. */
    private fun ampsDenom(pwr: Double): Double {
        val std = _powerStandard.value
        // Example: a 10,000 W draw on a three-phase standard with a 208 V line voltage divides by
        // about 360.3, giving about 27.76 A before ceiledTo(2).
        return if (std.isThreePhase) kotlin.math.sqrt(3.0) * std.lineVoltage else std.lineVoltage
    }

    /** Total amps for the project's [PowerStandard], rounded up to two decimals; 0 without any draw. */
    val totalPowerAmps: Double
        get() = totalPowerWatts.takeIf { it > 0 }?.let {
            (it / ampsDenom(it)).ceiledTo(2)
        } ?: 0.0

    /** Adjusted total amps for the project's [PowerStandard], rounded up to two decimals; 0 without any draw. */
    val totalPowerAmpsAdjusted: Double
        get() = totalPowerWattsAdjusted.takeIf { it > 0 }?.let {
            (it / ampsDenom(it)).ceiledTo(2)
        } ?: 0.0

    /**
     * Walls without powerWiring are skipped. An output counts as one cable when it feeds at least
     * one panel or was added by hand, so empty automatic outputs are left out.
     */
    val totalSocapexCableCount: Int
        get() = getActiveWalls()
            .mapNotNull { it.powerWiring }
            .flatMap { it.distros }
            .flatMap { it.socapexOutputs }
            .count { it.totalPanels > 0 || it.isManuallyAdded }

    val hasMixedVoltage: Boolean
        get() {
            val projStd = _powerStandard.value
            // A wall uses its own screenPowerStandard when set and otherwise the project standard.
            // The result is true only when both a three-phase wall and a non-three-phase wall
            // exist, so no walls or all-same walls give false.
            val hasThree = getActiveWalls().any { (it.screenPowerStandard ?: projStd).isThreePhase }
            val hasNormal = getActiveWalls().any { !(it.screenPowerStandard ?: projStd).isThreePhase }
            return hasThree && hasNormal
        }

}
