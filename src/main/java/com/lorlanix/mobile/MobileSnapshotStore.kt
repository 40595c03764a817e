package com.lorlanix.mobile

import com.lorlanix.models.harmonizeGroupSignalSettings
import com.lorlanix.persistence.ScreenSnapshot
import com.lorlanix.platform.AppPreferences
import com.lorlanix.platform.currentEpochMillis
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray

/**
 * Mobile snapshot library: the saved screen config cards, persisted as JSON
 * through [AppPreferences].
 */
object MobileSnapshotStore {

    private const val KEY = "snapshots_json"

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val serializer = ListSerializer(ScreenSnapshot.serializer())

    /** Stored cards that do not decode; each persist writes them back after the others. */
    private var undecodable = emptyList<JsonElement>()

    /**
     * Loaded once when the object is first used; later preference changes made elsewhere are not
     * reread.
     */
    private val _snapshots = MutableStateFlow(load())
    val snapshots: StateFlow<List<ScreenSnapshot>> = _snapshots.asStateFlow()

    /**
     * Add a spec as a new card at the front, or overwrite the existing card
     * with the same id in place. The spec is stripped of live wiring first.
     */
    fun save(snapshot: ScreenSnapshot) {
        val slim = snapshot.withoutWiring()
        val current = _snapshots.value.toMutableList()
        val index = current.indexOfFirst { it.id == slim.id }
        // An existing id keeps its list position; a new id goes first, so the newest cards lead.
        if (index >= 0) current[index] = slim else current.add(0, slim)
        _snapshots.value = current
        persist()
    }

    fun rename(id: String, name: String) {
        _snapshots.value = _snapshots.value.map {
            // Unknown ids leave the list unchanged but still trigger a persist.
            if (it.id == id) it.copy(name = name, updatedAt = currentEpochMillis()) else it
        }
        persist()
    }

    fun delete(id: String) {
        _snapshots.value = _snapshots.value.filterNot { it.id == id }
        persist()
    }

    /**
     * A card that does not decode is left out of the library and kept in [undecodable]; any other
     * read failure yields an empty library rather than an error, and the stored text stays until
     * the next persist overwrites it.
     */
    private fun load(): List<ScreenSnapshot> = runCatching {
        val raw = AppPreferences.getString(KEY, "")
        if (raw.isEmpty()) emptyList()
        else json.parseToJsonElement(raw).jsonArray.mapNotNull { card ->
            runCatching { json.decodeFromJsonElement(ScreenSnapshot.serializer(), card) }
                .onFailure { undecodable = undecodable + card }.getOrNull()
        }.map { snapshot ->
            // Normalize group signal settings of stored cards; keep the card as is if nothing changed.
            val signals = harmonizeGroupSignalSettings(snapshot.wallConfigs)
            // Reusing the original instance avoids a copy when normalization changes nothing.
            if (signals == snapshot.wallConfigs) snapshot else snapshot.copy(wallConfigs = signals)
        }
    }.getOrElse { emptyList() }

    private fun persist() {
        // Write failures are swallowed, so memory and storage can diverge silently.
        runCatching {
            val cards = json.encodeToJsonElement(serializer, _snapshots.value).jsonArray + undecodable
            AppPreferences.putString(KEY, json.encodeToString(JsonArray.serializer(), JsonArray(cards)))
        }
    }
}
