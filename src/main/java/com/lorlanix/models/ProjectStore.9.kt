package com.lorlanix.models

import com.lorlanix.gear.rules.EmbeddedInventory
import com.lorlanix.livemonitor.MonitorLogEntry
import com.lorlanix.persistence.ProjectData
import com.lorlanix.persistence.ScreenSnapshot
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Reactive global state store for a single project.
 */
class ProjectStore {

    // ── Published properties ───────────────────────────────────

    private val _projectName = MutableStateFlow("New LED Project")

    /**
     * Logo entries and the selected logo's id are always written together in loadProject, so the
     * id is either null or taken from the same load as the list.
     */
    private val _logos = MutableStateFlow<List<LogoEntry>>(emptyList())
    private val _selectedLogoID = MutableStateFlow<UUID?>(null)
    /**
     * Both version counters fall back to 0 on load when the stored data has no value.
     */
    private val _summaryPDFVersion = MutableStateFlow(0)
    private val _mediaGuideVersion = MutableStateFlow(0)
    private val _manualAdditions = MutableStateFlow<List<ManualAddition>>(emptyList())
    private val _gearOverrides = MutableStateFlow<Map<String, GearOverride>>(emptyMap())
    /**
     * The outer map is keyed by a string and each value is a separate override map; a load that
     * lacks this field resets it to empty rather than keeping the previous project's overrides.
     */
    private val _perScreenOverrides = MutableStateFlow<Map<String, Map<String, GearOverride>>>(emptyMap())
    private val _gearTemplates = MutableStateFlow<List<GearTemplate>>(emptyList())
    /**
     * On load this becomes the stored products followed by each wall's customSpec, deduplicated by
     * id, so a stored product wins over an embedded one with the same id.
     */
    private val _customProducts = MutableStateFlow<List<CustomProduct>>(emptyList())
    /**
     * These display flags are plain vars, not flows; each load resets any missing flag to this
     * same default, and AR markers are the only one off by default.
     */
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
    /**
     * Built on load from a list of screenID/breakoutID pairs; if a screenID appears twice,
     * associate keeps the last pair.
     */
    private val _summaryBreakoutAssignments = MutableStateFlow<Map<UUID, UUID>>(emptyMap())
    private val _processorConfigs = MutableStateFlow<List<ProcessorConfig>>(emptyList())
    private val _previewSettings = MutableStateFlow<Map<String, PreviewSettings>>(emptyMap())
    /**
     * Cleared on every load, so the live monitor auto-scan can run again for the newly loaded
     * project.
     */
    private var hasAutoScannedLiveMonitor = false
    private val _embeddedInventory = MutableStateFlow<EmbeddedInventory?>(null)
    private val _liveMonitorIps = MutableStateFlow<List<String>>(emptyList())
    private val _liveMonitorStacks = MutableStateFlow<List<List<String>>>(emptyList())
    private val _liveMonitorLog = MutableStateFlow<List<MonitorLogEntry>>(emptyList())
    /**
     * Cleared on load before syncLiveMonitorProcessorIps, so IPs from a previous project never
     * carry over into the new one.
     */
    private val liveMonitorAutoIpsByProcessor = mutableMapOf<String, String>()
    private var isLoadingProject = false
    /**
     * Stored snapshots of the layout and power state; loadProject records them again right after
     * clearing isLoadingProject, as the baseline for dirty tracking.
     */
    private var lastSignalLayoutSnapshot = ""
    private var perWallLayoutSnapshots: Map<String, String> = emptyMap()
    private var perWallPowerSnapshots: Map<String, String> = emptyMap()
    private var perGroupLayoutSnapshots: Map<String, String> = emptyMap()
    private var perGroupPowerSnapshots: Map<String, String> = emptyMap()
    /**
     * Incremented exactly once per load, so observers can tell that a new project replaced the
     * previous state.
     */
    private val _projectGeneration = MutableStateFlow(0L)
    /**
     * Stays null until the first load stores the loaded walls.
     */
    private var sizeWatchWalls: List<ScreenWall>? = null


    // ── Load a project (state reset + snapshot baseline) ─
    fun loadProject(data: ProjectData) {
        // The flag stays true until every field is written, marking the whole reset as one muted
        // window.
        isLoadingProject = true

        _projectName.value = data.projectName

        // Migrate: walls still at the default 100 adopt the project's legacy
        // global brightness value.
        var walls = data.walls
        // Example: with a legacy value of 80, a wall at 100 becomes 80 and a wall at 90 stays at
        // 90; a null or 100 legacy value leaves the walls unchanged.
        data.brightnessPercent?.let { legacy ->
            if (legacy != 100.0) {
                walls = walls.map { w ->
                    if (w.brightnessPercent == 100.0) w.copy(brightnessPercent = legacy) else w
                }
            }
        }
        // Harmonize the signal settings shared by grouped walls.
        walls = harmonizeGroupSignalSettings(walls)
        // Converge cabinet sets; the load snapshots below baseline the
        // converged walls, so this never reads as an unsaved edit.
        walls = wholeCabinetSets(walls)
        // This value is temporary; the walls are written again after the group canvas crops are
        // applied.
        _walls.value = walls

        // A non-empty logo list takes priority, then a single legacy image wrapped as one selected
        // entry, otherwise both are cleared.
        if (data.logos != null && data.logos.isNotEmpty()) {
            _logos.value = data.logos
            _selectedLogoID.value = data.selectedLogoID
        } else if (data.logoImageData != null) {
            val legacy = LogoEntry(name = "Logo", imageData = data.logoImageData)
            _logos.value = listOf(legacy)
            _selectedLogoID.value = legacy.id
        } else {
            _logos.value = emptyList()
            _selectedLogoID.value = null
        }
        _summaryPDFVersion.value = data.summaryPDFVersion ?: 0
        _mediaGuideVersion.value = data.mediaGuideVersion ?: 0
        _manualAdditions.value = data.manualAdditions ?: emptyList()
        _gearOverrides.value = data.gearOverrides ?: emptyMap()
        _perScreenOverrides.value = data.perScreenOverrides ?: emptyMap()
        // An empty stored list counts as missing, so a project always has at least the built-in
        // templates.
        _gearTemplates.value = data.gearTemplates?.takeIf { it.isNotEmpty() } ?: builtInGearTemplates
        _customProducts.value = run {
            val stored = data.customProducts ?: emptyList()
            // This reads the raw data.walls, not the migrated list, so it picks up custom specs
            // exactly as they were stored.
            val embedded = data.walls.mapNotNull { it.customSpec }
            (stored + embedded).distinctBy { it.id }
        }
        overlayShowTitles = data.overlayShowTitles ?: true;
        overlayShowLogo = data.overlayShowLogo ?: true
        overlayShowProcessorZones = data.overlayShowProcessorZones ?: true
        overlayShowCoords = data.overlayShowCoords ?: true;
        overlayShowLabels = data.overlayShowLabels ?: true
        overlayShowGuides = data.overlayShowGuides ?: true
        overlayShowSmpte = data.overlayShowSmpte ?: true
        overlayShowArMarkers = data.overlayShowArMarkers ?: false
        producerShowGapSpacing = data.producerShowGapSpacing ?: true
        _summaryExportForBreakout.value = data.summaryExportForBreakout ?: false
        _summaryGearListByScreen.value = data.summaryGearListByScreen ?: false

        _summaryBreakouts.value = data.summaryBreakouts ?: emptyList()
        _projectSnapshots.value = data.projectSnapshots ?: emptyList()
        // Converting to a set also drops duplicate ids.
        _hiddenProjectSnapshotIds.value = data.hiddenProjectSnapshotIds?.toSet() ?: emptySet()
        _summaryBreakoutAssignments.value =
            data.summaryBreakoutAssignments?.associate { it.screenID to it.breakoutID } ?: emptyMap()

        _processorConfigs.value = data.processorConfigs ?: emptyList()
        _previewSettings.value = data.previewSettings ?: emptyMap()
        _liveMonitorIps.value = data.liveMonitorIps ?: emptyList()
        _embeddedInventory.value = data.inventory
        _liveMonitorStacks.value = data.liveMonitorStacks ?: emptyList()
        _liveMonitorLog.value = data.liveMonitorLog ?: emptyList()
        liveMonitorAutoIpsByProcessor.clear()
        // Runs after the stored IPs are written and the auto map is cleared, so the sync starts
        // from the loaded list alone.
        syncLiveMonitorProcessorIps()
        // A fresh load re-arms the live monitor auto-scan.
        hasAutoScannedLiveMonitor = false

        // Re-derive every grouped wall's canvas crop from the loaded walls.
        _walls.value = applyGroupCanvasCrops(_walls.value)

        // Re-arm dirty tracking: end the muted window and baseline the
        // snapshots at exactly the loaded state, so loading never reads as
        // an unsaved edit.
        isLoadingProject = false
        // The baselines are taken only after the flag is cleared and the crops are applied, so
        // they match the final loaded walls.
        sizeWatchWalls = _walls.value
        lastSignalLayoutSnapshot = layoutSnapshot()
        // Keyed by the wall id as a string; if two walls share an id, the later wall's snapshot is
        // kept.
        perWallLayoutSnapshots = _walls.value.associate { it.id.toString() to wallLayoutSnapshot(it) }
        perWallPowerSnapshots = _walls.value.associate { it.id.toString() to wallPowerSnapshot(it) }
        perGroupLayoutSnapshots = signalGroupSnapshots(_walls.value)
        perGroupPowerSnapshots = powerGroupSnapshots(_walls.value)
        // Cleared last, after every baseline matches the loaded state, so a fresh load never shows
        // up as an unsaved change.
        setDirty(false)
        _projectGeneration.value += 1   // one bump per load
    }

}
