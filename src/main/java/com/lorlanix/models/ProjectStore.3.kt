/*
 * Holds one project's editable state as private MutableStateFlows and exposes each one read-only,
 * so observers see a whole new value after every change. Wall edits record undo first, swap in a
 * new wall list, mark the project dirty and then refresh signal and power wiring. Grouped edits
 * choose their targets by subgroup first, then processor group, then the single wall. Custom
 * colors are saved on every change, while logo, selection and version setters mark the project
 * dirty.
 */
package com.lorlanix.models

import java.util.LinkedHashSet
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// ----- Main store -----

class ProjectStore {
    /**
     * Catalog that builtinCatalogOverride resolves against; it starts empty, so a lookup before it
     * is replaced resolves against an empty list.
     */
    private var lastCatalog: List<CatalogProduct> = emptyList()

    // ----- Flows -----
    private val _customColors    = MutableStateFlow<List<Int>>(loadCustomColors())
    val customColors: StateFlow<List<Int>> = _customColors.asStateFlow()
    private val _logos           = MutableStateFlow<List<LogoEntry>>(emptyList())
    val logos: StateFlow<List<LogoEntry>> = _logos.asStateFlow()
    private val _selectedLogoID  = MutableStateFlow<UUID?>(null)
    val selectedLogoID: StateFlow<UUID?> = _selectedLogoID.asStateFlow()
    /**
     * Version counters start at 0 and change only through their setters, which mark the project
     * dirty.
     */
    private val _summaryPDFVersion = MutableStateFlow(0)
    val summaryPDFVersion: StateFlow<Int> = _summaryPDFVersion.asStateFlow()
    private val _mediaGuideVersion = MutableStateFlow(0)
    val mediaGuideVersion: StateFlow<Int> = _mediaGuideVersion.asStateFlow()
    val manualAdditions: StateFlow<List<ManualAddition>> = _manualAdditions.asStateFlow()
    val gearOverrides: StateFlow<Map<String, GearOverride>> = _gearOverrides.asStateFlow()
    val perScreenOverrides: StateFlow<Map<String, Map<String, GearOverride>>> = _perScreenOverrides.asStateFlow()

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
        _walls.value = _walls.value.map { if (it.id.toString() == id) transform(it) else it }.wholeCabinetSets()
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
        _walls.value = _walls.value.map {
            val sameGroup = when {
                sid != null -> it.subgroupID == sid
                gid != null -> it.processorGroupID == gid
                else -> it.id.toString() == id
            }
            if (sameGroup) transform(it) else it
        }.wholeCabinetSets()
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
            if (inGroup && !w.isEmpty) w.copy(riggingMethod = method) else w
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
}
