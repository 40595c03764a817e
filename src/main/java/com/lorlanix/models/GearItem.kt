/*
 * Holds one gear-list entry whose required count (calculated plus spare) drives its total weight,
 * plus a category enum that maps free-form inventory category text onto fixed categories. Counts
 * and notes are mutable in place, and the derived totals are recomputed on every read.
 * Unrecognized category text falls back to ADDITIONS.
 */
package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each construction without an explicit id gets a fresh random UUID, and key copies name unless
 * given.
 */
data class GearItem(
    val id: UUID = UUID.randomUUID(),
    val name: String,
    val category: GearCategory,
    var calculated: Int,
    var spare: Int = 0,
    var casesNeeded: Int = 0,
    val notes: String = "",
    var weightLbs: Double = 0.0,
    var manualAdditionID: UUID? = null,
    var insertionOrder: Int = 0,
    var userNote: String = "",
    val key: String = name,
    var kitOf: String? = null,
    var shortBy: Int = 0,
    var substitutes: List<String> = emptyList(),
    val ballastLbs: Double = 0.0
) {
    /**
     * Example: calculated 10 and spare 2 give 12.
     */
    val total get() = calculated + spare
    /**
     * Zero or negative unit weight yields 0.0; for example, 25.5 lbs with total 12 gives 306.0.
     * ballastLbs is not included.
     */
    val totalWeightLbs get() = if (weightLbs > 0) weightLbs * total else 0.0

    /**
     * Each SerialName equals its rawValue, so the serialized form matches the display string.
     */
    @Serializable
    enum class GearCategory(val rawValue: String) {
        @SerialName("Fixtures") FIXTURES("Fixtures"),
        @SerialName("Special Fixtures") SPECIAL_FIXTURES("Special Fixtures"),
        @SerialName("Rigging – Hanging") RIGGING_HANGING("Rigging – Hanging"),
        @SerialName("Rigging – Floor") RIGGING_FLOOR("Rigging – Floor"),
        @SerialName("Rigging Hardware") RIGGING_HARDWARE("Rigging Hardware"),
        @SerialName("Signal") SIGNAL("Signal"),
        @SerialName("Power") POWER("Power"),
        @SerialName("Carbon Connectors") CARBON_CONNECTORS("Carbon Connectors"),
        @SerialName("Control & Networking") CONTROL("Control & Networking"),
        @SerialName("Additions") ADDITIONS("Additions"),
        @SerialName("Accessories") ACCESSORIES("Accessories"),
        @SerialName("In Inventory") INVENTORY_ONLY("In Inventory");

        companion object {
            /**
             * Input is trimmed and lowercased first, so "  Rigging-Floor " gives RIGGING_FLOOR.
             * Bare "rigging" maps to hardware. No text maps to INVENTORY_ONLY, and "in inventory"
             * falls through to ADDITIONS.
             */
            fun from(inventoryCategory: String): GearCategory =
                when (inventoryCategory.trim().lowercase()) {
                    "fixtures" -> FIXTURES
                    "special fixtures" -> SPECIAL_FIXTURES
                    "rigging – hanging", "rigging hanging", "rigging-hanging" -> RIGGING_HANGING
                    "rigging – floor", "rigging floor", "rigging-floor" -> RIGGING_FLOOR
                    "rigging – hardware", "rigging hardware", "rigging-hardware", "rigging" -> RIGGING_HARDWARE
                    "signal" -> SIGNAL
                    "power & data", "power" -> POWER
                    "carbon connectors" -> CARBON_CONNECTORS
                    "control & networking", "control" -> CONTROL
                    "accessories", "accessory" -> ACCESSORIES
                    else -> ADDITIONS
                }
        }
    }
}
