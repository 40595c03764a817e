/*
 * ProjectStore keeps app and project settings as private MutableStateFlows, each exposed read-only
 * through asStateFlow and changed only through its own setter, so observers always see a new value
 * after a setter runs. Setters for project data call markDirty to flag unsaved changes; unit,
 * power-standard and expert-mode setters, the new-breakout name and the embedded inventory setter
 * do not. Expert mode is read from AppPreferences once at construction and written back on every
 * change. Processor config changes also resync live-monitor IPs. Gear rules input is built on
 * demand from the embedded inventory and cached against that inventory's reference.
 */
package com.lorlanix.models

import com.lorlanix.gear.rules.EmbeddedInventory
import com.lorlanix.gear.rules.GearRulesInput
import com.lorlanix.livemonitor.MonitorLogEntry
import com.lorlanix.persistence.ScreenSnapshot
import com.lorlanix.platform.AppPreferences
import com.lorlanix.ui.LengthDisplay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Long-lived application state.
 */
class ProjectStore {
    /**
     * User-level preferences store, kept separately from the project file.
     */
    private val userPrefs = AppPreferences

    /**
     * App-wide gear-preference templates. Empty until templates are set.
     */
    private val _gearTemplates = MutableStateFlow<List<GearTemplate>>(emptyList())
    val gearTemplates: StateFlow<List<GearTemplate>> = _gearTemplates.asStateFlow()
    /**
     * Replaces the whole template list and flags the project dirty, even when the new list equals
     * the old one.
     */
    fun setGearTemplates(v: List<GearTemplate>) { _gearTemplates.value = v; markDirty() }

    /**
     * User-authored custom catalog entries.
     */
    val customProducts: StateFlow<List<CustomProduct>> = _customProducts.asStateFlow()

    /**
     * App-wide unit toggle: metric when true, US Customary otherwise.
     * Defaults to US Customary.
     */
    private val _useMetric = MutableStateFlow(false)
    val useMetric: StateFlow<Boolean> = _useMetric.asStateFlow()
    /**
     * Changing units does not mark the project dirty. The new value is stored before
     * LengthDisplay.followUnits is called.
     */
    fun setUseMetric(v: Boolean) {
        _useMetric.value = v
        // Keep the length display unit tracking the global unit.
        LengthDisplay.followUnits()
    }

    /**
     * App-wide expert mode. Persisted via [AppPreferences] under `expertMode`
     * so it survives project switches and across launches.
     */
    private val _expertMode = MutableStateFlow(userPrefs.getBoolean("expertMode", false))
    val expertMode: StateFlow<Boolean> = _expertMode.asStateFlow()
    /**
     * Updates the flow and the stored preference together, so the next launch starts from this
     * value rather than the false default.
     */
    fun setExpertMode(v: Boolean) {
        _expertMode.value = v
        userPrefs.putBoolean("expertMode", v)
    }

    /**
     * Regional power standard. Defaults to USA.
     */
    private val _powerStandard = MutableStateFlow(PowerStandard.USA)
    val powerStandard: StateFlow<PowerStandard> = _powerStandard.asStateFlow()
    /**
     * Not flagged dirty, unlike the summary and snapshot setters.
     */
    fun setPowerStandard(v: PowerStandard) { _powerStandard.value = v }

    /** Export overlay toggles, kept for the app session. */
    var overlayShowTitles = true
    /**
     * These toggles are plain vars, not flows, so changing one notifies no observer and does not
     * mark the project dirty.
     */
    var overlayShowLogo = true
    var overlayShowProcessorZones = true
    /** Show the row/col coords on each cabinet cell in the export overlay. */
    var overlayShowCoords = true

    /** Show the edge labels in the export overlay. */
    var overlayShowLabels = true
    /** Show the construction guides in the export overlay. */
    var overlayShowGuides = true

    /** Fill the screen background with the SMPTE color-bar test pattern. On by default. */
    var overlayShowSmpte = true

    /** Draw the aspect-ratio markers in the export overlay. Off by default. */
    var overlayShowArMarkers = false

    /** Producer view: show gap spacing. On by default. */
    var producerShowGapSpacing = true

    /** Summary dialog: export for breakouts. */
    private val _summaryExportForBreakout = MutableStateFlow(false)
    val summaryExportForBreakout: StateFlow<Boolean> = _summaryExportForBreakout.asStateFlow()
    /**
     * Marks dirty on every call, including when the value is unchanged.
     */
    fun setSummaryExportForBreakout(v: Boolean) { _summaryExportForBreakout.value = v; markDirty() }

    /**
     * Summary dialog: list the gear per screen.
     */
    private val _summaryGearListByScreen = MutableStateFlow(false)
    val summaryGearListByScreen: StateFlow<Boolean> = _summaryGearListByScreen.asStateFlow()
    fun setSummaryGearListByScreen(v: Boolean) {
        _summaryGearListByScreen.value = v
        markDirty()
    }

    private val _projectSnapshots = MutableStateFlow<List<ScreenSnapshot>>(emptyList())
    val projectSnapshots: StateFlow<List<ScreenSnapshot>> = _projectSnapshots.asStateFlow()
    /**
     * The list is replaced as a whole, and hidden state is held separately by id in the set below.
     */
    fun setProjectSnapshots(v: List<ScreenSnapshot>) { _projectSnapshots.value = v; markDirty() }

    /** Ids of project snapshots marked hidden. */
    private val _hiddenProjectSnapshotIds = MutableStateFlow<Set<String>>(emptySet())
    val hiddenProjectSnapshotIds: StateFlow<Set<String>> = _hiddenProjectSnapshotIds.asStateFlow()
    /**
     * Set add and remove leave the set unchanged for repeated requests: hiding an id that is
     * already hidden still calls markDirty, as does unhiding an id that is not hidden.
     */
    fun setProjectSnapshotHidden(id: String, hidden: Boolean) {
        _hiddenProjectSnapshotIds.value = if (hidden) _hiddenProjectSnapshotIds.value + id
            else _hiddenProjectSnapshotIds.value - id
        markDirty()
    }

    private val _summaryBreakouts = MutableStateFlow<List<SummaryBreakout>>(emptyList())
    val summaryBreakouts: StateFlow<List<SummaryBreakout>> = _summaryBreakouts.asStateFlow()
    fun setSummaryBreakouts(v: List<SummaryBreakout>) { _summaryBreakouts.value = v; markDirty() }

    /**
     * Replaced as a whole map. Callers merge any changes themselves before passing the map in.
     */
    private val _summaryBreakoutAssignments = MutableStateFlow<Map<java.util.UUID, java.util.UUID>>(emptyMap())
    val summaryBreakoutAssignments: StateFlow<Map<java.util.UUID, java.util.UUID>> = _summaryBreakoutAssignments.asStateFlow()
    fun setSummaryBreakoutAssignments(v: Map<java.util.UUID, java.util.UUID>) { _summaryBreakoutAssignments.value = v; markDirty() }

    private val _summaryNewBreakoutName = MutableStateFlow("")
    val summaryNewBreakoutName: StateFlow<String> = _summaryNewBreakoutName.asStateFlow()
    /**
     * The only summary setter that does not mark the project dirty.
     */
    fun setSummaryNewBreakoutName(v: String) { _summaryNewBreakoutName.value = v }

    /** Per-processor configs. */
    val processorConfigs: StateFlow<List<ProcessorConfig>> = _processorConfigs.asStateFlow()

    /**
     * Look up a processor's config by group + local index. Returns null when no entry
     * is stored for that processor.
     */
    fun processorConfig(groupKey: String, localIndex: Int): ProcessorConfig? =
        _processorConfigs.value.firstOrNull { it.groupKey == groupKey && it.localIndex == localIndex }

    /** Insert or replace a processor config. Marks the project dirty. Syncs live monitor IPs. */
    fun setProcessorConfig(cfg: ProcessorConfig) {
        // filterNot followed by append moves a replaced entry to the end. For example, [A(g,0),
        // B(g,1)] with a new A' for (g,0) becomes [B, A']. At most one entry per group and index
        // pair remains after this.
        _processorConfigs.value = _processorConfigs.value
            .filterNot { it.groupKey == cfg.groupKey && it.localIndex == cfg.localIndex } + cfg
        markDirty()
        // Runs after the list is updated, so the sync sees the new config.
        syncLiveMonitorProcessorIps()
    }

    var lastProcessingKey: String? = null

    /**
     * Plain session flag with no flow and no dirty marking.
     */
    var hasAutoScannedLiveMonitor = false

    /** Preview settings per processing key. */
    private val _previewSettings = MutableStateFlow<Map<String, PreviewSettings>>(emptyMap())
    val previewSettings: StateFlow<Map<String, PreviewSettings>> = _previewSettings.asStateFlow()

    /**
     * Null means no width has been set.
     */
    var gearItemColumnWidthDp: Float? = null
    /** Points every preview that used [imageId] back at the bundled SMPTE image. */
    fun forgetPreviewImage(imageId: String) {
        // Collects only entries whose imageId matches. If none match, the early return skips both
        // the write and markDirty.
        val affected = _previewSettings.value.filter { it.value.imageId == imageId }
        if (affected.isEmpty()) return
        // Map plus map overwrites just the affected keys and leaves other previews untouched. The
        // offsets are reset to 0 along with the image.
        _previewSettings.value = _previewSettings.value +
            affected.mapValues { it.value.copy(imageId = "bundled:smpte", offsetX = 0, offsetY = 0) }
        markDirty()
    }

    fun previewSettingsFor(key: String): PreviewSettings {
        // A missing key yields DEFAULT without storing it, so reading never adds an entry.
        return _previewSettings.value[key] ?: PreviewSettings.DEFAULT
    }

    fun setPreviewSettings(key: String, value: PreviewSettings) {
        // Structural equality skips both the write and the dirty flag when the value is unchanged.
        if (_previewSettings.value[key] == value) return
        _previewSettings.value = _previewSettings.value + (key to value)
        markDirty()
    }

    /** Imported embedded inventory. Null when none has been set. */
    private val _embeddedInventory = MutableStateFlow<EmbeddedInventory?>(null)
    val embeddedInventory: StateFlow<EmbeddedInventory?> = _embeddedInventory.asStateFlow()
    /**
     * A new inventory reference makes the next getGearRulesInput call rebuild its result.
     */
    fun setEmbeddedInventory(e: EmbeddedInventory?) { _embeddedInventory.value = e }

    /** Cache for [getGearRulesInput], keyed by the inventory reference. */
    private var rulesCache: Pair<EmbeddedInventory?, GearRulesInput>? = null

    /** Returns the [GearRulesInput] derived from the current embedded inventory.
     *  Cached by reference so repeated reads don't rebuild it. */
    fun getGearRulesInput(): GearRulesInput? {
        val e = _embeddedInventory.value
        val cache = rulesCache
        // Uses reference identity (===), not equals. An equal but distinct inventory object forces
        // a rebuild. A null inventory matches a cached null, so repeated reads with no inventory
        // reuse the same input.
        if (cache != null && cache.first === e) return cache.second
        val input = GearRulesInput.of(e)
        // The cache stores the inventory it was built from, so a later swap is detected by
        // comparing references.
        rulesCache = e to input
        return input
    }

    /** Replace the live-monitor IP list with the trimmed, non-empty, distinct entries. */
    fun setLiveMonitorIps(ips: List<String>) {
        // Trims before filtering, so whitespace-only entries drop out. distinct keeps the first
        // occurrence, for example [" a ", "a", ""] becomes ["a"].
        val clean = ips.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        // List equality is order-sensitive: the same entries in a new order still count as a
        // change and mark the project dirty.
        if (clean != _liveMonitorIps.value) {
            _liveMonitorIps.value = clean
            markDirty()
        }
    }

    fun setLiveMonitorStacks(stacks: List<List<String>>) {
        // Compares the nested lists structurally, so an identical stack layout causes no write and
        // no dirty flag.
        if (stacks != _liveMonitorStacks.value) {
            _liveMonitorStacks.value = stacks
            markDirty()
        }
    }

    fun setLiveMonitorLog(log: List<MonitorLogEntry>) {
        // Replacing the log with an equal list does nothing. Any difference replaces it whole and
        // marks the project dirty.
        if (log != _liveMonitorLog.value) {
            _liveMonitorLog.value = log
            markDirty()
        }
    }
}
