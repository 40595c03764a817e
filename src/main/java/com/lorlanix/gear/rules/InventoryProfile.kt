package com.lorlanix.gear.rules

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * **The Gear profile** — the whole bundle: who owns the gear
 * ([inventoryId]) + every rule ([items]) + the per-key built-in edits ([builtInEdits]).
 *
 * Pure data: immutable, transforms return new profiles, and being `@Serializable`
 * it round-trips through [rulesJson] (`ignoreUnknownKeys`).
 */
@Serializable
data class InventoryProfile(
    val version: Int = 1,
    val inventoryId: String = "",
    val items: List<ItemRule> = emptyList(),
    val builtInEdits: Map<String, BuiltInEdit> = emptyMap(),
) {
    /**
     * Returns the first match; withRule keeps at most one rule per item, so this is unique for
     * profiles built through it.
     */
    fun rule(item: String): ItemRule? = items.firstOrNull { it.item == item }

    /** Upsert a rule by item. */
    fun withRule(r: ItemRule): InventoryProfile =
        copy(items = items.filterNot { it.item == r.item } + r)

    /**
     * Removing an item with no rule returns an equal profile.
     */
    fun withoutRule(item: String): InventoryProfile =
        copy(items = items.filterNot { it.item == item })

    /** Set or clear (pass `null`) a built-in edit; sparse — an "all default" edit is dropped. */
    fun withEdit(key: String, e: BuiltInEdit?): InventoryProfile =
        copy(
            builtInEdits = if (e != null && !e.isDefault) builtInEdits + (key to e)
            else builtInEdits - key,
        )

    fun toJson(): String = rulesJson.encodeToString(this)

    companion object {
        /** Shared lenient Json used to encode and decode profiles. */
        val rulesJson = Json {
            ignoreUnknownKeys = true
            prettyPrint = true
            // Fields still at their default are left out, so saved text stays small and older
            // files without them decode to the same defaults.
            encodeDefaults = false
            allowTrailingComma = true
        }

        // Returns null instead of throwing on malformed JSON or a missing required shape, so a
        // caller cannot tell bad input from a failed read.
        fun fromJson(text: String): InventoryProfile? =
            runCatching { rulesJson.decodeFromString<InventoryProfile>(text) }.getOrNull()
    }
}
