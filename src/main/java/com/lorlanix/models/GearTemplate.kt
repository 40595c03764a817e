/*
 * Serializable gear template holding a category, quantity mode, rate and spare count.
 */
package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class GearTemplate(
    @Serializable(with = UuidSerializer::class)
    var id: UUID = UUID.randomUUID(),
    var name: String,
    var category: GearItem.GearCategory,
    var quantityMode: QuantityMode,
    var rate: Double,
    var spare: Int = 0,
    var notes: String,
    var isBuiltIn: Boolean = false
)
