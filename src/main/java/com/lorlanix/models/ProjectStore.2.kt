/*
 * ProjectStore keeps the open project's state in private MutableStateFlows and exposes each one
 * through a read-only StateFlow. Wall edits go through updateWalls or updateWall. Each first
 * records an undo snapshot, then normalises every wall with withWholeCabinetSets, marks the
 * project dirty, and refreshes signal wiring and then power wiring. undo pops the bounded snapshot
 * stack and replays the snapshot through updateWalls, with a flag set so that replay does not
 * record another step. relinkCatalogProducts replaces the product specs embedded in walls with
 * fresh ones built from a catalog, and records no undo step and does not mark the project dirty.
 */
package com.lorlanix.models

import com.lorlanix.gear.rules.EmbeddedInventory
import com.lorlanix.gear.rules.GearRulesInput
import com.lorlanix.livemonitor.MonitorLogEntry
import com.lorlanix.persistence.ScreenSnapshot
import com.lorlanix.platform.AppPreferences
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProjectStore {

    // Central in-memory state holder for project data.

    // ---- User preferences (persisted across sessions) ----

    private val userPrefs = AppPreferences

    // ---- Undo history ----

    private val undoStack = ArrayDeque<List<ScreenWall>>()
    /**
     * Mirrors whether undoStack holds anything, so the UI can enable or disable undo without
     * reading the stack.
     */
    private val _canUndo = MutableStateFlow(false)
    /** True when there is at least one undo step available. */
    val canUndo: StateFlow<Boolean> = _canUndo.asStateFlow()

    // Set to true by undo() so updateWalls() called inside the undo does not re-push the
    // current state onto the stack (which would create an unwanted extra step).
    private var skipNextUndoRecord = false

    /** Snapshot current walls onto the undo stack before a mutation. */
    private fun recordUndo() {
        // Recording is skipped while undo replays a snapshot, while a project loads and while
        // wiring refreshes, so none of those writes adds an undo step.
        if (!skipNextUndoRecord && !isLoadingProject && !isRefreshingWiring) {
            // This runs before _walls is reassigned, so the pushed list is the state being left.
            undoStack.addLast(_walls.value)
            // Caps history at 50 steps: pushing a 51st snapshot drops the oldest, leaving the
            // stack at 50.
            if (undoStack.size > 50) undoStack.removeFirst()
            _canUndo.value = true
        }
    }

    /** Restore the most recent undo snapshot. */
    fun undo() {
        // An empty stack makes undo a no-op.
        val prev = undoStack.removeLastOrNull() ?: return
        // Example: with one snapshot stored, the pop leaves the stack empty, so canUndo turns
        // false before the walls change.
        _canUndo.value = undoStack.isNotEmpty()
        // The flag is set only around this call, so recordUndo inside updateWalls skips pushing
        // the state being undone; dirty marking and both wiring refreshes still run.
        skipNextUndoRecord = true
        updateWalls(prev)
        skipNextUndoRecord = false
    }

    // ---- Project metadata ----

    private val _projectName = MutableStateFlow("New LED Project")
    val projectName: StateFlow<String> = _projectName.asStateFlow()
    /**
     * Renaming counts as an unsaved change but records no undo step, because undo only covers
     * walls.
     */
    fun setProjectName(v: String) { _projectName.value = v; markDirty() }

    // ---- Walls ----

    private val _walls = MutableStateFlow(listOf(ScreenWall()))
    /**
     * A new store starts with one default wall, not an empty list.
     */
    val walls: StateFlow<List<ScreenWall>> = _walls.asStateFlow()

    // Most recent catalog seen; set by relinkCatalogProducts when it receives a non-empty list.
    private var lastCatalog: List<CatalogProduct> = emptyList()

    /**
     * Custom colours are loaded once when the store is constructed.
     */
    private val _customColors = MutableStateFlow(loadCustomColors())
    val customColors: StateFlow<List<Int>> = _customColors.asStateFlow()

    private val _logos = MutableStateFlow<List<LogoEntry>>(emptyList())
    val logos: StateFlow<List<LogoEntry>> = _logos.asStateFlow()

    private val _selectedLogoID = MutableStateFlow<UUID?>(null)
    val selectedLogoID: StateFlow<UUID?> = _selectedLogoID.asStateFlow()

    /**
     * Starts at 0.
     */
    private val _summaryPDFVersion = MutableStateFlow(0)
    val summaryPDFVersion: StateFlow<Int> = _summaryPDFVersion.asStateFlow()

    private val _mediaGuideVersion = MutableStateFlow(0)
    val mediaGuideVersion: StateFlow<Int> = _mediaGuideVersion.asStateFlow()

    private val _manualAdditions = MutableStateFlow<List<ManualAddition>>(emptyList())
    val manualAdditions: StateFlow<List<ManualAddition>> = _manualAdditions.asStateFlow()

    private val _gearOverrides = MutableStateFlow<Map<String, GearOverride>>(emptyMap())
    val gearOverrides: StateFlow<Map<String, GearOverride>> = _gearOverrides.asStateFlow()

    private val _perScreenOverrides = MutableStateFlow<Map<String, Map<String, GearOverride>>>(emptyMap())
    val perScreenOverrides: StateFlow<Map<String, Map<String, GearOverride>>> = _perScreenOverrides.asStateFlow()

    private val _gearTemplates = MutableStateFlow<List<GearTemplate>>(emptyList())
    val gearTemplates: StateFlow<List<GearTemplate>> = _gearTemplates.asStateFlow()

    private val _customProducts = MutableStateFlow<List<CustomProduct>>(emptyList())
    val customProducts: StateFlow<List<CustomProduct>> = _customProducts.asStateFlow()

    private val _useMetric = MutableStateFlow(false)
    val useMetric: StateFlow<Boolean> = _useMetric.asStateFlow()

    /**
     * Read once from AppPreferences when the store is constructed; later preference changes do not
     * update this flow on their own.
     */
    private val _expertMode = MutableStateFlow(userPrefs.getBoolean("expertMode", false))
    val expertMode: StateFlow<Boolean> = _expertMode.asStateFlow()

    private val _powerStandard = MutableStateFlow(PowerStandard.USA)
    val powerStandard: StateFlow<PowerStandard> = _powerStandard.asStateFlow()

    var overlayShowTitles = true
    var overlayShowLogo = true
    var overlayShowProcessorZones = true
    var overlayShowCoords = true
    var overlayShowLabels = true
    var overlayShowGuides = true
    var overlayShowSmpte = true
    var overlayShowArMarkers = false
    var producerShowGapSpacing = true

    private val _summaryExportForBreakout = MutableStateFlow(false)
    val summaryExportForBreakout: StateFlow<Boolean> = _summaryExportForBreakout.asStateFlow()

    private val _summaryGearListByScreen = MutableStateFlow(false)
    val summaryGearListByScreen: StateFlow<Boolean> = _summaryGearListByScreen.asStateFlow()

    private val _projectSnapshots = MutableStateFlow<List<ScreenSnapshot>>(emptyList())
    val projectSnapshots: StateFlow<List<ScreenSnapshot>> = _projectSnapshots.asStateFlow()

    private val _hiddenProjectSnapshotIds = MutableStateFlow<Set<String>>(emptySet())
    val hiddenProjectSnapshotIds: StateFlow<Set<String>> = _hiddenProjectSnapshotIds.asStateFlow()

    private val _summaryBreakouts = MutableStateFlow<List<SummaryBreakout>>(emptyList())
    val summaryBreakouts: StateFlow<List<SummaryBreakout>> = _summaryBreakouts.asStateFlow()

    private val _summaryBreakoutAssignments = MutableStateFlow<Map<UUID, UUID>>(emptyMap())
    val summaryBreakoutAssignments: StateFlow<Map<UUID, UUID>> = _summaryBreakoutAssignments.asStateFlow()

    private val _summaryNewBreakoutName = MutableStateFlow("")
    val summaryNewBreakoutName: StateFlow<String> = _summaryNewBreakoutName.asStateFlow()

    private val _processorConfigs = MutableStateFlow<List<ProcessorConfig>>(emptyList())
    val processorConfigs: StateFlow<List<ProcessorConfig>> = _processorConfigs.asStateFlow()

    private val _previewSettings = MutableStateFlow<Map<String, PreviewSettings>>(emptyMap())
    val previewSettings: StateFlow<Map<String, PreviewSettings>> = _previewSettings.asStateFlow()

    var gearItemColumnWidthDp: Float? = null
    private var lastProcessingKey: String? = null
    var hasAutoScannedLiveMonitor = false

    private val _embeddedInventory = MutableStateFlow<EmbeddedInventory?>(null)
    val embeddedInventory: StateFlow<EmbeddedInventory?> = _embeddedInventory.asStateFlow()
    private var rulesCache: Pair<EmbeddedInventory, GearRulesInput>? = null

    private val _liveMonitorIps = MutableStateFlow<List<String>>(emptyList())
    val liveMonitorIps: StateFlow<List<String>> = _liveMonitorIps.asStateFlow()

    private val _liveMonitorStacks = MutableStateFlow<List<List<String>>>(emptyList())
    val liveMonitorStacks: StateFlow<List<List<String>>> = _liveMonitorStacks.asStateFlow()

    private val _liveMonitorLog = MutableStateFlow<List<MonitorLogEntry>>(emptyList())
    val liveMonitorLog: StateFlow<List<MonitorLogEntry>> = _liveMonitorLog.asStateFlow()

    /**
     * LinkedHashMap keeps processors in insertion order when the map is iterated.
     */
    private val liveMonitorAutoIpsByProcessor: MutableMap<String, String> = LinkedHashMap()

    private val _isDirty = MutableStateFlow(false)
    val isDirtyState: StateFlow<Boolean> = _isDirty.asStateFlow()

    val wiringRearView = MutableStateFlow(true)
    var isETSBuild = false
    var autoWiringEnabled = true
    /**
     * isLoadingProject and isRefreshingWiring also gate recordUndo, so writes made while either is
     * true never become undo steps.
     */
    private var isLoadingProject = false
    private var lastSignalLayoutSnapshot = ""
    private var isRefreshingWiring = false
    private var perWallLayoutSnapshots: Map<String, String> = emptyMap()
    private var perWallPowerSnapshots: Map<String, String> = emptyMap()
    private var perGroupLayoutSnapshots: Map<String, String> = emptyMap()
    private var perGroupPowerSnapshots: Map<String, String> = emptyMap()

    /**
     * Long counters starting at 0.
     */
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()
    private val _projectGeneration = MutableStateFlow(0L)
    val projectGeneration: StateFlow<Long> = _projectGeneration.asStateFlow()

    private var sizeWatchWalls: List<ScreenWall>? = null

    /**
     * Applied on every path in this class that writes _walls, so subscribers only ever see walls
     * normalised by withWholeCabinetSets.
     */
    private fun wholeCabinetSets(list: List<ScreenWall>): List<ScreenWall> =
        list.map { it.withWholeCabinetSets() }

    /**
     * Replaces the whole wall list and is the path undo replays through, so it must keep
     * recordUndo first.
     */
    fun updateWalls(newWalls: List<ScreenWall>) {
        // Must run before the assignment below, or the snapshot would hold the new list and
        // undoing would restore nothing.
        recordUndo()
        _walls.value = wholeCabinetSets(newWalls)
        markDirty()
        // Signal wiring is refreshed before power wiring on every wall edit, whatever
        // autoWiringEnabled is.
        refreshSignalWiring()
        refreshPowerWiring()
    }

    /**
     * Walls are matched by their id's string form. Every wall sharing the id is replaced. If no id
     * matches, the list keeps its content but an undo step is still recorded and the project is
     * still marked dirty.
     */
    fun updateWall(updated: ScreenWall) {
        recordUndo()
        val idStr = updated.id.toString()
        _walls.value = wholeCabinetSets(_walls.value.map { w ->
            if (w.id.toString() == idStr) updated else w
        })
        markDirty()
        refreshSignalWiring()
        refreshPowerWiring()
    }

    /**
     * Re-sync every wall that references a catalog product against the current catalog entry.
     * The CustomProduct embedded in a wall is a snapshot; it is compared against
     * `toCustomProduct(catalog entry)` and the wall is updated when the two differ.
     *
     * Other fields of the wall are preserved — only the embedded CustomProduct
     * (or the built-in spec override) is replaced.
     */
    fun relinkCatalogProducts(catalog: List<CatalogProduct>) {
        // An empty catalog returns at once: lastCatalog keeps its previous value and the walls are
        // untouched.
        if (catalog.isEmpty()) return
        lastCatalog = catalog
        // If the catalog repeats an id, associateBy keeps the last entry with that id.
        val byId = catalog.associateBy { it.id }
        var changed = false
        // Each wall falls into one of three cases: it is linked to a catalog product, it is a
        // built-in product other than CUSTOM or PROJECTOR, or it is left as is.
        val updated = _walls.value.map { w ->
            if (w.catalogProductId != null) {
                // Custom-LED walls: refresh the embedded CustomProduct from the live catalog.
                val product = byId[w.catalogProductId] ?: return@map w
                // A catalog product id missing from byId leaves the wall unchanged via the
                // return@map above.
                val fresh = product.toCustomProduct(catalog).let { fresh ->
                    // Keep the wall's existing spec id.
                    val curSpec = w.customSpec
                    // Copying the current spec id makes the comparison below depend only on
                    // content; otherwise a freshly built spec would differ by id on every relink.
                    if (curSpec != null) fresh.copy(id = curSpec.id) else fresh
                }
                // Only walls whose embedded spec really differs are copied, and only they set
                // changed.
                if (fresh == w.customSpec) w
                else { changed = true; w.copy(customSpec = fresh) }
            } else if (w.product != ProductType.CUSTOM && w.product != ProductType.PROJECTOR) {
                // Built-in product: refresh the spec override from the catalog; drop it when
                // no matching model is found.
                val currentOverrideId = w.catalogSpecOverride?.id
                // A null result makes newOverride null, which clears any existing override on the
                // wall.
                val sourceSpec = resolveBuiltinCatalogOverride(w.product, catalog)

                // The existing override id is kept for the same reason as the custom spec id
                // above; with no prior override, the catalog spec's own id is used.
                val newOverride = sourceSpec?.let { sp ->
                    currentOverrideId?.let { sp.copy(id = it) } ?: sp
                }
                if (newOverride == w.catalogSpecOverride) w
                else { changed = true; w.copy(catalogSpecOverride = newOverride) }
            } else w
        }
        // When nothing changed, _walls is not reassigned, so subscribers see no emission. A relink
        // never records an undo step and never marks the project dirty.
        if (changed) {
            _walls.value = wholeCabinetSets(updated)
            // Unlike updateWalls and updateWall, a relink only refreshes wiring when
            // autoWiringEnabled is true.
            if (autoWiringEnabled) {
                refreshSignalWiring()
                refreshPowerWiring()
            }
        }
    }

}
