/*
 * Holds a project's user edits to the gear list as state flows: manual additions, global overrides
 * keyed by item name, per-screen overrides keyed by unit ID and then item name, gear templates and
 * a metric flag. Reading gearList recalculates the list, appends manual additions and applies
 * global overrides by name. Each mutator replaces a whole flow value with a new list or map rather
 * than editing it in place, then calls markDirty().
 */
package com.lorlanix.models

import com.lorlanix.gear.GearCalculator
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

class ProjectStore {
    private val _manualAdditions = MutableStateFlow<List<ManualAddition>>(emptyList())
    private val _gearOverrides = MutableStateFlow<Map<String, GearOverride>>(emptyMap())
    private val _perScreenOverrides =
        MutableStateFlow<Map<String, Map<String, GearOverride>>>(emptyMap())
    private val _gearTemplates = MutableStateFlow<List<GearTemplate>>(emptyList())
    private val _useMetric = MutableStateFlow(false)

    val calculatedGearList: List<GearItem>
        get() {
            // A new calculator is built on every read, so each access reflects the current walls,
            // processor groups, hand-assignment deltas and manual processor gear.
            val calc = GearCalculator(
                activeWalls, processorGroups,
                handAssignmentDeltas = handAssignmentGearDeltas,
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
                    quantity = addition.qty,
                    spareQuantity = addition.spare,
                    total = 0,
                    description = "Added from ${addition.clientID} inventory",
                    clientID = addition.id
                )
                // Manual additions sort after calculated items by insertion order, so the third
                // addition (idx 2) gets 20002. The addition's id is carried in clientID.
                item.insertionOrder = 20000 + idx
                items.add(item)
            }
            val overrides = _gearOverrides.value
            return items.map { gi ->
                val override = overrides[gi.name] ?: return@map gi
                // Only a description override produces a copy. The calculated, spare and note
                // values are then assigned onto the item.
                val item = if (override.description != null) gi.copy(
                    description = override.description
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
}
