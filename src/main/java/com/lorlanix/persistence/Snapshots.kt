package com.lorlanix.persistence

import com.lorlanix.models.GearItem
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.harmonizeGroupSignalSettings
import com.lorlanix.platform.currentEpochMillis
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.UUID

// ── Project snapshot actions ───────────────────────────────────────────────────

/**
 * Re-instantiates a snapshot's walls in the current project as fresh screens:
 * new ids (the snapshot stays reusable), placed to the right of the existing
 * walls and sharing the next colour index.
 * Group / subgroup / pool ids are remapped too, and when several walls carry
 * neither a group nor a subgroup they are joined into a new fresh group.
 */
public fun ProjectStore.applySnapshot(snapshot: ScreenSnapshot) {
    // Keep a wiring-free copy of the snapshot in the project.
    rememberProjectSnapshot(snapshot)

    // Every id is remapped so the snapshot can be applied again without colliding with walls it
    // already created.
    val wallIdMap = snapshot.wallConfigs.associate { it.id to UUID.randomUUID() }
    val groupIdMap = snapshot.wallConfigs.mapNotNull { it.processorGroupID }.distinct()
        .associateWith { UUID.randomUUID() }
    val subgroupIdMap = snapshot.wallConfigs.mapNotNull { it.subgroupID }.distinct()
        .associateWith { UUID.randomUUID() }
    val poolIdMap = snapshot.wallConfigs.mapNotNull { it.processorPoolID }.distinct()
        .associateWith { UUID.randomUUID() }
    // Only a multi-wall snapshot with no group or subgroup on any wall gets a shared fresh group;
    // a single wall, or any wall already grouped, leaves ungrouped walls at null.
    val pendingGroup = if (
        snapshot.wallConfigs.size > 1 &&
        snapshot.wallConfigs.all { it.processorGroupID == null && it.subgroupID == null }
    ) {
        UUID.randomUUID()
    } else {
        null
    }
    // All imported walls share one colour index, equal to the wall count before the import.
    val nextColorIndex = walls.value.size
    // Empty walls are ignored when measuring; with no non-empty walls the offset falls back to 0.
    val groupPanelOffset = walls.value
        .filterNot { it.isEmpty }
        .map { it.groupPanelCol + it.pixelWidth }
        .maxOrNull()
        ?: 0
    val incomingGroupPanelOrigin = snapshot.wallConfigs
        .filterNot { it.isEmpty }
        .map { it.groupPanelCol }
        .minOrNull()
        ?: 0
    // Shifts incoming walls so the leftmost non-empty one starts where the existing ones end; e.g.
    // existing walls end at column 12 and the snapshot starts at 3, so delta is 9 and every
    // imported column moves right by 9.
    val groupPanelDelta = groupPanelOffset - incomingGroupPanelOrigin
    val imported = snapshot.wallConfigs.map { wall ->
        wall.copy(
            id = wallIdMap[wall.id] ?: UUID.randomUUID(),
            processorGroupID = wall.processorGroupID?.let(groupIdMap::get) ?: pendingGroup,
            subgroupID = wall.subgroupID?.let(subgroupIdMap::get),
            processorPoolID = wall.processorPoolID?.let(poolIdMap::get),
            colorIndex = nextColorIndex,
            groupPanelCol = maxOf(0, wall.groupPanelCol + groupPanelDelta),
        )
    }
    // Harmonizing runs on the imported walls alone, before they join the existing list.
    updateWalls(walls.value + harmonizeGroupSignalSettings(imported))
}

/**
 * Builds a snapshot from the live canvas — the gear here becomes a frozen
 * list of entries (only items with a positive total).
 */
public fun buildSnapshot(
    name: String,
    walls: List<ScreenWall>,
    gearItems: List<GearItem>,
): ScreenSnapshot = ScreenSnapshot(
    id = UUID.randomUUID().toString(),
    name = name,
    wallIds = walls.map { it.id.toString() },
    wallConfigs = harmonizeGroupSignalSettings(walls),
    gearEntries = gearItems.filter { it.total > 0 }.map { item ->
        SnapshotGearEntry(item.name, item.calculated, item.category.rawValue)
    },
    createdAt = currentEpochMillis(),
)

// For each project snapshot that isn't hidden: mark new ones (unknown id) and
// updated ones (higher revision than your library's copy), keeping them in the
// project's order.
public fun projectSnapshotSuggestions(
    projectSnapshots: List<ScreenSnapshot>,
    library: List<ScreenSnapshot>,
    hidden: Set<String> = emptySet(),
): List<ProjectSnapshotSuggestion> {
    // If the library holds several copies with one id, the last one is compared.
    val mine = library.associateBy { it.id }
    return projectSnapshots.mapNotNull { snap ->
        if (snap.id in hidden) return@mapNotNull null
        // Equal or lower revisions produce no suggestion, the same rule as
        // rememberProjectSnapshot.
        when (val existing = mine[snap.id]) {
            null -> ProjectSnapshotSuggestion(snap, ProjectSnapshotStatus.NEW)
            else ->
                if (snap.revision > existing.revision)
                    ProjectSnapshotSuggestion(snap, ProjectSnapshotStatus.UPDATED)
                else null
        }
    }
}

// ── Suggestion state ───────────────────────────────────────────────────────
// The project keeps a wiring-free copy of each snapshot; an existing copy is
// replaced only by a higher revision.

public fun ProjectStore.rememberProjectSnapshot(snapshot: ScreenSnapshot) {
    // The stored copy is wiring-free, so comparisons below use the slimmed snapshot's id and
    // revision.
    val slim = snapshot.withoutWiring()
    val current = projectSnapshots.value
    val existing = current.firstOrNull { it.id == slim.id }
    // Equal or lower revisions are ignored, so re-applying the same snapshot never replaces the
    // stored copy.
    if (existing != null && existing.revision >= slim.revision) return
    // Replacing keeps the snapshot's existing position; new snapshots go at the end.
    val updated = if (existing == null) current + slim
    else current.map { if (it.id == slim.id) slim else it }
    setProjectSnapshots(updated)
}

// ── Your snapshot library ──────────────────────────────────────────────────
// A library export collects several snapshots, so it carries its own format id:

public const val SNAPSHOT_LIBRARY_FORMAT: String = "lorlanix-snapshots"
public const val SNAPSHOT_LIBRARY_EXTENSION: String = "rlsnapshots"

/**
 * Lenient, unknown-key-tolerant parsing lets files with extra fields still load, and defaults are
 * always written out.
 */
private val snapshotFileJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    isLenient = true
}

/**
 * Wiring is stripped from every exported snapshot, matching the copies kept in projects.
 */
public fun encodeSnapshotLibrary(snapshots: List<ScreenSnapshot>): ByteArray =
    snapshotFileJson
        .encodeToString(
            SnapshotLibraryFile.serializer(),
            SnapshotLibraryFile(
                exportedAt = currentEpochMillis(),
                snapshots = snapshots.map { it.withoutWiring() },
            ),
        )
        .encodeToByteArray()

/**
 * Reads a snapshot library file. A JSON object must carry the library
 * `format`; a bare JSON array of snapshots is accepted as well.
 * Returns null when the content can't be read.
 */
public fun decodeSnapshotLibrary(bytes: ByteArray): List<ScreenSnapshot>? {
    val text = bytes.decodeToString()
    // Unparseable text returns null instead of throwing; both decode paths swallow errors the same
    // way.
    val tree = runCatching { snapshotFileJson.parseToJsonElement(text) }.getOrNull() ?: return null
    // Any valid JSON that isn't an object, such as an array, takes the plain-list path.
    if (tree !is JsonObject) {
        // Not an object: read it as a plain list of snapshots.
        return runCatching {
            snapshotFileJson.decodeFromString(ListSerializer(ScreenSnapshot.serializer()), text)
        }.getOrNull()
    }
    // A missing, non-string or different format value rejects the whole object rather than
    // guessing its shape.
    return when ((tree["format"] as? JsonPrimitive)?.content) {
        SNAPSHOT_LIBRARY_FORMAT ->
            runCatching { snapshotFileJson.decodeFromJsonElement(SnapshotLibraryFile.serializer(), tree) }
                .getOrNull()?.snapshots
        else -> null
    }
}

/**
 * Resolves a decoded library import against what you already have:
 * new ids are added, known ids are replaced only when the incoming
 * copy is newer — never silently downgraded.
 */
public fun planSnapshotImport(
    library: List<ScreenSnapshot>,
    incoming: List<ScreenSnapshot>,
): SnapshotImportPlan {
    val mine = library.associateBy { it.id }
    val toSave = mutableListOf<ScreenSnapshot>()
    var added = 0
    var updated = 0
    var skipped = 0
    // Duplicate ids within one import keep only the first occurrence, so a later higher-revision
    // duplicate in the same file is dropped and not counted.
    for (snap in incoming.distinctBy { it.id }) {
        when (val existing = mine[snap.id]) {
            null -> {
                toSave += snap
                added++
            }
            else ->
                if (snap.revision > existing.revision) {
                    toSave += snap
                    updated++
                } else {
                    skipped++
                }
        }
    }
    // added + updated + skipped equals the number of distinct incoming ids.
    return SnapshotImportPlan(toSave, added, updated, skipped)
}
