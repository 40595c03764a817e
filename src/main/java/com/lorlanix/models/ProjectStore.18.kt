package com.lorlanix.models

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Central observable state store.
 */
class ProjectStore {

    /**
     * Every change assigns a whole new list, so collectors of the flow get a fresh value each
     * time.
     */
    private val _manualAdditions = MutableStateFlow<List<ManualAddition>>(emptyList())

    private val _gearOverrides = MutableStateFlow<Map<String, GearOverride>>(emptyMap())

    private val _customProducts = MutableStateFlow<List<CustomProduct>>(emptyList())

    private val _processorConfigs = MutableStateFlow<List<ProcessorConfig>>(emptyList())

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
