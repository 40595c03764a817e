/*
 * Keeps CustomProduct specs as one JSON list in AppPreferences and mirrors it to cloud storage
 * when cloudLibraryRead and cloudLibraryWrite support it. Add and remove read the list through
 * load and rewrite the whole list through save, which bumps the changes counter.
 */
package com.lorlanix.models

import com.lorlanix.platform.AppPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * User-defined product specs, persisted on this device.
 */
object ProductLibrary {
    private const val KEY = "custom_product_library"

    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(CustomProduct.serializer())

    fun load(): List<CustomProduct> {
        val local: List<CustomProduct> = runCatching {
            // Missing or unparsable stored JSON yields an empty list rather than an exception.
            json.decodeFromString(serializer, AppPreferences.getString(KEY, "[]"))
        }.getOrDefault(emptyList())
        // 클라우드 라이브러리에서 로컬에 없는 id 만 추가하고, 늘었으면 로컬에도 저장
        val s = cloudLibraryRead(); if (s != null) {
            val list = runCatching { json.decodeFromString(serializer, s) }.getOrNull()
            if (list != null) {
                // Local entries win, and cloud items are appended only for new ids: local {A,B}
                // plus cloud {B,C} gives {A,B,C}.
                val merged = local + list.filter { c -> local.none { it.id == c.id } }
                // Writes back without save, so no cloud write or counter bump.
                if (merged.size != local.size) AppPreferences.putString(KEY, json.encodeToString(serializer, merged))
                return merged
            }
        }
        return local
    }

    fun save(products: List<CustomProduct>) {
        val encoded = json.encodeToString(serializer, products)
        AppPreferences.putString(KEY, encoded)
        cloudLibraryWrite(encoded)  // 다른 기기에도 보이게
        _changes.value = _changes.value + 1
    }

    fun add(products: List<CustomProduct>) {
        val ids = products.map { it.id }.toSet()
        val names = products.map { it.displayName.lowercase() }.toSet()
        // Stored entries sharing an id or a case-insensitive name with incoming ones are replaced,
        // not duplicated.
        save(load().filterNot { it.id in ids || it.displayName.lowercase() in names } + products)
    }

    fun contains(id: java.util.UUID) = load().any { it.id == id }

    /** 라이브러리가 저장될 때마다 올라가는 변경 카운터. */
    private val _changes = MutableStateFlow(0)
    val changes: StateFlow<Int> = _changes.asStateFlow()

    /** Removes only an exact library match (id, or display name ignoring case) — never a lookalike. */
    fun remove(product: CustomProduct) {
        val key = product.displayName.lowercase()
        val all = load()
        val next = all.filterNot { it.id == product.id || it.displayName.lowercase() == key }
        // Skips saving when nothing matched.
        if (next.size != all.size) save(next)
    }
}
