/*
 * Serializable record of one gear item: its name, quantity and category.
 */
package com.lorlanix.persistence

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotGearEntry(
    val name: String,
    val qty: Int,
    val category: String,
)
