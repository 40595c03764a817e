package com.lorlanix.mobile

import com.lorlanix.gear.rules.EmbeddedInventory
import com.lorlanix.gear.rules.InventoryProfile
import com.lorlanix.models.ProjectStore
import com.lorlanix.platform.AppPreferences
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The phone's linked inventory, read from a folder through [ProjectFileGateway]:
 * pick the folder once, then a read yields the files.
 *
 * Each `*.csv` in the folder is a separate inventory, optionally paired with a
 * `<id>.rules.json` profile. The last-read inventories are cached in preferences.
 */
object MobileInventoryLink {
    private const val KEY_FOLDER = "inventory.folder"
    private const val KEY_DEFAULT = "inventory.defaultId"
    private const val KEY_CACHE = "inventory.cache"

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val listSer: KSerializer<List<EmbeddedInventory>> = ListSerializer(EmbeddedInventory.serializer())

    /** The folder to read, or null if none linked. */
    val folder: ProjectRef?
        get() = AppPreferences.getString(KEY_FOLDER, "").takeIf { it.isNotBlank() }?.let {
            // A stored value that no longer decodes reads as no folder instead of throwing.
            runCatching { json.decodeFromString(ProjectRef.serializer(), it) }.getOrNull()
        }

    /** The feed's inventory id the user wants active for new projects. */
    val defaultId: String
        get() = AppPreferences.getString(KEY_DEFAULT, "")

    /**
     * Inventories from the last successful read; empty when nothing is stored or the stored text
     * fails to decode.
     */
    val cached: List<EmbeddedInventory>
        get() = runCatching { json.decodeFromString(listSer, AppPreferences.getString(KEY_CACHE, "[]")) }.getOrDefault(emptyList())

    /** The default inventory — used to seed new projects and selected by default. */
    val defaultInventory: EmbeddedInventory?
        get() {
            val id = defaultId.takeIf { it.isNotBlank() } ?: return null
            return cached.find { it.id == id }
        }

    /** Set the active inventory for new projects (by feed id). */
    fun setDefault(id: String) { AppPreferences.putString(KEY_DEFAULT, id) }

    /**
     * Blank values mean "none" to folder and defaultId, and "[]" is an empty cache.
     */
    fun unlink() {
        AppPreferences.putString(KEY_FOLDER, "")
        AppPreferences.putString(KEY_CACHE, "[]")
        AppPreferences.putString(KEY_DEFAULT, "")
    }

    /** User picks the folder; it is stored and read right away.
     *  Null if cancelled or unreadable. */
    suspend fun link(gateway: ProjectFileGateway): List<EmbeddedInventory>? {
        val ref = gateway.pickFolder() ?: return null
        // The folder is stored before reading, so it stays linked even if this first read fails.
        AppPreferences.putString(KEY_FOLDER, json.encodeToString(ProjectRef.serializer(), ref))
        return refresh(gateway)
    }

    /** Read the linked folder again, cache its inventories and return them. */
    suspend fun refresh(gateway: ProjectFileGateway): List<EmbeddedInventory>? {
        val ref = folder ?: return null
        // When the folder can't be read, null is returned and the previous cache and default stay
        // as they were.
        val files = gateway.readFolderFiles(ref) ?: return null
        val inv = parse(files)
        // The cache is replaced on every successful read, so a file removed from the folder drops
        // out of cached.
        AppPreferences.putString(KEY_CACHE, json.encodeToString(listSer, inv))
        // The stored default is cleared when the new read no longer contains it, so
        // defaultInventory never points at a vanished feed.
        if (defaultId.isNotBlank() && inv.none { it.id == defaultId }) setDefault("")  // feed lost old default
        return inv
    }

    /** One inventory per `*.csv` file, sorted by name, with its matching rules file if present. */
    fun parse(files: Map<String, String>): List<EmbeddedInventory> {
        // The suffix test ignores case, so ".CSV" files count too; sorting keeps the order stable
        // across reads.
        val names = files.keys.filter { it.endsWith(".csv", true) }.sorted()
        return names.map { csvName ->
            val id = csvName.dropLast(4)
            EmbeddedInventory(
                id = id,
                displayName = id,
                csv = files.getValue(csvName),
                profile = files["$id.rules.json"]?.let { InventoryProfile.fromJson(it) },
            )
        }
    }

    /** Seed a new project with the feed's default inventory (unless set). */
    fun applyIfMissing(store: ProjectStore) {
        // A project that already has an inventory is left untouched; with no default set or found,
        // nothing happens.
        if (store.embeddedInventory.value == null) defaultInventory?.let { store.setEmbeddedInventory(it) }
    }
}
