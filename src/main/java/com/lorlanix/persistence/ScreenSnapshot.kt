/*
 * Holds a serializable snapshot of screen walls and gear entries, and derives read-only views from
 * it: a revision timestamp, a copy without wiring, and a label chosen by how many walls it has.
 */
package com.lorlanix.persistence

import com.lorlanix.models.ScreenWall
import kotlinx.serialization.Serializable

/**
 * As a data class, the copy in withoutWiring keeps every other field unchanged, including id, gear
 * entries and both timestamps.
 */
@Serializable
data class ScreenSnapshot(
    val id: String,
    val name: String,
    val wallIds: List<String>,
    val wallConfigs: List<ScreenWall>,
    val gearEntries: List<SnapshotGearEntry>,
    val createdAt: Long,
    /**
     * Last-modified epoch ms. Optional when decoding and defaults to zero.
     */
    val updatedAt: Long = 0L,
) {
    /**
     * Effective revision: the later of createdAt and updatedAt, so a snapshot
     * whose updatedAt is still 0 falls back to its createdAt.
     */
    val revision: Long get() = maxOf(createdAt, updatedAt)

    /**
     * Copy of this snapshot whose walls have their wiring fields cleared.
     */
    fun withoutWiring(): ScreenSnapshot = copy(
        wallConfigs = wallConfigs.map { it.copy(signalWiring = null, powerWiring = null) },
    )

    /**
     * Display label. Several walls collapse to the first wall's [ScreenWall.groupName]
     * (or "N screens" when it is empty); a single wall uses its [ScreenWall.name],
     * falling back to its productShortName. Without walls the label is "Snapshot".
     */
    val displayLabel: String get() {
        // For example, three walls whose first wall has an empty groupName give "3 screens"; only
        // the first wall's groupName is checked.
        if (wallConfigs.size > 1) {
            val groupName = wallConfigs.first().groupName
            return groupName.ifEmpty { "${wallConfigs.size} screens" }
        }
        val solo = wallConfigs.firstOrNull() ?: return "Snapshot"
        return solo.name.ifEmpty { solo.productShortName }
    }
}
