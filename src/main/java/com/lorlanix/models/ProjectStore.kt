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

import com.lorlanix.gear.GearCalculator
import com.lorlanix.gear.GearExportLists
import com.lorlanix.gear.rules.EmbeddedInventory
import com.lorlanix.gear.rules.GearRulesInput
import com.lorlanix.livemonitor.MonitorLogEntry
import com.lorlanix.persistence.ProjectData
import com.lorlanix.persistence.ScreenSnapshot
import com.lorlanix.platform.AppPreferences
import com.lorlanix.platform.PrefsFile
import com.lorlanix.routing.WiringAutoRouter
import com.lorlanix.ui.LengthDisplay
import com.lorlanix.ui.wiring.feedBboxSize
import com.lorlanix.ui.wiring.feedSize
import java.util.LinkedHashSet
import java.util.UUID
import kotlin.math.ceil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

// Custom colors are persisted in PrefsFile as {"customColors": [...]}.

internal fun loadCustomColors(): List<Int> = try {
  // A missing file or absent or non-array key yields an empty list.
  val text = PrefsFile.read() ?: return emptyList()
  val obj = Json.decodeFromString(JsonObject.serializer(), text)
  val arr = obj["customColors"] as? JsonArray ?: return emptyList()
  // A non-primitive or non-numeric element throws, and the catch turns the whole list empty rather
  // than skipping it.
  arr.map { (it as JsonPrimitive).content.toInt() }
} catch (_: Exception) { emptyList() }

/**
 * Overwrites the entire prefs file with only this key; write failures are swallowed.
 */
internal fun saveCustomColors(colors: List<Int>) {
  try {
    val arr = buildJsonArray { colors.forEach { add(JsonPrimitive(it)) } }
    val obj = buildJsonObject { put("customColors", arr) }
    PrefsFile.write(obj.toString())
  } catch (_: Exception) {}
}

/**
 * Long-lived application state.
 * Reactive global state store for a single project.
 * Central observable state store.
 */
class ProjectStore {

    // Central in-memory state holder for project data.
    // ---- User preferences (persisted across sessions) ----
    /**
     * User-level preferences store, kept separately from the project file.
     */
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

    /** Another project's walls are no undo step: New and load start with an empty history. */
    private fun clearUndo() {
        undoStack.clear()
        _canUndo.value = false
    }

    // ---- Project metadata ----
    /**
     * Starts with the same name that newProject writes back.
     */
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
    /**
     * Catalog that builtinCatalogOverride resolves against; it starts empty, so a lookup before it
     * is replaced resolves against an empty list.
     */
    private var lastCatalog: List<CatalogProduct> = emptyList()

    /**
     * Custom colours are loaded once when the store is constructed.
     */
    private val _customColors = MutableStateFlow(loadCustomColors())
    val customColors: StateFlow<List<Int>> = _customColors.asStateFlow()

    /**
     * Logo entries and the selected logo's id are always written together in loadProject, so the
     * id is either null or taken from the same load as the list.
     */
    private val _logos = MutableStateFlow<List<LogoEntry>>(emptyList())
    val logos: StateFlow<List<LogoEntry>> = _logos.asStateFlow()

    private val _selectedLogoID = MutableStateFlow<UUID?>(null)
    val selectedLogoID: StateFlow<UUID?> = _selectedLogoID.asStateFlow()

    /**
     * Starts at 0.
     *
     * Version counters start at 0 and change only through their setters, which mark the project
     * dirty.
     *
     * Both version counters fall back to 0 on load when the stored data has no value.
     */
    private val _summaryPDFVersion = MutableStateFlow(0)
    val summaryPDFVersion: StateFlow<Int> = _summaryPDFVersion.asStateFlow()

    private val _mediaGuideVersion = MutableStateFlow(0)
    val mediaGuideVersion: StateFlow<Int> = _mediaGuideVersion.asStateFlow()

    /**
     * Every change assigns a whole new list, so collectors of the flow get a fresh value each
     * time.
     */
    private val _manualAdditions = MutableStateFlow<List<ManualAddition>>(emptyList())
    val manualAdditions: StateFlow<List<ManualAddition>> = _manualAdditions.asStateFlow()

    private val _gearOverrides = MutableStateFlow<Map<String, GearOverride>>(emptyMap())
    val gearOverrides: StateFlow<Map<String, GearOverride>> = _gearOverrides.asStateFlow()

    /**
     * The outer map is keyed by a string and each value is a separate override map; a load that
     * lacks this field resets it to empty rather than keeping the previous project's overrides.
     *
     * Gear overrides nested two string keys deep, cleared together with the flat _gearOverrides in
     * newProject.
     */
    private val _perScreenOverrides = MutableStateFlow<Map<String, Map<String, GearOverride>>>(emptyMap())
    val perScreenOverrides: StateFlow<Map<String, Map<String, GearOverride>>> = _perScreenOverrides.asStateFlow()

    /**
     * App-wide gear-preference templates. Empty until templates are set.
     */
    private val _gearTemplates = MutableStateFlow<List<GearTemplate>>(emptyList())
    val gearTemplates: StateFlow<List<GearTemplate>> = _gearTemplates.asStateFlow()

    /**
     * On load this becomes the stored products followed by each wall's customSpec, deduplicated by
     * id, so a stored product wins over an embedded one with the same id.
     */
    private val _customProducts = MutableStateFlow<List<CustomProduct>>(emptyList())
    /**
     * User-authored custom catalog entries.
     */
    val customProducts: StateFlow<List<CustomProduct>> = _customProducts.asStateFlow()

    /**
     * App-wide unit toggle: metric when true, US Customary otherwise.
     * Defaults to US Customary.
     *
     * Defaults to false, so weight is formatted in pounds until metric is chosen.
     */
    private val _useMetric = MutableStateFlow(false)
    val useMetric: StateFlow<Boolean> = _useMetric.asStateFlow()

    /**
     * Read once from AppPreferences when the store is constructed; later preference changes do not
     * update this flow on their own.
     *
     * App-wide expert mode. Persisted via [AppPreferences] under `expertMode`
     * so it survives project switches and across launches.
     */
    private val _expertMode = MutableStateFlow(userPrefs.getBoolean("expertMode", false))
    val expertMode: StateFlow<Boolean> = _expertMode.asStateFlow()

    /**
     * Regional power standard. Defaults to USA.
     *
     * Default power standard for power routing; a wall's own screenPowerStandard takes precedence
     * in reRoutePowerForGroup.
     *
     * Initialised to USA, but newProject replaces it with userDefaultPowerStandard(), so a reset
     * project can start on a different standard.
     *
     * Store-wide standard, used for any wall whose screenPowerStandard is null.
     */
    private val _powerStandard = MutableStateFlow(PowerStandard.USA)
    val powerStandard: StateFlow<PowerStandard> = _powerStandard.asStateFlow()

    /**
     * Export overlay toggles, kept for the app session.
     *
     * These display flags are plain vars, not flows; each load resets any missing flag to this
     * same default, and AR markers are the only one off by default.
     */
    var overlayShowTitles = true
    /**
     * These toggles are plain vars, not flows, so changing one notifies no observer and does not
     * mark the project dirty.
     */
    var overlayShowLogo = true
    var overlayShowProcessorZones = true
    /**
     * Show the row/col coords on each cabinet cell in the export overlay.
     */
    var overlayShowCoords = true
    /**
     * Show the edge labels in the export overlay.
     */
    var overlayShowLabels = true
    /**
     * Show the construction guides in the export overlay.
     */
    var overlayShowGuides = true
    /**
     * Fill the screen background with the SMPTE color-bar test pattern. On by default.
     */
    var overlayShowSmpte = true
    /**
     * Draw the aspect-ratio markers in the export overlay. Off by default.
     */
    var overlayShowArMarkers = false
    /**
     * Producer view: show gap spacing. On by default.
     */
    var producerShowGapSpacing = true

    /**
     * Summary dialog: export for breakouts.
     */
    private val _summaryExportForBreakout = MutableStateFlow(false)
    val summaryExportForBreakout: StateFlow<Boolean> = _summaryExportForBreakout.asStateFlow()

    /**
     * Summary dialog: list the gear per screen.
     */
    private val _summaryGearListByScreen = MutableStateFlow(false)
    val summaryGearListByScreen: StateFlow<Boolean> = _summaryGearListByScreen.asStateFlow()

    private val _projectSnapshots = MutableStateFlow<List<ScreenSnapshot>>(emptyList())
    val projectSnapshots: StateFlow<List<ScreenSnapshot>> = _projectSnapshots.asStateFlow()

    /**
     * Ids of project snapshots marked hidden.
     */
    private val _hiddenProjectSnapshotIds = MutableStateFlow<Set<String>>(emptySet())
    val hiddenProjectSnapshotIds: StateFlow<Set<String>> = _hiddenProjectSnapshotIds.asStateFlow()

    private val _summaryBreakouts = MutableStateFlow<List<SummaryBreakout>>(emptyList())
    val summaryBreakouts: StateFlow<List<SummaryBreakout>> = _summaryBreakouts.asStateFlow()

    /**
     * Replaced as a whole map. Callers merge any changes themselves before passing the map in.
     *
     * Built on load from a list of screenID/breakoutID pairs; if a screenID appears twice,
     * associate keeps the last pair.
     */
    private val _summaryBreakoutAssignments = MutableStateFlow<Map<UUID, UUID>>(emptyMap())
    val summaryBreakoutAssignments: StateFlow<Map<UUID, UUID>> = _summaryBreakoutAssignments.asStateFlow()

    private val _summaryNewBreakoutName = MutableStateFlow("")
    val summaryNewBreakoutName: StateFlow<String> = _summaryNewBreakoutName.asStateFlow()

    /**
     * followScreenSizes rewrites feed sizes here and also reads these configs to decide whether
     * any of them takes part.
     *
     * Starts empty. The two gear-delta properties at the end read it together with activeWalls
     * each time they are accessed, so nothing is cached.
     */
    private val _processorConfigs = MutableStateFlow<List<ProcessorConfig>>(emptyList())
    /**
     * Per-processor configs.
     */
    val processorConfigs: StateFlow<List<ProcessorConfig>> = _processorConfigs.asStateFlow()

    /**
     * Preview settings per processing key.
     */
    private val _previewSettings = MutableStateFlow<Map<String, PreviewSettings>>(emptyMap())
    val previewSettings: StateFlow<Map<String, PreviewSettings>> = _previewSettings.asStateFlow()

    /**
     * Null means no width has been set.
     */
    var gearItemColumnWidthDp: Float? = null
    var lastProcessingKey: String? = null
    /**
     * Plain session flag with no flow and no dirty marking.
     *
     * Cleared on every load, so the live monitor auto-scan can run again for the newly loaded
     * project.
     */
    var hasAutoScannedLiveMonitor = false

    /**
     * Imported embedded inventory. Null when none has been set.
     */
    private val _embeddedInventory = MutableStateFlow<EmbeddedInventory?>(null)
    val embeddedInventory: StateFlow<EmbeddedInventory?> = _embeddedInventory.asStateFlow()
    /**
     * Cache for [gearRulesInput], keyed by the inventory reference.
     */
    private var rulesCache: Pair<EmbeddedInventory?, GearRulesInput?>? = null

    /**
     * Holds both auto-synced IPs and other entries. The sync only removes entries recorded in
     * liveMonitorAutoIpsByProcessor.
     */
    private val _liveMonitorIps = MutableStateFlow<List<String>>(emptyList())
    val liveMonitorIps: StateFlow<List<String>> = _liveMonitorIps.asStateFlow()

    private val _liveMonitorStacks = MutableStateFlow<List<List<String>>>(emptyList())
    val liveMonitorStacks: StateFlow<List<List<String>>> = _liveMonitorStacks.asStateFlow()

    private val _liveMonitorLog = MutableStateFlow<List<MonitorLogEntry>>(emptyList())
    val liveMonitorLog: StateFlow<List<MonitorLogEntry>> = _liveMonitorLog.asStateFlow()

    // Per-processor auto IP last pushed into the live monitor, keyed by
    // processorUnitKey. Tracked separately from _liveMonitorIps so
    // syncLiveMonitorProcessorIps only removes IPs it added itself and that
    // no processor resolves to any more.
    /**
     * LinkedHashMap keeps processors in insertion order when the map is iterated.
     *
     * Cleared on load before syncLiveMonitorProcessorIps, so IPs from a previous project never
     * carry over into the new one.
     *
     * A LinkedHashMap keeps entries in insertion order, and newProject empties it in place rather
     * than replacing it.
     */
    private val liveMonitorAutoIpsByProcessor: MutableMap<String, String> = LinkedHashMap()

    /**
     * Exposed read-only through isDirtyState. Writes go through the private setter of isDirty or
     * through markDirty.
     */
    private val _isDirty = MutableStateFlow(false)
    val isDirtyState: StateFlow<Boolean> = _isDirty.asStateFlow()

    val wiringRearView = MutableStateFlow(true)
    var isETSBuild = false
    /**
     * When false, refreshPowerWiring() does nothing.
     *
     * When false, automatic routing is skipped unless autoRouteSubgroup is called with force set.
     */
    var autoWiringEnabled = true
    /**
     * isLoadingProject and isRefreshingWiring also gate recordUndo, so writes made while either is
     * true never become undo steps.
     *
     * Must be set back to false once loading finishes, or edits stop being counted and power
     * wiring stops refreshing.
     *
     * While true, refreshSignalWiring returns at once without following sizes, cropping or
     * routing.
     */
    private var isLoadingProject = false
    // Snapshot of layout fields that affect cable routing — used to detect meaningful changes
    /**
     * Stored snapshots of the layout and power state; loadProject records them again right after
     * clearing isLoadingProject, as the baseline for dirty tracking.
     */
    private var lastSignalLayoutSnapshot = ""
    /**
     * Set while the routing passes run so that a reentrant refreshSignalWiring call returns
     * immediately.
     */
    private var isRefreshingWiring = false
    /**
     * Keyed by wall id string and replaced after each routing pass.
     *
     * Last layout snapshot captured per wall ID.
     */
    private var perWallLayoutSnapshots: Map<String, String> = emptyMap()
    /**
     * Last power snapshot captured per wall ID — see
     *  [reRoutePowerForGroup].
     */
    private var perWallPowerSnapshots: Map<String, String> = emptyMap()
    /**
     * Keyed by processorGroupID, or by wall id for ungrouped walls; a group whose entry equals the
     * new snapshot and already has wiring is not re-routed.
     *
     * Group ID → the layout snapshots of its member walls, joined by "|".
     */
    private var perGroupLayoutSnapshots: Map<String, String> = emptyMap()
    /**
     * Keyed by processor group ID text, or by wall ID text for an ungrouped wall; empty until
     * refreshPowerWiring first runs.
     *
     * Group ID → the power snapshots of its member walls, joined by "|".
     */
    private var perGroupPowerSnapshots: Map<String, String> = emptyMap()

    // Incremented by markDirty() while no project is loading.
    /**
     * Long counters starting at 0.
     */
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()
    /**
     * Incremented exactly once per load, so observers can tell that a new project replaced the
     * previous state.
     */
    private val _projectGeneration = MutableStateFlow(0L)
    val projectGeneration: StateFlow<Long> = _projectGeneration.asStateFlow()

    // Walls seen by the previous followScreenSizes call.
    /**
     * Stays null until the first load stores the loaded walls.
     */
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

    /*
     * Holds one project's editable state as private MutableStateFlows and exposes each one read-only,
     * so observers see a whole new value after every change. Wall edits record undo first, swap in a
     * new wall list, mark the project dirty and then refresh signal and power wiring. Grouped edits
     * choose their targets by subgroup first, then processor group, then the single wall. Custom
     * colors are saved on every change, while logo, selection and version setters mark the project
     * dirty.
     */

    // ----- Catalog overrides -----

    fun builtinCatalogOverride(pt: ProductType): CustomProduct? =
        resolveBuiltinCatalogOverride(pt, lastCatalog)

    fun resolveBuiltinCatalogOverride(pt: ProductType, catalog: List<CatalogProduct>): CustomProduct? =
        resolveBuiltinOverride(pt, catalog)

    // ----- Walls -----

    /** Moves the block containing [fromId] to the position of the block containing [toId]. */
    fun reorderWalls(fromId: String, toId: String) {
        // Walls sharing a subgroup or processor group move together as one block.
        fun blockKey(w: ScreenWall): String =
            (w.subgroupID ?: w.processorGroupID ?: w.id).toString()

        // Dropping a block onto itself is a no-op.
        if (fromId == toId) return
        val current = _walls.value
        // Clusters are built in order of each key's first appearance, and each one gathers every
        // wall with that key even when they are not adjacent, so flattening also pulls scattered
        // group members together.
        val seen = LinkedHashSet<String>()
        val clusters = mutableListOf<List<ScreenWall>>()
        for (w in current) {
            val key = blockKey(w)
            if (seen.add(key)) {
                clusters.add(current.filter { blockKey(it) == key })
            }
        }
        val fromIdx = clusters.indexOfFirst { c -> c.any { it.id.toString() == fromId } }
        val toIdx = clusters.indexOfFirst { c -> c.any { it.id.toString() == toId } }
        // Unknown ids, or two walls in the same block, leave the order untouched.
        if (fromIdx < 0 || toIdx < 0 || fromIdx == toIdx) return
        val reordered = clusters.toMutableList()
        val moved = reordered.removeAt(fromIdx)
        // Removing the moved block shifts later indices down by one, so with blocks [A,B,C,D],
        // moving A onto C gives index 1 and [B,A,C,D], while moving D onto B inserts at 1 and
        // gives [A,D,B,C].
        val adjustedTo = if (toIdx > fromIdx) toIdx - 1 else toIdx
        reordered.add(adjustedTo, moved)
        updateWalls(reordered.flatten())
    }

    fun transformWall(id: String, transform: (ScreenWall) -> ScreenWall) {
        // Undo is recorded before the walls change, and wiring is refreshed only after the new
        // list is in place.
        recordUndo()
        _walls.value = wholeCabinetSets(_walls.value.map { if (it.id.toString() == id) transform(it) else it })
        markDirty()
        refreshSignalWiring()
        refreshPowerWiring()
    }

    /** Applies [transform] to every wall in the same subgroup (or processor group) as [id]. */
    fun transformWallGroupSignal(id: String, transform: (ScreenWall) -> ScreenWall) {
        recordUndo()
        val w = _walls.value.firstOrNull { it.id.toString() == id }
        // A subgroup takes precedence over a processor group; if the id is not found, both are
        // null and only an id match is tried, so no wall changes.
        val sid = w?.subgroupID
        val gid = w?.processorGroupID
        _walls.value = wholeCabinetSets(_walls.value.map {
            val sameGroup = when {
                sid != null -> it.subgroupID == sid
                gid != null -> it.processorGroupID == gid
                else -> it.id.toString() == id
            }
            if (sameGroup) transform(it) else it
        })
        markDirty()
        refreshSignalWiring()
        refreshPowerWiring()
    }

    /** Applies [transform] to the whole processor group when it mirrors, otherwise to the single wall. */
    fun transformWallCanvasOverride(id: String, transform: (ScreenWall) -> ScreenWall) {
        recordUndo()
        val w = _walls.value.firstOrNull { it.id.toString() == id }
        val gid = w?.processorGroupID
        // The group path is taken only when the wall exists, has a processor group and has
        // mirroring on.
        _walls.value = if (w != null && gid != null && w.groupMirrorMode) {
            _walls.value.map { if (it.processorGroupID == gid) transform(it) else it }
        } else {
            _walls.value.map { if (it.id.toString() == id) transform(it) else it }
        }
        markDirty()
        refreshSignalWiring()
        refreshPowerWiring()
    }

    fun setRiggingForWallGroup(id: String, method: RiggingMethod) {
        recordUndo()
        // An unknown id returns here after undo is already recorded, without touching the walls.
        val wall = _walls.value.firstOrNull { it.id.toString() == id } ?: return
        val sid = wall.subgroupID
        val gid = wall.processorGroupID
        _walls.value = _walls.value.map { w ->
            val inGroup = when {
                sid != null -> w.subgroupID == sid
                gid != null -> w.processorGroupID == gid
                else -> w.id.toString() == id
            }
            // Empty walls in the group keep their existing rigging method.
            if (inGroup && !w.isEmpty) w.copy(rigging = method) else w
        }
        markDirty()
    }

    // ----- Custom colors -----

    fun addCustomColor(argb: Int) {
        // distinct keeps the first occurrence, so re-adding a color does not move it, and take(8)
        // keeps the oldest eight: with eight colors stored, a ninth new color is dropped.
        val updated = (_customColors.value + argb).distinct().take(8)
        _customColors.value = updated
        saveCustomColors(updated)
    }

    fun removeCustomColor(argb: Int) {
        // Removes every copy of the color and saves even when it was absent.
        val updated = _customColors.value.filter { it != argb }
        _customColors.value = updated
        saveCustomColors(updated)
    }

    // ----- Logos -----

    fun setLogos(v: List<LogoEntry>) { _logos.value = v; markDirty() }

    /** Puts the global logos first and keeps only project logos not matching a global id or name. */
    fun mergeGlobalLogos(globalLogos: List<LogoEntry>) {
        val current = _logos.value
        val globalIds = globalLogos.map { it.id }.toSet()
        val globalNames = globalLogos.map { it.name }.toSet()
        // A project logo is dropped if either its id or its name matches any global logo.
        val projectSpecific = current.filter { it.id !in globalIds && it.name !in globalNames }
        _logos.value = globalLogos + projectSpecific
    }

    fun setSelectedLogoID(v: UUID?) { _selectedLogoID.value = v; markDirty() }

    // ----- Summary / Drawings PDF -----

    fun setSummaryPDFVersion(v: Int) { _summaryPDFVersion.value = v; markDirty() }
    fun setMediaGuideVersion(v: Int) { _mediaGuideVersion.value = v; markDirty() }

    /*
     * ProjectStore keeps app and project settings as private MutableStateFlows, each exposed read-only
     * through asStateFlow and changed only through its own setter, so observers always see a new value
     * after a setter runs. Setters for project data call markDirty to flag unsaved changes; unit,
     * power-standard and expert-mode setters, the new-breakout name and the embedded inventory setter
     * do not. Expert mode is read from AppPreferences once at construction and written back on every
     * change. Processor config changes also resync live-monitor IPs. Gear rules input is built on
     * demand from the embedded inventory and cached against that inventory's reference.
     */
    /**
     * Replaces the whole template list and flags the project dirty, even when the new list equals
     * the old one.
     */
    fun setGearTemplates(v: List<GearTemplate>) { _gearTemplates.value = v; markDirty() }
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
     * Updates the flow and the stored preference together, so the next launch starts from this
     * value rather than the false default.
     */
    fun setExpertMode(v: Boolean) {
        _expertMode.value = v
        userPrefs.putBoolean("expertMode", v)
    }
    /**
     * Not flagged dirty, unlike the summary and snapshot setters. The power fingerprints leave out
     * the store-wide standard, so the power wiring is re-routed by force.
     */
    fun setPowerStandard(v: PowerStandard) { _powerStandard.value = v; refreshPowerWiring(force = true) }
    /**
     * Marks dirty on every call, including when the value is unchanged.
     */
    fun setSummaryExportForBreakout(v: Boolean) { _summaryExportForBreakout.value = v; markDirty() }
    fun setSummaryGearListByScreen(v: Boolean) {
        _summaryGearListByScreen.value = v
        markDirty()
    }
    /**
     * The list is replaced as a whole, and hidden state is held separately by id in the set below.
     */
    fun setProjectSnapshots(v: List<ScreenSnapshot>) { _projectSnapshots.value = v; markDirty() }
    /**
     * Set add and remove leave the set unchanged for repeated requests: hiding an id that is
     * already hidden still calls markDirty, as does unhiding an id that is not hidden.
     */
    fun setProjectSnapshotHidden(id: String, hidden: Boolean) {
        _hiddenProjectSnapshotIds.value = if (hidden) _hiddenProjectSnapshotIds.value + id
            else _hiddenProjectSnapshotIds.value - id
        markDirty()
    }
    fun setSummaryBreakouts(v: List<SummaryBreakout>) { _summaryBreakouts.value = v; markDirty() }
    fun setSummaryBreakoutAssignments(v: Map<java.util.UUID, java.util.UUID>) { _summaryBreakoutAssignments.value = v; markDirty() }
    /**
     * The only summary setter that does not mark the project dirty.
     */
    fun setSummaryNewBreakoutName(v: String) { _summaryNewBreakoutName.value = v }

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
    /** Points every preview that used [imageId] back at the bundled SMPTE image. */
    fun forgetPreviewImage(imageId: String) {
        // Collects only entries whose imageId matches. If none match, the early return skips both
        // the write and markDirty.
        val affected = _previewSettings.value.filter { it.value.imageId == imageId }
        if (affected.isEmpty()) return
        // Map plus map overwrites just the affected keys and leaves other previews untouched. The
        // offsets are reset to 0 along with the image.
        _previewSettings.value = _previewSettings.value +
            affected.mapValues { it.value.copy(imageId = "bundled:smpte", panX = 0.0, panY = 0.0) }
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
    /**
     * A new inventory reference makes the next gearRulesInput read rebuild its result.
     */
    fun setEmbeddedInventory(e: EmbeddedInventory?) { _embeddedInventory.value = e }

    /** Returns the [GearRulesInput] derived from the current embedded inventory.
     *  Cached by reference so repeated reads don't rebuild it. */
    val gearRulesInput: GearRulesInput? get() {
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

    /*
     * Keeps the project's Video Processor configs, the live monitor IP list and a dirty flag as state
     * flows. Every mutator builds a new config list and assigns it to _processorConfigs instead of
     * editing in place, then calls markDirty. The add, remove and renumber mutators also call
     * syncLiveMonitorProcessorIps. That method re-derives units from _walls and the configs and
     * reconciles the automatically added IPs in the live monitor list. Configs are matched throughout
     * by the pair groupKey and localIndex.
     */

    /* Resolve every real unit's IP and push it into the live monitor's IP
       list. Units that resolve to "DHCP" are skipped. Backup units and units
       with no ports used, no manual flag, no screens and no IP are skipped. */
    private fun syncLiveMonitorProcessorIps() {
        val units    = deriveProcessorUnits(_walls.value, _processorConfigs.value)
        val defaults = defaultProcessorIps(units)
        // Keeps a unit if it uses ports, is manual, has screens or has a non-blank IP. A unit with
        // portsUsed 0 and no matching config fails all four tests and is dropped.
        val real     = units.filterNot { it.isBackup }.filter { u ->
            val cfg     = _processorConfigs.value.find {
                it.groupKey == u.groupKey && it.localIndex == u.localIndex }
            val hasScreens = cfg?.includedScreens?.isNotEmpty() == true
            !(u.portsUsed <= 0 && cfg?.isManual != true && !hasScreens && cfg?.ipAddress.isNullOrBlank())
        }
        // Desired auto IP per processor (only resolvable ones — skip "DHCP").
        val desired = real.associate { u ->
            processorUnitKey(u.groupKey, u.localIndex) to
                resolvedProcessorIp(u, _processorConfigs.value, defaults)
        }.filterValues { it != "DHCP" }
        // Map equality compares keys and values, so a processor whose resolved IP changed still
        // counts as a change. An unchanged map skips the list rewrite and the setLiveMonitorIps
        // call.
        if (desired == liveMonitorAutoIpsByProcessor) return

        val newValues = desired.values.toSet()
        val ips = _liveMonitorIps.value.toMutableList()
        // Remove autos no longer desired (IP changed, processor deleted, …) —
        // but only if no other processor still resolves to that same IP.
        for (old in liveMonitorAutoIpsByProcessor.values.toSet()) {
            if (old !in newValues) ips.remove(old)
        }
        // Add newly-desired autos, appended in unit order (deduped).
        for (ip in newValues) {
            if (ip !in ips) ips.add(ip)
        }
        // The old map is replaced only after the removal loop has read it. Clearing it earlier
        // would leave stale auto IPs in the list.
        liveMonitorAutoIpsByProcessor.clear()
        liveMonitorAutoIpsByProcessor.putAll(desired)
        setLiveMonitorIps(ips)
    }

    /* Add a manual Video Processor entry with no walls assigned, keyed by a
       random UUID. Returns its stable key, "<groupKey>#0". */
    fun addManualProcessor(): String {
        // A fresh random key means the new entry shares its groupKey with no existing config.
        val key = UUID.randomUUID().toString()
        _processorConfigs.value = _processorConfigs.value + ProcessorConfig(
            groupKey = key,
            localIndex = 0,
            isManual = true
        )
        markDirty()
        syncLiveMonitorProcessorIps()
        // Uses the same "groupKey#localIndex" form that setProcessorNumber compares against
        // cloneOfKey.
        return "$key#0"
    }

    /* Remove a manual Video Processor entry. No-op if the unit is auto-derived
       (only manual entries can be removed outright). */
    fun removeManualProcessor(groupKey: String, localIndex: Int) {
        // The isManual test means an auto-derived key leaves the list unchanged, though the store
        // is still marked dirty and resynced.
        _processorConfigs.value = _processorConfigs.value.filterNot {
            it.groupKey == groupKey && it.localIndex == localIndex && it.isManual
        }
        markDirty()
        syncLiveMonitorProcessorIps()
    }

    /* Override the Video Processor # of a single unit. null = clear the override.
       If another unit already uses the new number, every other unit numbered at
       or after the new number gets bumped +1, while clones of the overridden
       unit follow it instead (same offset). */
    fun setProcessorNumber(groupKey: String, localIndex: Int, newNumber: Double?) {
        if (newNumber == null) {
            // Clearing an override never bumps other units — just drop it.
            setProcessorNumberWrite(groupKey, localIndex, null)
            markDirty(); syncLiveMonitorProcessorIps()
            return
        }
        val units     = deriveProcessorUnits(_walls.value, _processorConfigs.value)
        val targetKey = groupKey to localIndex
        // Backup units with a matching key are ignored. If no non-backup unit matches, the
        // override is written without any collision handling.
        val target    = units.firstOrNull { setProcessorNumberKeyOf(it) == targetKey && !it.isBackup }
        if (target == null) {
            setProcessorNumberWrite(groupKey, localIndex, newNumber)
            markDirty(); syncLiveMonitorProcessorIps()
            return
        }
        val nonBackup = units.filter { !it.isBackup }
        // The target itself is excluded, so setting a unit to its current number is a plain write.
        val collides  = nonBackup.any { it.number == newNumber && setProcessorNumberKeyOf(it) != targetKey }
        if (!collides) {
            // Plain change — no collision with an existing number.
            setProcessorNumberWrite(groupKey, localIndex, newNumber)
        } else {
            // Example: the other units are numbered 1, 2 and 3, and the target moves from 5 to 2.
            // Unit 2 collides, so 2 becomes 3 and 3 becomes 4, while 1 is left alone.
            val oldNum = target.number
            val targetStableKey = "$groupKey#$localIndex"
            setProcessorNumberWrite(groupKey, localIndex, newNumber)
            // Numbers come from units derived before the target write, so bumps use the old
            // numbering. The clone branch is checked first, so a clone is never also bumped.
            nonBackup.filter { setProcessorNumberKeyOf(it) != targetKey }.forEach { u ->
                val n = when {
                    // Clone of the overridden unit rides along, preserving its offset.
                    u.cloneOfKey == targetStableKey -> newNumber + (u.number - oldNum)
                    // Reuses the number or sits after it → bump +1.
                    u.number >= newNumber -> u.number + 1.0
                    else -> null
                }
                if (n != null) setProcessorNumberWrite(u.groupKey, u.localIndex, n)
            }
        }
        markDirty(); syncLiveMonitorProcessorIps()
    }

    /* Writes (null clears) the displayNumber override that deriveProcessorUnits reads for one
       unit, in place, so manual units keep their config order. The caller marks dirty and
       resyncs. */
    private fun setProcessorNumberWrite(groupKey: String, localIndex: Int, n: Double?) {
        val cfg = processorConfig(groupKey, localIndex)
        _processorConfigs.value = when {
            cfg != null -> _processorConfigs.value.map { if (it === cfg) it.copy(displayNumber = n) else it }
            n != null -> _processorConfigs.value + ProcessorConfig(groupKey = groupKey, localIndex = localIndex, displayNumber = n)
            else -> return
        }
    }

    private fun setProcessorNumberKeyOf(unit: ProcessorUnit): Pair<String, Int> = unit.groupKey to unit.localIndex

    /* Move the listed walls out of whichever configs hold them and into the
       target's included screens. No-op for an empty list; a null groupKey
       only removes them. */
    fun assignScreensToProcessor(groupKey: String?, localIndex: Int, wallIDs: List<String>) {
        if (wallIDs.isEmpty()) return
        val configs   = _processorConfigs.value

        // Configs holding none of the walls are returned as the same instance.
        val newConfigs = configs.map { c ->
            if (c.includedScreens.none { it in wallIDs }) return@map c
            c.copy(includedScreens = c.includedScreens.filterNot { it in wallIDs })
        }

        val final = if (groupKey != null) {
            // The target is taken from newConfigs, so it is already stripped of the walls.
            // Reassigning ["w1"] to a config holding ["w1","w2"] gives ["w2","w1"], not a
            // duplicate.
            val target = newConfigs.firstOrNull { it.groupKey == groupKey && it.localIndex == localIndex }
                ?: ProcessorConfig(groupKey = groupKey, localIndex = localIndex)
            // The replaced or newly created config moves to the end of the list.
            newConfigs.filterNot { it.groupKey == groupKey && it.localIndex == localIndex } +
                target.copy(includedScreens = target.includedScreens + wallIDs)
        } else newConfigs
        _processorConfigs.value = final
        markDirty()
    }

    /* Remove the screens from every config's included screens — i.e. un-assign. */
    fun unassignScreens(wallIDs: List<String>) = assignScreensToProcessor(null, 0, wallIDs)

    /* Set/clear the override XD Guest Section for one wall on the assigned
       processor. null section clears the override. */
    fun setGuestSection(groupKey: String, localIndex: Int, wallID: String, section: XDSection?) {
        // Uses the same find-or-create pattern as assignScreensToProcessor. The updated config is
        // appended at the end of the list.
        val target = _processorConfigs.value.find {
            it.groupKey == groupKey && it.localIndex == localIndex
        } ?: ProcessorConfig(groupKey = groupKey, localIndex = localIndex)
        _processorConfigs.value = _processorConfigs.value.filterNot {
            it.groupKey == groupKey && it.localIndex == localIndex
        } + target.withSection(wallID, section)
        markDirty()
    }

    var isDirty: Boolean
        get() = _isDirty.value
        private set(v) {
            _isDirty.value = v
        }

    /*
     * Holds the project's screen walls in a StateFlow, tracks a dirty flag and revision counter, and
     * reruns automatic power routing only for the processor groups whose settings changed. Each wall
     * is reduced to a colon-joined text fingerprint, and the walls of a group are joined with '|' into
     * one group fingerprint. refreshPowerWiring compares the new group fingerprints with those stored
     * on its previous run and skips unchanged groups that already have wiring. While isLoadingProject
     * is true, both markDirty and refreshPowerWiring do nothing, so a load can replace walls without
     * counting as edits.
     */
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

    /*
     * Keeps processor configs and walls in state flows and re-derives signal cable routing when the
     * wall layout changes. refreshSignalWiring is the entry point. It first lets single-input feed
     * sizes follow wall resizes, then applies group canvas crops. Then, if the layout snapshot changed
     * or force is set, it routes each signal group once through WiringAutoRouter and stores the result
     * on that group's primary wall. A second pass offsets the port numbering of groups that share a
     * subgroup, and per-wall and per-group snapshots kept between calls let unchanged groups that
     * already have wiring be skipped.
     */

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
                inputCustom = true,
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

    // ── Load a project (state reset + snapshot baseline) ─
    fun loadProject(data: ProjectData) {
        // The flag stays true until every field is written, marking the whole reset as one muted
        // window.
        isLoadingProject = true
        clearUndo()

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
        isDirty = false
        _projectGeneration.value += 1   // one bump per load
    }

    /*
     * Holds one LED project's editable state, mostly as MutableStateFlow values, plus plain overlay
     * flags and string snapshot baselines. newProject resets the fields together, rebuilds the layout
     * and power snapshot baselines from the fresh walls, forces both wiring refreshes and then marks
     * the project clean. The derived properties below recompute on every read from the active walls
     * and the project power standard, so each read reflects the current flow values.
     */

    /**
     * Resets to a single empty wall with default settings.
     */
    fun newProject() {
        // The flag is raised for the whole field reset and lowered before the snapshot rebuild and
        // wiring refresh, so those later steps run with it false.
        isLoadingProject = true
        clearUndo()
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
        isDirty = false
        _projectGeneration.value++
    }

    /**
     * A wall whose isEmpty is true is skipped by every total and count below.
     */
    val activeWalls: List<ScreenWall> get() = _walls.value.filter { !it.isEmpty }

    /** Walls counted as logical screens. Walls sharing a `processorGroupID` count once when
     *  the group is unified, otherwise each counts; an ungrouped wall is its own screen. */
    val logicalScreenCount: Int
        get() {
            val groupCounted = LinkedHashSet<UUID>()
            var n = 0
            for (w in activeWalls) {
                // A wall already added as a sibling of an earlier grouped wall is skipped, so each
                // group is counted once. Example: A and B in a unified group, C and D in a
                // non-unified group, E ungrouped gives 1 + 2 + 1 = 4.
                if (w.id in groupCounted) continue
                groupCounted += w.id
                val gid = w.processorGroupID
                if (gid != null) {
                    // activeWalls is refiltered for each new group, so the cost grows with
                    // walls times groups; only the first sibling's groupUnifiedMode decides the
                    // group's count.
                    val siblings = activeWalls.filter { it.processorGroupID == gid }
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
        get() = activeWalls.mapNotNull { it.powerWatts }.sum()

    val totalPowerWattsAdjusted: Double
        get() = activeWalls.mapNotNull { it.adjustedPowerWatts }.sum()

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
        get() = activeWalls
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
            val hasThree = activeWalls.any { (it.screenPowerStandard ?: projStd).isThreePhase }
            val hasNormal = activeWalls.any { !(it.screenPowerStandard ?: projStd).isThreePhase }
            return hasThree && hasNormal
        }

    /*
     * Derives project-wide totals for power, weight, signal ports and processor grouping from the
     * current list of active screen walls, recomputing each value on every read rather than caching
     * it. The power getters layer on each other: phaseAmpsMixedAdjusted falls back to
     * phaseAmpsAdjusted, which converts phaseWattsAdjusted into amps. Each wall's effective power
     * standard is its own screenPowerStandard, or the store-wide _powerStandard when that is null.
     * Unit preference and power standard are held in private state flows whose current values are read
     * directly.
     */

    // ── Power totals ──

    val totalSinglePhaseAmpsAdjusted: Double
        get() {
            // Only walls whose effective standard is single-phase count, and walls with a null
            // adjustedPowerWatts add zero.
            val baseStandard = _powerStandard.value
            val watts = activeWalls
                .filter { !(it.screenPowerStandard ?: baseStandard).isThreePhase }
                .sumOf { it.adjustedPowerWatts ?: 0.0 }
            if (watts <= 0) return 0.0
            // All single-phase walls share the voltage of the first such wall, and the result
            // rounds up to whole amps; for example, 2500 W at 120 V gives 20.83, which becomes 21.
            val firstWall = activeWalls.firstOrNull { !(it.screenPowerStandard ?: baseStandard).isThreePhase }
            val std = firstWall?.let { it.screenPowerStandard ?: baseStandard } ?: baseStandard
            return ceil(watts / std.circuitVoltage)
        }

    val phaseAmpsAdjusted: Map<PowerPhase, Double>
        get() {
            val watts = phaseWattsAdjusted
            // Uses only the store-wide standard, ignoring any per-wall overrides.
            return if (!_powerStandard.value.isThreePhase) {
                // Single-phase: sum all walls (across all phases) onto one leg
                val totalWatts = watts.values.sum()
                val amps1 = if (totalWatts > 0) (totalWatts / _powerStandard.value.circuitVoltage).ceiledTo(1) else 0.0
                mapOf(PowerPhase.X to amps1, PowerPhase.Y to 0.0, PowerPhase.Z to 0.0)
            } else {
                watts.mapValues { (_, w) ->
                    if (w > 0) (w / _powerStandard.value.circuitVoltage).ceiledTo(1) else 0.0
                }
            }
        }

    /** Per-phase amps accounting for walls with different power standards.
     *  Only walls on a three-phase standard contribute; each circuit's load counts toward its assigned leg. */
    val phaseAmpsMixedAdjusted: Map<PowerPhase, Double>
        get() {
            // Without mixed standards, the plain per-phase figures apply unchanged.
            if (!hasMixedVoltage) return phaseAmpsAdjusted
            val baseStandard = _powerStandard.value
            val wallById = activeWalls.associateBy { it.id }
            val amps = mutableMapOf(PowerPhase.X to 0.0, PowerPhase.Y to 0.0, PowerPhase.Z to 0.0)
            var hasWiring = false
            for (wall in activeWalls) {
                val std = wall.screenPowerStandard ?: baseStandard
                // Walls on a single-phase standard, and walls with no wiring, are skipped
                // entirely.
                if (!std.isThreePhase) continue
                val wiring = wall.powerWiring ?: continue
                hasWiring = true
                val brightness = wall.brightnessPercent / 100.0
                for (distro in wiring.distros) {
                    for (output in distro.socapexOutputs) {
                        for (circuit in output.circuits) {
                            // Each circuit's watts are the panel watts of every wall named in its
                            // chain, scaled by the brightness of the wall that owns the wiring; a
                            // wallID not among the active walls adds zero.
                            val watts = circuit.panelChain.sumOf { term ->
                                wallById[term.wallID]?.wattsPerPanel ?: 0.0
                            } * brightness
                            amps[circuit.phase] = (amps[circuit.phase] ?: 0.0) + watts
                        }
                    }
                }
            }
            return if (!hasWiring) {
                // Three-phase walls but no wiring yet — fall back to even split
                val totalW = activeWalls
                    .filter { (it.screenPowerStandard ?: baseStandard).isThreePhase }
                    .sumOf { it.adjustedPowerWatts ?: 0.0 }
                // This fallback divides evenly across three legs and is not rounded, unlike the
                // wired branch.
                val perLeg = totalW / 3.0 / baseStandard.circuitVoltage
                mapOf(PowerPhase.X to perLeg, PowerPhase.Y to perLeg, PowerPhase.Z to perLeg)
            } else {
                // Wired legs are rounded up to whole amps using the store-wide voltage.
                amps.mapValues { (_, w) ->
                    if (w > 0) ceil(w / baseStandard.circuitVoltage) else 0.0
                }
            }
        }

    /** Total adjusted watts per phase, derived from the three-phase power wiring assignment.
     *  Each circuit's load counts toward its assigned leg. Falls back to a 3-way even split
     *  when no wiring exists yet. */
    val phaseWattsAdjusted: Map<PowerPhase, Double>
        get() {
            val byId = activeWalls.associateBy { it.id }
            val watts = mutableMapOf(PowerPhase.X to 0.0, PowerPhase.Y to 0.0, PowerPhase.Z to 0.0)
            var hasWiring = false
            // Unlike the mixed version, every wall that has wiring counts here, whatever its
            // standard.
            for (wall in activeWalls) {
                val wiring = wall.powerWiring ?: continue
                hasWiring = true
                val brightness = wall.brightnessPercent / 100.0
                for (distro in wiring.distros) {
                    for (output in distro.socapexOutputs) {
                        for (circuit in output.circuits) {
                            val circuitWatts = circuit.panelChain.sumOf { term ->
                                byId[term.wallID]?.wattsPerPanel ?: 0.0
                            } * brightness
                            watts[circuit.phase] = (watts[circuit.phase] ?: 0.0) + circuitWatts
                        }
                    }
                }
            }
            // With no wiring at all, the total adjusted watts are split evenly, so 900 W gives 300
            // W per leg.
            if (!hasWiring) {
                // Fallback: even 3-way split of the total adjusted watts
                val even = totalPowerWattsAdjusted / 3.0
                return mapOf(PowerPhase.X to even, PowerPhase.Y to even, PowerPhase.Z to even)
            }
            return watts
        }

    val totalPanels: Int
        get() = activeWalls.sumOf { it.totalPanelCount }

    // ── Weight ──

    val totalWeightLbs: Double
        get() {
            // Projector walls are excluded from the walls being weighed, while the full wall list,
            // including inactive walls, is also passed in.
            val allSel = GearExportLists.unitWeights(
                this,
                activeWalls.filterNot { it.isProjector },
                _walls.value,
                null
            )
            return allSel.sumOf { it.total }
        }

    val totalWeightFormatted: String
        get() = if (_useMetric.value) "${(totalWeightLbs * 0.453592).toInt()}kg"
        else "${totalWeightLbs.toInt()}lbs"

    // ── Signal ──

    val totalSignalPorts: Int
        get() {
            val groups = processorGroups
            // Each group takes its first wall's portsFromWiring when present, otherwise the sum of
            // its walls' non-null portsNeeded; only the grand total is rounded up, so 2.5 plus 1.0
            // gives 4.
            return ceil(groups.sumOf { group ->
                group.walls.firstOrNull()?.portsFromWiring
                    ?: group.walls.mapNotNull { it.portsNeeded }.sum()
            }).toInt()
        }

    // ── Processor Groups ──

    val processorGroups: List<ProcessorGroup>
        get() {
            val grouped = mutableMapOf<String, MutableList<ScreenWall>>()
            for (wall in activeWalls) {
                // A wall with no group ID is keyed by its own ID, so it forms a group by itself.
                val key = (wall.processorGroupID ?: wall.id).toString()
                grouped.getOrPut(key) { mutableListOf() }.add(wall)
            }
            // Groups follow the order in which their first wall appears, and an ungrouped wall's
            // group carries a null ID.
            return grouped.map { (_, walls) ->
                ProcessorGroup(walls.firstOrNull()?.processorGroupID, walls)
            }
        }

    /*
     * Holds a project's walls and processor configs as state flows and derives views and panel layouts
     * from them. Every edit assigns a freshly mapped list to `_walls.value` rather than changing walls
     * in place. `processorPools` and `totalProcessors` are recomputed on each read. The layout methods
     * set `groupPanelCol`/`groupPanelRow` in pixels. `reorderGroupMembers` then chains a layout reset,
     * `markDirty` and both wiring refreshes in that order.
     */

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
                    poolID           = pgs.first().walls.first().subgroupID!!,
                    groups           = pgs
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
            if (w.id == id) w.copy(producerPanelCol = pixelX, producerPanelRow = pixelY, producerPositionInitialized = true) else w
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
    private fun positionGroupBeside(anchorIDs: Set<UUID>, movingIDs: Set<UUID>) {
        val anchor = _walls.value.filter { it.id in anchorIDs }
        val moving = _walls.value.filter { it.id in movingIDs }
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
            if (w.id in movingIDs)
                w.copy(groupPanelCol = w.groupPanelCol + deltaX, groupPanelRow = w.groupPanelRow + deltaY)
            else w
        }
    }

    /*
     * Merges two screen walls, along with the processor groups they belong to, and then re-lays out
     * and rewires the project. If either wall ID is missing, the call ends without changing anything.
     * When the walls sit in two different groups, both groups stay, but all their walls are tied into
     * one shared subgroup. Otherwise the walls fold into a single flat group. Each branch writes
     * _walls twice, first membership and then settings copied from one member, before placing the
     * newcomers and refreshing the wiring.
     */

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
            val red = g.redundancy
            val bd = g.bitDepth; val fr = g.frequency; val hsm = g.heliosSwitchMode
            val rig = g.rigging

            val gUpdated = _walls.value.toMutableList()
            for (i in gUpdated.indices) {
                if (gUpdated[i].processorGroupID != gID) continue
                gUpdated[i] = gUpdated[i].copy(
                    rigging = rig, colorIndex = col, redundancy = red,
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

    /*
     * Edits the screen walls in `_walls`, always by building a new list with map or filter and
     * assigning it back, so each edit replaces the list as a whole. Group membership is stored on
     * every wall as `processorGroupID` and `subgroupID`, so a group-wide edit is a map over the walls
     * that share an ID. Each operation calls `markDirty` after updating the list, and operations that
     * change grouping or add walls then refresh the signal and power wiring.
     */

    fun uncombineWall(id: UUID) {
        // An unknown id returns at once, so nothing is changed, marked dirty or rewired.
        val wall = _walls.value.firstOrNull { it.id == id } ?: return
        // Both IDs are captured before the copy clears them, because they are needed afterwards to
        // find the walls left behind.
        val oldGroupID = wall.processorGroupID
        val oldSubgroupID = wall.subgroupID
        // Take the wall out of its combine group and subgroup and clear its group modes
        _walls.value = _walls.value.map {
            if (it.id == id) it.copy(
                processorGroupID = null,
                subgroupID = null,
                groupMirrorMode = false,
                groupUnifiedMode = false,
                groupPanelCol = 0,
                groupPanelRow = 0
            ) else it
        }
        // A group or subgroup left with a single wall is dissolved as well
        if (oldGroupID != null) {
            // Example: a group of three walls keeps two walls after one is uncombined, so it stays
            // as it is. A group of two keeps one wall, which is reset the same way. A group that
            // held only this wall keeps none, so nothing more happens.
            val remaining = _walls.value.filter { it.processorGroupID == oldGroupID }
            if (remaining.size == 1) {
                val last = remaining[0]
                _walls.value = _walls.value.map {
                    if (it.id == last.id) it.copy(
                        processorGroupID = null,
                        subgroupID = null,
                        groupMirrorMode = false,
                        groupUnifiedMode = false,
                        groupPanelCol = 0,
                        groupPanelRow = 0
                    ) else it
                }
            }
        }
        if (oldSubgroupID != null) {
            // This runs after the group step, so the count sees any subgroupID that step already
            // cleared. On the last remaining wall, only subgroupID is cleared, and its
            // subgroupName is kept.
            val remaining = _walls.value.filter { it.subgroupID == oldSubgroupID }
            if (remaining.size == 1) {
                val last = remaining[0]
                _walls.value = _walls.value.map { if (it.id == last.id) it.copy(subgroupID = null) else it }
            }
        }
        markDirty()

        // Uncombining triggers wiring updates since group changed
        refreshSignalWiring()
        refreshPowerWiring()
    }

    // MARK: - Set Group Signal Mode
    fun setGroupMode(forGroupID: UUID, mirror: Boolean, unified: Boolean) {
        // This delegates to the set-based version with a single group.
        setGroupModeForGroups(setOf(forGroupID), mirror, unified)
    }

    fun setGroupModeForGroups(forGroupIDs: Set<UUID>, mirror: Boolean, unified: Boolean) {
        // A wall with a null processorGroupID never matches the set. An empty set changes no wall,
        // but the list is still marked dirty and rewired.
        _walls.value = _walls.value.map { w ->
            if (w.processorGroupID in forGroupIDs) {
                // Update both mode flags on all walls in target groups
                var updated = w.copy(groupMirrorMode = mirror, groupUnifiedMode = unified)
                // Turning mirror on resets the wall's position inside the group
                if (mirror) {
                    // Turning mirror on sets each wall back to column 0 and row 0. Turning it off
                    // leaves the existing positions unchanged.
                    updated = updated.copy(groupPanelCol = 0, groupPanelRow = 0)
                }
                updated
            } else {
                w
            }
        }
        markDirty()
        refreshSignalWiring()
        refreshPowerWiring()
    }

    // MARK: - Set Group Unified Power
    /// Sets unified power for all walls in the given combine groups and refreshes
    /// the power wiring.
    fun setGroupUnifiedPower(forGroupIDs: Set<UUID>, value: Boolean) {
        _walls.value = _walls.value.map { w ->
            if (w.processorGroupID in forGroupIDs) w.copy(groupUnifiedPower = value) else w
        }
        markDirty()
        // Only the power wiring is refreshed here.
        refreshPowerWiring()
    }

    fun setSubgroupName(subgroupID: UUID, name: String) {
        // Renaming touches only the name fields, so no wiring refresh follows.
        _walls.value = _walls.value.map { w ->
            if (w.subgroupID == subgroupID) w.copy(subgroupName = name) else w
        }
        markDirty()
    }

    /// Sets the combine-group name on every wall belonging to `processorGroupID`.
    fun setGroupName(processorGroupID: UUID, name: String) {
        _walls.value = _walls.value.map { w ->
            if (w.processorGroupID == processorGroupID) w.copy(groupName = name) else w
        }
        markDirty()
    }

    // MARK: - Dissolve Subgroup
    fun dissolveSubgroup(subgroupID: UUID) {
        // Dissolving a subgroup clears subgroupID and subgroupName on its children,
        // then resets the layout of every affected combine group
        val childGroupIDs = _walls.value.filter { it.subgroupID == subgroupID }.mapNotNull { it.processorGroupID }.distinct()
        _walls.value = _walls.value.map {
            if (it.subgroupID == subgroupID) it.copy(subgroupID = null, subgroupName = "") else it
        }
        // The layout reset runs after the list update, so it sees walls that are no longer in the
        // subgroup.
        for (gid in childGroupIDs) { resetGroupLayout(gid) }
        markDirty()
        refreshSignalWiring()
        refreshPowerWiring()
    }

    fun addWall() {
        val newWall = newWallWithDefaults()
        // The new wall, built with all default arguments, is appended at the end of the list.
        _walls.value = _walls.value + newWall
        markDirty()

        // Adding a new wall triggers wiring changes since new wall needs connectors
        refreshSignalWiring()
        refreshPowerWiring()
    }

    /*
     * Holds the project's walls and processor configurations, and applies saved user defaults when
     * walls are created or copied. A new wall starts from ScreenWall defaults, is overlaid with stored
     * preferences, and then gets a catalog product override. Copies get fresh IDs and a shifted grid
     * position. Each action replaces the whole wall list, calls markDirty and
     * then refreshes wiring, so callers need no follow-up step.
     */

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
            catalogSpecOverride = builtinCatalogOverride(w.product)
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
            subgroupID = if (inGroup) null else wall.subgroupID,
            groupMirrorMode = false,
            groupUnifiedMode = false,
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

    /*
     * Holds a project's user edits to the gear list as state flows: manual additions, global overrides
     * keyed by item name, per-screen overrides keyed by unit ID and then item name, gear templates and
     * a metric flag. Reading gearList recalculates the list, appends manual additions and applies
     * global overrides by name. Each mutator replaces a whole flow value with a new list or map rather
     * than editing it in place, then calls markDirty().
     */

    val calculatedGearList: List<GearItem>
        get() {
            // A new calculator is built on every read, so each access reflects the current walls,
            // processor groups, hand-assignment deltas and manual processor gear.
            val calc = GearCalculator(
                activeWalls, processorGroups,
                unitHandDeltas = handAssignmentGearDeltas,
                manualProcessorGear = manualProcessorGear
            )
            // With no templates the calculator's own calculation is used; otherwise the templates
            // are evaluated with total power amps, Socapex cable count and the metric flag.
            return if (_gearTemplates.value.isEmpty()) calc.calculate()
            else calc.evaluateTemplates(_gearTemplates.value, totalPowerAmps, totalSocapexCableCount, _useMetric.value)
        }

    val gearList: List<GearItem>
        get() {
            // Copied so that manual additions can be appended without changing the calculated
            // list.
            val items = calculatedGearList.toMutableList()
            _manualAdditions.value.forEachIndexed { idx, addition ->
                val item = GearItem(
                    name = addition.itemName,
                    category = addition.category,
                    calculated = addition.qty,
                    spare = addition.spare,
                    notes = "Added from ${addition.clientID} inventory",
                    manualAdditionID = addition.id
                )
                // Manual additions sort after calculated items by insertion order, so the third
                // addition (idx 2) gets 20002. The addition's id is carried in manualAdditionID.
                item.insertionOrder = 20000 + idx
                items.add(item)
            }
            val overrides = _gearOverrides.value
            return items.map { gi ->
                val override = overrides[gi.name] ?: return@map gi
                // Only a description override produces a copy. The calculated, spare and note
                // values are then assigned onto the item.
                val item = if (override.description != null) gi.copy(
                    notes = override.description
                ) else gi
                override.calculated?.let { item.calculated = it }
                override.spare?.let { item.spare = it }
                override.userNote?.let { item.userNote = it }
                item
            }.toMutableList()
        }

    // Global gear overrides

    fun setGearOverride(name: String, calculated: Int? = null, spare: Int? = null) {
        // A null argument keeps the existing value, so one field can change alone. Negatives
        // become 0: an existing calculated of 5 with spare -3 gives calculated 5 and spare 0.
        val existing = _gearOverrides.value[name] ?: GearOverride()
        val ov = existing.copy(
            calculated = (calculated ?: existing.calculated)?.coerceAtLeast(0),
            spare = (spare ?: existing.spare)?.coerceAtLeast(0)
        )
        _gearOverrides.value = _gearOverrides.value + (name to ov)
        markDirty()
    }

    fun clearGearOverride(name: String) {
        val existing = _gearOverrides.value[name] ?: return
        val cleared = existing.copy(calculated = null, spare = null)
        // Clearing keeps the note and description. The entry is removed only when nothing remains,
        // that is, when it equals a default GearOverride().
        _gearOverrides.value = if (cleared == GearOverride()) _gearOverrides.value - name
        else _gearOverrides.value + (name to cleared)
        markDirty()
    }

    fun setGearItemNote(name: String, note: String) {
        // A blank note is stored as null, so an entry holding nothing else can be removed.
        val trimmed = note.ifBlank { null }
        val existing = _gearOverrides.value[name] ?: GearOverride()
        val updated = existing.copy(userNote = trimmed)
        _gearOverrides.value = if (updated == GearOverride()) _gearOverrides.value - name
        else _gearOverrides.value + (name to updated)
        markDirty()
    }

    fun setGearItemDescription(name: String, text: String?) {
        val existing = _gearOverrides.value[name] ?: GearOverride()
        // Text that is empty after trimming is treated the same as null.
        val trimmed = text?.trim()?.ifEmpty { null }
        val updated = existing.copy(description = trimmed)
        _gearOverrides.value = if (updated == GearOverride()) _gearOverrides.value - name
        else _gearOverrides.value + (name to updated)
        markDirty()
    }

    // Manual additions

    fun addManualAdditions(additions: List<ManualAddition>) {
        // Additions are appended without checking for duplicate ids.
        _manualAdditions.value = _manualAdditions.value + additions
        markDirty()
    }

    fun updateManualAddition(
        id: UUID,
        qty: Int? = null,
        spare: Int? = null,
        category: GearItem.GearCategory? = null
    ) {
        // If all three arguments are null, the method returns without changing state or marking
        // dirty.
        if (qty == null && spare == null && category == null) return
        _manualAdditions.value = _manualAdditions.value.map { a ->
            if (a.id != id) a
            else a.copy(
                qty = (qty ?: a.qty).coerceAtLeast(0),
                spare = (spare ?: a.spare).coerceAtLeast(0),
                category = category ?: a.category,
                categoryByUser = a.categoryByUser || category != null
            )
        }
        markDirty()
    }

    fun removeManualAddition(id: UUID) {
        // Every addition with this id is dropped. An unknown id leaves the list unchanged but
        // still marks dirty.
        _manualAdditions.value = _manualAdditions.value.filter { it.id != id }
        markDirty()
    }

    fun clearManualAdditionsAndOverrides() {
        _manualAdditions.value = emptyList()
        _gearOverrides.value = emptyMap()
        // Per-screen overrides are cleared here too. Templates and the metric flag are kept.
        _perScreenOverrides.value = emptyMap()
        markDirty()
    }

    // Per-screen gear overrides

    fun setPerScreenOverride(unitID: String, name: String, calculated: Int? = null, spare: Int? = null) {
        // A missing unit starts from an empty map, so the first override for a screen creates its
        // inner map.
        val unitMap = _perScreenOverrides.value[unitID] ?: emptyMap()
        val existing = unitMap[name] ?: GearOverride()
        val ov = existing.copy(
            calculated = (calculated ?: existing.calculated)?.coerceAtLeast(0),
            spare = (spare ?: existing.spare)?.coerceAtLeast(0)
        )
        // An override equal to the default is removed, and a unit left with no entries is dropped
        // from the outer map, so no empty inner maps remain.
        val updatedUnit = if (ov == GearOverride()) unitMap - name else unitMap + (name to ov)
        _perScreenOverrides.value = if (updatedUnit.isEmpty()) _perScreenOverrides.value - unitID
        else _perScreenOverrides.value + (unitID to updatedUnit)
        markDirty()
    }

    fun clearPerScreenOverride(unitID: String, name: String) {
        // The method returns without marking dirty when the unit or the name has no entry.
        val unitMap = _perScreenOverrides.value[unitID] ?: return
        val existing = unitMap[name] ?: return
        val cleared = existing.copy(calculated = null, spare = null)
        val updatedUnit = if (cleared == GearOverride()) unitMap - name else unitMap + (name to cleared)
        _perScreenOverrides.value = if (updatedUnit.isEmpty()) _perScreenOverrides.value - unitID
        else _perScreenOverrides.value + (unitID to updatedUnit)
        markDirty()
    }

    fun setPerScreenGearNote(unitID: String, name: String, note: String) {
        val unitMap = _perScreenOverrides.value[unitID] ?: emptyMap()
        val existing = unitMap[name] ?: GearOverride()
        // As with the global note, a blank note becomes null so the entry can be pruned.
        val updated = existing.copy(userNote = note.ifBlank { null })
        val updatedUnit = if (updated == GearOverride()) unitMap - name else unitMap + (name to updated)
        _perScreenOverrides.value = if (updatedUnit.isEmpty()) _perScreenOverrides.value - unitID
        else _perScreenOverrides.value + (unitID to updatedUnit)
        markDirty()
    }

    fun setPerScreenGearDescription(unitID: String, name: String, text: String?) {
        val unitMap = _perScreenOverrides.value[unitID] ?: emptyMap()
        val existing = unitMap[name] ?: GearOverride()
        // Trimmed text that ends up empty becomes null, which can remove the entry and its unit.
        val updated = existing.copy(description = text?.trim()?.ifEmpty { null })
        val updatedUnit = if (updated == GearOverride()) unitMap - name else unitMap + (name to updated)
        _perScreenOverrides.value = if (updatedUnit.isEmpty()) _perScreenOverrides.value - unitID
        else _perScreenOverrides.value + (unitID to updatedUnit)
        markDirty()
    }

    /*
     * Keeps manual additions, global gear overrides and per-screen overrides (screen unit ID, then
     * item key) in state flows. It rebuilds them when gear is copied from one screen unit to another
     * or spread across units. Both public methods assign whole new collections to the flows instead of
     * mutating them, then call markDirty.
     */

    fun copyPerScreenGear(
        sourceKey: String,
        targetKey: String,
        sourceItems: List<GearItem>,
        targetBase: List<GearItem>,
    ) {
        // Copying a unit onto itself would delete its own additions before re-adding them, so it
        // returns early.
        if (sourceKey == targetKey) return
        // キット子を除くソース (key 引き)・ターゲット一覧
        val src = sourceItems.filterNot { it.kitOf != null }.associateBy { it.key }
        val tgt = targetBase.filterNot { it.kitOf != null }
        val srcOv = _perScreenOverrides.value[sourceKey] ?: emptyMap()
        val newOv = mutableMapOf<String, GearOverride>()

        // (A) ベース行: ターゲットと異なる計算値・予備数、ソースのメモと説明を上書きとして引き継ぐ
        for (t in tgt) {
            val sItem = src[t.key]
            // A target row with no source match takes 0, so the override forces a zero quantity on
            // the target.
            val calc = sItem?.calculated ?: 0
            val spare = sItem?.spare ?: 0
            val ov = GearOverride(
                calculated = if (calc != t.calculated) calc else null,
                spare = if (spare != t.spare) spare else null,
                userNote = sItem?.userNote?.takeIf { it.isNotBlank() },
                description = srcOv[t.key]?.description,
            )
            // Overrides equal to a default GearOverride() are left out, so a row with nothing to
            // change gets no entry.
            if (ov != GearOverride()) newOv[t.key] = ov
        }

        // (B) ソースの手動追加行に付いたメモを引き継ぐ
        val srcAdds = _manualAdditions.value.filter { it.screenUnitID == sourceKey }
        for (a in srcAdds) {
            // Source-addition notes are read from the source's own override map, keyed by the
            // addition's itemName.
            srcOv[a.itemName]?.userNote?.let { newOv[a.itemName] = GearOverride(userNote = it) }
        }

        // (C) ターゲットに存在しないソース由来行を追加行として引き継ぐ
        val tgtKeys = tgt.map { it.key }.toSet()
        // Only rows with a positive total become temporary additions on the target, taking the
        // calculated quantity and spare.
        val onlyInSource = src.values
            .filter { it.key !in tgtKeys && it.total > 0 }
            .map {
                ManualAddition(
                    clientID = "GENERIC",
                    itemName = it.name,
                    qty = it.calculated,
                    spare = it.spare,
                    category = it.category,
                    screenUnitID = targetKey,
                )
            }
        for (a in onlyInSource) src[a.itemName]?.userNote?.takeIf { it.isNotBlank() }
            ?.let { newOv[a.itemName] = GearOverride(userNote = it) }

        // ターゲットの手動追加を置き換え、ソースの追加行は新しい id で複製する
        val kept = _manualAdditions.value.filterNot { it.screenUnitID == targetKey }
        _manualAdditions.value =
            kept + srcAdds.map { it.copy(id = UUID.randomUUID(), screenUnitID = targetKey) } +
                onlyInSource
        // An empty result removes the target's entry instead of storing an empty map.
        _perScreenOverrides.value = if (newOv.isEmpty()) _perScreenOverrides.value - targetKey
            else _perScreenOverrides.value + (targetKey to newOv.toMap())
        markDirty()
    }

    // ── PerScreen distribution ──

    // total を n 個にほぼ均等に分ける（余りは先頭から 1 ずつ上乗せ）
    private fun evenSplit(total: Int, n: Int): List<Int> {
        if (n <= 0) return emptyList()
        val base = total / n
        val rem = total % n
        // Example: total 7, n 3 gives base 2, remainder 1, so the result is [3, 2, 2].
        return List(n) { base + if (it < rem) 1 else 0 }
    }

    fun applyPerScreenDistribution(
        additionAlloc: Map<UUID, Map<String, Int>>,
        overrideAlloc: Map<String, Map<String, GearOverride>>,
    ) {
        val byId = _manualAdditions.value.associateBy { it.id }

        // Only unassigned additions (null screenUnitID) listed in the allocation are removed;
        // assigned ones stay even if their id appears.
        val keptAdds = _manualAdditions.value
            .filterNot { it.screenUnitID == null && it.id in additionAlloc }
        val newAdds = additionAlloc.flatMap { (id, perUnit) ->
            val add = byId[id] ?: return@flatMap emptyList<ManualAddition>()
            perUnit.filterValues { it > 0 }.map { (uid, qty) ->
                add.copy(id = UUID.randomUUID(), qty = qty, screenUnitID = uid)
            }
        }
        _manualAdditions.value = keptAdds + newAdds

        val newPerScreen = _perScreenOverrides.value.toMutableMap()
        overrideAlloc.forEach { (name, perUnit) ->
            perUnit.forEach { (uid, ov) ->
                val map = newPerScreen[uid] ?: emptyMap()
                // A name's override for a unit replaces any earlier one for that name and unit.
                newPerScreen[uid] = map + (name to ov)
            }
        }
        _perScreenOverrides.value = newPerScreen
        // Distributed names leave the global overrides, so each one now lives only in the
        // per-screen map.
        _gearOverrides.value = _gearOverrides.value.filterKeys { it !in overrideAlloc }

        markDirty()
    }

    // MARK: - Even-split distribution. Every project-level manual addition qty and every
    // gear override's calculated and spare counts are split evenly across the selected
    // units, then handed to the per-screen distribution.
    fun distributeProjectGearEvenly(unitIDs: List<String>) {
        if (unitIDs.isEmpty()) return
        // Only additions with no screen unit are project-level. Shares are matched to units by
        // index, so unit i gets shares[i].
        val addAlloc = _manualAdditions.value
            .filter { it.screenUnitID == null }
            .associate { add ->
                val shares = evenSplit(add.qty, unitIDs.size)
                // This maps addition id to unit id to share. Three selected units give each
                // addition three entries.
                add.id to unitIDs.mapIndexed { i, uid -> uid to shares[i] }.toMap()
            }
        val ovAlloc = _gearOverrides.value.mapValues { (_, ov) ->
            val c = ov.calculated?.let { evenSplit(it, unitIDs.size) }
            val s = ov.spare?.let { evenSplit(it, unitIDs.size) }
            unitIDs.mapIndexed { i, uid ->
                uid to GearOverride(calculated = c?.get(i), spare = s?.get(i))
            }.toMap()
        }
        // Both maps are built from the values held at entry, before the per-screen distribution
        // runs.
        applyPerScreenDistribution(addAlloc, ovAlloc)
    }

    fun addCustomProduct(product: CustomProduct) {
        // The product is appended without an id check, so adding one with a repeated id keeps
        // both.
        _customProducts.value = _customProducts.value + product
    }

    fun updateCustomProduct(updated: CustomProduct) {
        _customProducts.value = _customProducts.value.map { if (it.id == updated.id) updated else it }
        // CUSTOM walls that point at this product take the updated spec, so they stay in step with
        // the list.
        _walls.value = _walls.value.map { w ->
            if (w.product == ProductType.CUSTOM && w.customSpec?.id == updated.id) w.copy(customSpec = updated) else w
        }
    }

    fun deleteCustomProduct(id: UUID) {
        _customProducts.value = _customProducts.value.filter { it.id != id }
        // CUSTOM walls that used the deleted product fall back to GRAPHITE and drop their spec.
        _walls.value = _walls.value.map { w ->
            if (w.product == ProductType.CUSTOM && w.customSpec?.id == id) w.copy(product = ProductType.GRAPHITE, customSpec = null) else w
        }
    }

    // MARK: - Manual additions

    // Additions still in the default category, and not categorised by the user,
    // take the category of their inventory entry when that resolves to another one.
    fun migrateManualAdditionCategories(inventory: ClientInventory) {
        // Additions outside ADDITIONS, or that the user categorised, are returned unchanged.
        _manualAdditions.value = _manualAdditions.value.map { addition ->
            if (addition.category == GearItem.GearCategory.ADDITIONS && !addition.categoryByUser) {
                val catStr = inventory.items[addition.itemName]?.category ?: ""
                val cat = GearItem.GearCategory.from(catStr)
                // A second run with the same inventory changes nothing more. Additions still in
                // ADDITIONS resolve to the same category again.
                if (cat != GearItem.GearCategory.ADDITIONS) addition.copy(category = cat) else addition
            } else {
                addition
            }
        }
    }
}
